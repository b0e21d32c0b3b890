package hr.telleza.android.remoting.secure;

public final class CryptoTiming {
    
    /** Encryption/decryption time in millis */
    public Long durationMillis;
    
}
