package hr.telleza.android.token.cap;

import app.codec.Log;
import app.remoting.util.RemotingUtils;

import hr.telleza.android.crypto.CryptoUtils;
import hr.telleza.android.AppFlags;
import hr.telleza.android.padding.Iso7816Padding;
import hr.telleza.android.token.Token;
import hr.telleza.android.token.TokenEventListener;
import hr.telleza.android.utils.ByteArray;
import hr.telleza.android.utils.CharArray;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * CAP tokenCard implementation, which offers methods for token stateData retrieving, removal, settings applies
 * and serialization/deserialization.
 */
public final class CapToken extends Token
{
    private static final byte[] zeroIv = { 0, 0, 0, 0, 0, 0, 0, 0 };
    private static final byte[] zeroBlock = new byte[16];

    /**
     * Application transaction counter
     */
    int atcValue = 0;

    /**
     * Token event listener which gets notified on ATC changes
     */
    private TokenEventListener listener;

    /**
     * Stored token stateData
     */
    TokenCardData state;
    private ZeroBytes helper = new ZeroBytes(this);

    public CapToken(ObjectInput input) throws IOException, ClassNotFoundException {
		super((byte) 0);
		getStateData().readExternal(input);
	}

    /**
     * Creates serializator for serializing this {@link Token} into memory
     *
     * @return {@link java.io.Externalizable} serializator to
     * save token data into file
     */
    @Override
    public final Externalizable getStateData() {
        return new FixedDataSerializer(this);
    }

    /**
     * Creates serializator that stores just the volatile portion of token
     * stateData (the ATC value) to memory
     *
     * @return {@link java.io.Externalizable} serializator to
     * save token data into file
     */
    @Override
    public final Externalizable getSettingsData() {
        return new VolatileDataSerializer(this);
    }

    /**
     * Applies provided key to the stored card master key for activating
     * the token.
     *
     * @param key generated key
     * @return always true
     */
    @Override
    public final boolean applyKey(byte[] key)
    {
        byte[] data = CryptoUtils.desEncrypt(key, state.cardMasterKey);
        Arrays.fill(state.cardMasterKey, (byte)0);
        Arrays.fill(key, (byte)0);
        byte[] version = state.version;
        state = new TokenCardData(data, state.primaryAccountNumber, state.panSequenceNumber, state.terminalVerificationResults, state.applicationInterchangeProfile, state.issuerAuthenticationFlag, state.issuerApplicationData, state.issuerProprietaryBitmap, state.minIadLength);
        state.version = version;
        return true;
    }

    /**
     * Decrypts the stored card master key with the given key.
     *
     * @param key activation key which unlocks token.
     * @return always true
     */
    @Override
    public final boolean verifyKey(byte[] key)
    {
        byte[] data = CryptoUtils.desDecrypt(key, state.cardMasterKey);
        Arrays.fill(state.cardMasterKey, (byte)0);
        Arrays.fill(key, (byte)0);
        byte[] version = state.version;
        state = new TokenCardData(data, state.primaryAccountNumber, state.panSequenceNumber, state.terminalVerificationResults, state.applicationInterchangeProfile, state.issuerAuthenticationFlag, state.issuerApplicationData, state.issuerProprietaryBitmap, state.minIadLength);
        state.version = version;
        return true;
    }

    @Override
	public final String getSerialNumber() {
        return RemotingUtils.byteArrayToHexString(state.primaryAccountNumber);
    }

    @Override
    public final int getTokenType() {
		return 8;
	}

    /**
     * Register token event listener.
     *
     * @param listener {@link hr.telleza.android.token.TokenEventListener} to register
     */
    @Override
    public final void addEventListener(TokenEventListener listener) {
        this.listener = listener;
    }

    /**
     * Returns String representation of token: the ATC value and the card data
     * in debug builds, otherwise the default representation.
     */
    @Override
	public final String toString()
    {
        if (AppFlags.debugEnabled)
        {
            return "CapToken" + "\n  _atcValue=" + atcValue +
                    "\n" + state.toString();
        }
        return super.toString();
    }

    @Override
	public final int getKeyLength() {
        return 16;
    }

