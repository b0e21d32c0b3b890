package hr.telleza.android.token.oath;

import java.util.Arrays;

/**
 * Slot data used for storing and generating OTP/Response/Pin
 */
public class SlotData {

  /**
   * Slot index
   */
  public int    index;

  /** Type of slot (Response/Pin/OTP) */
  public int    type;

  /** Signals that there is check digit allocated for this slot */
  public boolean hasCheckDigit;

  /**
   * Algorithm used for generating token values, e.g. HOTP or TOTP
   */
  public String algorithm;

  /**
   * OTP length in digits
   */
  public int    digits;

  /**
   * Current counter value.
   */
  public long   counter;

  /**
   * The secret key
   */
  public byte[] secret;
  
  /*
   * OCRA suite. 
   */
  public String ocraSuite;
  
  /** Length of the plain secret before padding */
  public int secretLength;
  
  /** Truncation offset passed to the OTP generator; a negative value means dynamic truncation */
  public int truncationOffset;

  public final boolean usesCounter() {
    if ( ocraSuite == null )
      return false;
    final String postfix = this.ocraSuite.substring( this.ocraSuite.lastIndexOf( ':' ) + 1 );
    if ( postfix.toLowerCase().indexOf( "c" ) != -1 )
      return true;
    return false;
  }
  
  public final boolean usesTimestamp() {
    if ( ocraSuite == null )
      return false;
    final String postfix = this.ocraSuite.substring( this.ocraSuite.lastIndexOf( ':' ) + 1 );
    return ( postfix.toLowerCase().indexOf( "t" ) != -1 );
  }

  public final long timeStepSeconds() {

    long timeStep = 60; // a minute
    final int index = ocraSuite.toLowerCase().lastIndexOf( "t" );
    if ( index != -1 ) {
      final String t = ocraSuite.substring( index + 1, ocraSuite.length() ).toLowerCase();
      final int timeStr = Integer.parseInt( t.substring( 0, t.length() - 1 ) );
      
      switch ( t.charAt( t.length() - 1 ) ) {
        case 's': timeStep = timeStr; break;
        case 'm': timeStep = 60 * timeStr; break;
        case 'h': timeStep = 60 * 60 * timeStr; break;
      }
    }

    return timeStep;
  }
  
  
  public void wipeSecret() {
    
    if ( secret != null ) {
      final byte [] tmp = secret;
      secret = null;
      Arrays.fill( tmp, (byte) 0 ); 
    }
  }
}