    /**
     * Wipes and clears the stored card data
     */
    @Override
	public final void reset()
    {
        if (state != null)
        {
            if (state.version != null)
            {
                Arrays.fill(state.version, (byte)0);
                state.version = null;
            }
            if (state.cardMasterKey != null)
            {
                Arrays.fill(state.cardMasterKey, (byte)0);
                state.cardMasterKey = null;
            }
            if (state.primaryAccountNumber != null)
            {
                Arrays.fill(state.primaryAccountNumber, (byte)0);
                state.primaryAccountNumber = null;
            }
            if (state.panSequenceNumber != null)
            {
                Arrays.fill(state.panSequenceNumber, (byte)0);
                state.panSequenceNumber = null;
            }
            if (state.terminalVerificationResults != null)
            {
                Arrays.fill(state.terminalVerificationResults, (byte)0);
                state.terminalVerificationResults = null;
            }
            if (state.applicationInterchangeProfile != null)
            {
                Arrays.fill(state.applicationInterchangeProfile, (byte)0);
                state.applicationInterchangeProfile = null;
            }
            if (state.issuerAuthenticationFlag != null)
            {
                Arrays.fill(state.issuerAuthenticationFlag, (byte)0);
                state.issuerAuthenticationFlag = null;
            }
            if (state.issuerApplicationData != null)
            {
                Arrays.fill(state.issuerApplicationData, (byte)0);
                state.issuerApplicationData = null;
            }
            if (state.issuerProprietaryBitmap != null)
            {
                Arrays.fill(state.issuerProprietaryBitmap, (byte)0);
                state.issuerProprietaryBitmap = null;
            }
        }
    }

    /**
     * Increments the ATC and computes the token string from the given unpredictable number,
     * amount and currency code.
     */
    private CharArray computeCryptogram(byte[] unpredictableNumber, byte[] amountAuthorized, byte[] currencyCode)
    {
        incrementAtc();
        byte[] terminalCountryCode = helper.terminalCountryCode();
        byte[] transactionDate = helper.transactionDate();
        byte[] transactionType = new byte[] { 0 };
        byte[] cryptogram = deriveCryptogram(amountAuthorized, terminalCountryCode, currencyCode, transactionDate, transactionType, unpredictableNumber, null);
        return formatCryptogram(cryptogram, getAtcBytes());
    }

    private CharArray computeDefaultCryptogram()
    {
        incrementAtc();
        byte[] amountAuthorized = helper.amountAuthorized();
        byte[] terminalCountryCode = helper.terminalCountryCode();
        byte[] currencyCode = helper.currencyCode();
        byte[] transactionDate = helper.transactionDate();
        byte[] transactionType = new byte[] { 0 };
        byte[] unpredictableNumber = helper.unpredictableNumber();
        byte[] cryptogram = deriveCryptogram(amountAuthorized, terminalCountryCode, currencyCode, transactionDate, transactionType, unpredictableNumber, null);
        return formatCryptogram(cryptogram, getAtcBytes());
    }

    private CharArray computeCryptogramForTds(String[] tds)
    {
        incrementAtc();
        byte[] amountAuthorized = helper.amountAuthorized();
        byte[] terminalCountryCode = helper.terminalCountryCode();
        byte[] currencyCode = helper.currencyCode();
        byte[] transactionDate = helper.transactionDate();
        byte[] transactionType = new byte[] { 0 };
        byte[] unpredictableNumber = helper.unpredictableNumber();
        byte[] cryptogram = deriveCryptogram(amountAuthorized, terminalCountryCode, currencyCode, transactionDate, transactionType, unpredictableNumber, tds);
        return formatCryptogram(cryptogram, getAtcBytes());
    }

    /**
     * Prepares final token string from computed cryptogram, ATC bytes, PAN sequence number and
     * issuer application data, filtered by the issuer proprietary bitmap.
     */
    private CharArray formatCryptogram(byte[] cryptogram, byte[] atcBytes)
    {
        if (AppFlags.debugEnabled)
        {
            Log.verbose("CAPTOKEN", "cryptogram: " + ByteArray.toHex(cryptogram) + "\n" +
                    "atcBytes: " + ByteArray.toHex(atcBytes));
        }
        byte[] iad = new byte[state.issuerProprietaryBitmap.length];
        int pos = 0;
        if ((state.issuerAuthenticationFlag[0] & 0x40) != 0)
        {
            iad[pos] = state.panSequenceNumber[0];
            pos++;
        }
        iad[pos] = (byte)0x80;
        pos++;
        System.arraycopy(atcBytes, 0, iad, pos, 2);
        pos += 2;
        System.arraycopy(cryptogram, 0, iad, pos, 8);
        Arrays.fill(cryptogram, (byte)0);
        pos += 8;
        System.arraycopy(state.issuerApplicationData, 0, iad, pos, 8);
        return compressToken(iad, state.issuerProprietaryBitmap);
    }

    /**
     * Compresses input byte array 'data' to long value by using bitmap as a bit filter.
     * Returns an empty value if more than 32 bits would be needed.
     */
    private static CharArray compressToken(byte[] data, byte[] bitmap)
    {
        long result = 0L;
        try
        {
            int pos = 0;
            for (int i = bitmap.length - 1; i >= 0; i--)
            {
                int bitFlags = bitmap[i] & 0xFF;
                for (int bitFlag = 0x01; bitFlag <= bitFlags; bitFlag <<= 1)
                {
                    if ((bitFlags & bitFlag) != 0)
                    {
                        if ((data[i] & bitFlag) != 0)
                        {
                            if (pos < 32)
                            {
                                result |= 1L << pos;
                            }
                            else
                            {
                                return CharArray.EMPTY;
                            }
                        }
                        pos++;
                        bitFlags ^= bitFlag;
                    }
                }
            }
            if (AppFlags.debugEnabled)
            {
                Log.verbose("CAPTOKEN", "compressedToken: " + result + "\n" +
                        "Long(compressedToken).toString(): " + Long.valueOf(result).toString());
            }
            return CharArray.valueOf(result);
        }
        finally
        {
            Arrays.fill(data, (byte)0);
        }
    }

    /**
     * Computes the application cryptogram for the transaction data. When transaction data values
     * are given, they are packed, padded and MACed with DES CBC, using the parity-adjusted
     * cryptogram as the key.
     *
     * @return 8 byte block with encrypted data
     */
    private byte[] deriveCryptogram(byte[] amountAuthorized, byte[] terminalCountryCode, byte[] currencyCode,
                                    byte[] transactionDate, byte[] transactionType, byte[] unpredictableNumber,
                                    String[] tds)
    {
        if (AppFlags.debugEnabled)
        {
            Log.verbose("CAPTOKEN", "amountAuthorized: " + ByteArray.toHex(amountAuthorized) + "\n" +
                    "terminalCountryCode: " + ByteArray.toHex(terminalCountryCode));
            Log.verbose("CAPTOKEN", "currencyCode: " + ByteArray.toHex(currencyCode) + "\n" +
                    "transactionDate: " + ByteArray.toHex(transactionDate));
            Log.verbose("CAPTOKEN", "transactionType: " + ByteArray.toHex(transactionType) + "\n" +
                    "unpredictableNumber: " + ByteArray.toHex(unpredictableNumber));
            Log.verbose("CAPTOKEN", "tds: " + RemotingUtils.toString(tds));
        }
        byte[] amountOther = new byte[] { 0, 0, 0, 0, 0, 0 };
        // unpredictable number is left-padded with zeroes to 4 bytes
        byte[] paddedUnpredictableNumber;
        if (unpredictableNumber.length == 4)
        {
            paddedUnpredictableNumber = unpredictableNumber;
        }
        else
        {
            paddedUnpredictableNumber = new byte[4];
            System.arraycopy(unpredictableNumber, 0, paddedUnpredictableNumber, 4 - unpredictableNumber.length, unpredictableNumber.length);
        }
        byte[] atcBytes = getAtcBytes();
        final int iadLength = Math.min(state.minIadLength, state.issuerApplicationData.length) - 2;
        byte[] iad = new byte[iadLength];
        System.arraycopy(state.issuerApplicationData, 2, iad, 0, iadLength);
        byte[] ac = computeMacBlock(8, 4, state.cardMasterKey, amountAuthorized, amountOther, terminalCountryCode,
                state.terminalVerificationResults, currencyCode, transactionDate, transactionType,
                paddedUnpredictableNumber, state.applicationInterchangeProfile, atcBytes, iad);
        byte[] cryptogram;
        if (tds != null && tds.length != 0)
        {
            if (AppFlags.debugEnabled)
            {
                Log.verbose("CAPTOKEN", "ac: " + ByteArray.toHex(ac));
            }
            RemotingUtils.setParity(ac);
            if (AppFlags.debugEnabled)
            {
                Log.verbose("CAPTOKEN", "ac after parity: " + ByteArray.toHex(ac));
            }
            final int length = 8;
            Iso7816Padding padding = new Iso7816Padding(length, true);
            byte[] packed = packTdsHex(tds);
            byte[] paddedTdsHex = padding.pad(packed, packed.length);
            cryptogram = desCbcMac(ac, paddedTdsHex, 0, paddedTdsHex.length);
        }
        else
            cryptogram = ac;
        return cryptogram;
    }

    /**
     * Increments the application transaction counter and notifies the listener.
     */
    private void incrementAtc()
    {
        if (AppFlags.debugEnabled)
        {
            Log.debug("CAPTOKEN", "increaseAtcValue from " + atcValue + " to " + (atcValue + 1));
        }
        atcValue++;
        if (listener != null)
        {
            try
            {
                listener.eventCountUpdated(this);
            }
            catch (Exception e1)
            {
                if (AppFlags.debugEnabled)
                {
                    Log.warn("CAPTOKEN", e1.getMessage(), e1);
                }
            }
        }
    }

    private byte[] getAtcBytes() {
        String atcHexString = Integer.toHexString(atcValue);
        atcHexString = "0000".substring(0, Math.max(0, 4 - atcHexString.length())) + atcHexString;
        return RemotingUtils.hexStringToByteArray(atcHexString);
    }

    /**
     * This method computes MAC (message authentication code) for the data. A session key is derived
     * from the master key and the ATC by walking a tree of DESede encryptions, one level per ATC digit
     * in the given radix. The concatenated data is then padded and encrypted with
     * {@link #tripleDesEncrypt(byte[], byte[])}.
     *
     * @param digitCount number of ATC digits (tree height)
     * @param radix      radix of the ATC digits (tree branching factor)
     * @return 8 byte block with encrypted data
     */
    private static byte[] computeMacBlock(
        int digitCount, int radix, byte[] masterKey, byte[] amountAuthorized, byte[] amountOther,
        byte[] terminalCountryCode, byte[] terminalVerificationResults, byte[] currencyCode, byte[] transactionDate,
        byte[] transactionType, byte[] unpredictableNumber, byte[] applicationInterchangeProfile, byte[] atcBytes,
        byte[] issuerApplicationData
    )
    {
        int atc = (atcBytes[0] & 0xFF) << 8 | atcBytes[1] & 0xFF;
        // ATC digits in the given radix, most significant first
        int[] digits = new int[digitCount];
        int idx = digitCount;
        for (int value = atc; value > 0; value /= radix)
        {
            idx--;
            digits[idx] = value % radix;
        }
        byte[] key = masterKey;
        byte[] parentKey = zeroBlock;
        int i;
        for (i = 0; i < digitCount - 1; i++)
        {
            byte[] temp = key;
            key = encryptCounterBlock(key, parentKey, digits[i], radix);
            parentKey = temp;
        }
        byte[] derivedKey = encryptCounterBlock(key, parentKey, digits[i], radix);
        for (int j = 0; j < 16; j++)
        {
            derivedKey[j] ^= parentKey[j];
        }
        RemotingUtils.setParity(derivedKey);
        byte[] doubleDesKey = derivedKey;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try
        {
            data.write(amountAuthorized);
            data.write(amountOther);
            data.write(terminalCountryCode);
            data.write(terminalVerificationResults);
            data.write(currencyCode);
            data.write(transactionDate);
            data.write(transactionType);
            data.write(unpredictableNumber);
            data.write(applicationInterchangeProfile);
            data.write(atcBytes);
            data.write(issuerApplicationData);
        }
        catch (IOException e) {} // not thrown by ByteArrayOutputStream
        byte[] dataBytes = data.toByteArray();
        if (AppFlags.debugEnabled)
        {
            Log.verbose("CAPTOKEN", "data: " + ByteArray.toHex(dataBytes));
        }
        Iso7816Padding padding = new Iso7816Padding(8, true);
        byte[] paddedData = padding.pad(dataBytes, dataBytes.length);
        return tripleDesEncrypt(doubleDesKey, paddedData);
    }

    /**
     * Computes a DES CBC MAC with zero IV: the data is encrypted with {@literal DES/CBC/NoPadding}
     * and the last 8 bytes of the result are returned.
     *
     * @return desCbcMac 8 bytes long block
     */
    private static byte[] desCbcMac(byte[] key, byte[] data, int index, int count)
    {
        byte[] cryptogram = null;
        try
        {
            SecretKeySpec keyspec = new SecretKeySpec(key, "DES");
            IvParameterSpec iv = new IvParameterSpec(zeroIv);
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keyspec, iv);
            byte[] outputBytes = cipher.doFinal(data, 0, count);
            cryptogram = new byte[8];
            System.arraycopy(outputBytes, outputBytes.length - cryptogram.length, cryptogram, 0, cryptogram.length);
            return cryptogram;
        }
        catch (Exception e)
        {
            Log.error("CAPTOKEN", e.getMessage(), e);
        }
        return null;
    }

    /**
     * Encrypts given token data with DESede algorithm using {@literal DESede/ECB/NoPadding}
     * transformation. If the data is longer than 8 bytes, all but its last block are first MACed
     * with DES CBC under the first half of the key and the result is XORed with the last block.
     *
     * @return result cryptographic data
     */
    private static byte[] tripleDesEncrypt(byte[] key, byte[] data)
    {
        if (data.length > 8)
        {
            byte[] desKey = new byte[8];
            System.arraycopy(key, 0, desKey, 0, desKey.length);
            byte[] cryptogram = desCbcMac(desKey, data, 0, data.length - 8);
            for (int i = 0; i < 8; i++)
            {
                cryptogram[i] ^= data[data.length - 8 + i];
            }
            data = cryptogram;
        }
        key = expandTo24ByteKey(key);
        try
        {
            if (AppFlags.debugEnabled)
            {
                Log.verbose("CAPTOKEN", "data: " + ByteArray.toHex(data));
            }
            SecretKeySpec keyspec = new SecretKeySpec(key, "DESede"); // Triple DES
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding"); //NoPadding, Triple DES
            cipher.init(Cipher.ENCRYPT_MODE, keyspec);
            return cipher.doFinal(data);
        }
        catch (Exception e)
        {
            Log.error("CAPTOKEN", e.getMessage(), e);
        }
        return null;
    }

    /**
     * XORs the digit into the 16 byte block and encrypts the block with DESede under the given key.
     */
    private static byte[] encryptCounterBlock(byte[] key, byte[] block, int counter, int radix)
    {
        byte[] counterBlock = new byte[16];
        System.arraycopy(block, 0, counterBlock, 0, 16);
        int digit = counter % radix;
        counterBlock[7] ^= digit;
        counterBlock[15] ^= digit ^ 0xf0;
        key = expandTo24ByteKey(key);
        byte[] outputBytes = new byte[16];
        try
        {
            // initialize key
            SecretKeySpec keyspec = new SecretKeySpec(key, "DESede"); // Triple DES
            // initialize cipher transformation
            final Cipher cipher = Cipher.getInstance("DESede");
            cipher.init(Cipher.ENCRYPT_MODE, keyspec);
            // encrypt block
            byte[] cryptogram = cipher.doFinal(counterBlock);
            System.arraycopy(cryptogram, 0, outputBytes, 0, 16);
            return outputBytes;
        }
        catch (Exception e)
        {
            Log.error("CAPTOKEN", e.getMessage(), e);
        }
        return null;
    }

    /**
     * Joins the values, each followed by an 'F', drops a trailing odd nibble and converts the hex string to bytes.
     */
    private static byte[] packTdsHex(String[] tds)
    {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < tds.length; i++)
        {
            String tdHex = tds[i];
            if (tdHex != null)
                tdHex.length();
            result.append(tdHex);
            result.append('F');
        }
        final int length = result.length();
        if (length % 2 == 1)
        {
            result.setLength(length - 1);
        }
        return RemotingUtils.hexStringToByteArray(result.toString());
    }

    /**
     * Builds a 24 byte K1 K2 K1 key from the first 16 bytes of the given key.
     */
    private static byte[] expandTo24ByteKey(byte[] key)
    {
        byte[] tmpKey = new byte[24];
        // K1 K2
        System.arraycopy(key, 0, tmpKey, 0, 16);
        // K1
        System.arraycopy(key, 0, tmpKey, 16, 8);
        return tmpKey;
    }

    @Override
	public final CharArray getPin() {
        return computeDefaultCryptogram();
    }

    /**
     * Calculates token string for the given challenge. Serves as wrapper method for calculation with computeCryptogram method.
     *
     * @param challenge hex encoded challenge which token uses to calculate token string
     * @return calculated token string
     */
    @Override
	public final CharArray getChallenge(String challenge) {
        return computeCryptogram(RemotingUtils.hexStringToByteArray(challenge), helper.amountAuthorized(), helper.currencyCode());
    }

    /**
     * Generates response data. Serves as wrapper method for response calculation with computeCryptogramForTds method.
     *
     * @param oldChallenge challenge previously used in calculating the challenge
     * @return calculated token string
     */
    @Override
    public final CharArray getResponse(String oldChallenge)
    {
        return computeCryptogramForTds(new String[] { oldChallenge });
    }
}
