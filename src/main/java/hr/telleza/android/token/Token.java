/*
 * Abstract base for tokens: subclasses supply the serial number, key length, key checks, challenge
 * and response, PIN, and state and settings data. lockWithPin and unlockWithPin derive a key part
 * from a PIN through a KeyGenerator, then apply or verify it and update the shared unlocked flag.
 * The static readers rebuild a concrete token from serialized data: readTokenFromArray first turns
 * an object array into an ObjectInputStream, then readToken picks the subclass by TokenType code.
 */
package hr.telleza.android.token;

import app.codec.Log;
import app.remoting.util.RemotingUtils;

import hr.telleza.android.AppFlags;
import hr.telleza.android.crypto.KeyGenerator;
import hr.telleza.android.crypto.ModeConstants;
import hr.telleza.android.token.cap.CapToken;
import hr.telleza.android.token.crypto.OathDfe7AesToken;
import hr.telleza.android.token.crypto.OathDfe8Token;
import hr.telleza.android.token.crypto.OathDfe8AesToken;
import hr.telleza.android.token.crypto.OathDfe7Token;
import hr.telleza.android.token.generator.SxsToken;
import hr.telleza.android.token.oath.OathAesToken;
import hr.telleza.android.token.oath.OathToken;
import hr.telleza.android.utils.CharArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

/**
 * Token abstraction.
 */
public abstract class Token {
    private final static String LOG_TAG = "Token";
    // true after a successful unlock, reset to false when the token is locked
    public boolean unlocked = false;

    public Token() {}

    /**
     * The flag argument is ignored, so this behaves the same as the no-argument constructor.
     */
    public Token(byte flag) {}

    public abstract int getTokenType();

    public abstract String getSerialNumber();

    public abstract void addEventListener(TokenEventListener eventListener);

    public abstract Externalizable getStateData();

    public abstract Externalizable getSettingsData();

    public abstract void reset();

    public abstract int getKeyLength();

    public abstract boolean verifyKey(byte[] keyPart);

    public abstract boolean applyKey(byte[] keyPart);

    public abstract CharArray getChallenge(String dsp);

    public abstract CharArray getResponse(String challenge);

    /**
     * Builds a LOCK-mode key part from the PIN, this token's serial number and its key length, and
     * passes it to applyKey. unlocked is set to false whatever applyKey returns.
     */
    public final void lockWithPin(CharArray pin, KeyGenerator keyGenerator) {
        if (AppFlags.debugEnabled) {
            Log.debug(LOG_TAG, "Lock token with pin");
        }
        byte[] keyPart = keyGenerator.generateKey(ModeConstants.LOCK, pin, getSerialNumber(), getKeyLength());

        applyKey(keyPart);
        unlocked = false;

        if (AppFlags.debugEnabled) {
            Log.debug(LOG_TAG, "Lock token with pin success!");
            Log.debug(LOG_TAG, toString());
        }
    }

    /**
     * Builds an UNLOCK-mode key part from the same inputs and stores verifyKey's result in
     * unlocked, so a false result leaves the token locked.
     */
    public final void unlockWithPin(CharArray pin, KeyGenerator keyGenerator) {
        if (AppFlags.debugEnabled) {
            Log.debug(LOG_TAG, "Unlock token with pin");
        }
        byte[] keyPart = keyGenerator.generateKey(ModeConstants.UNLOCK, pin, getSerialNumber(), getKeyLength());

        unlocked = verifyKey(keyPart);

        if (AppFlags.debugEnabled) {
            Log.debug(LOG_TAG, "Unlock token with pin success!");
            Log.debug(LOG_TAG, toString());
        }
    }

    public abstract CharArray getPin();

    /**
     * The four DFE7 and DFE8 types are turned into a stream by toObjectInputStream, and every
     * other type by RemotingUtils.arrayToObjectInputStream. Both streams are then parsed by the
     * same readToken switch.
     */
    public static Token readTokenFromArray(Object[] array, int tokenType) throws IOException, ClassNotFoundException {
        final Token token;
        // DFE7 and DFE8 tokens are read through a locally serialized stream
        if (tokenType == TokenType.OATH_DFE7 || tokenType == TokenType.OATH_DFE7_AES
                || tokenType == TokenType.OATH_DFE8 || tokenType == TokenType.OATH_DFE8_AES) {

            ObjectInputStream oin = toObjectInputStream(array);
            token = readToken(oin, tokenType);

        } else {
            ObjectInputStream oin = RemotingUtils.arrayToObjectInputStream(array);

            token = readToken(oin, tokenType);
        }


        return token;
    }

    /**
     * Writes each element into memory with RemotingUtils.writeToDataOutput and reopens the bytes
     * for reading. An IOException in either stream reaches the caller.
     */
    private static ObjectInputStream toObjectInputStream(Object[] array) throws IOException {
        // 2048 bytes is only the starting capacity, and the buffer grows as elements are written.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(2048);
        ObjectOutputStream oos = null;


        try {
            oos = new ObjectOutputStream(bos);

            // The same ObjectOutputStream writes the stream header in its constructor and then
            // every element, which lets the single ObjectInputStream below read them in order.
            for (Object anArray : array) {
                RemotingUtils.writeToDataOutput(oos, anArray);
            }


            // Flushing oos moves its buffered block data into bos before toByteArray copies the
            // bytes. Without it, the copy could miss trailing data.
            oos.flush();
            bos.flush();

            byte[] buf = bos.toByteArray();

            if (AppFlags.debugEnabled) {
                Log.debug("UTILS_ARRAYS", "End of writing. byteArrayOutputStream.size=" + bos.size() + " buffer.length=" + buf.length);
            }
            return new ObjectInputStream(new ByteArrayInputStream(buf));


        } catch (StreamCorruptedException e) {
            if (AppFlags.debugEnabled) {
                Log.error("UTILS_ARRAYS", e.getMessage(), e);
            }

            throw e;
        } catch (IOException e) {
            if (AppFlags.debugEnabled) {
                Log.error("UTILS_ARRAYS", e.getMessage(), e);
            }

            throw e;
        } finally {
            // oos stays null only if its constructor threw. The returned input stream reads its
            // own byte copy, so closing the output streams does not affect it.
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {

                }
            }
            try {
                bos.close();
            } catch (IOException e) {
                // ignore
            }


        }
    }

    /**
     * Maps each TokenType code to the matching subclass constructor and passes it the open stream.
     */
    public static Token readToken(ObjectInputStream oin, int tokenType) throws IOException, ClassNotFoundException {

        final Token token;
        if (tokenType == TokenType.SXS) {
            token = new SxsToken(oin);
        } else if (tokenType == TokenType.CAP) {
            token = new CapToken(oin);
        } else if (tokenType == TokenType.OATH) {
            token = new OathToken(oin);
        } else if (tokenType == TokenType.OATH_AES) {
            token = new OathAesToken(oin);
        } else if (tokenType == TokenType.OATH_DFE7) {
            token = new OathDfe7Token(oin);
        } else if (tokenType == TokenType.OATH_DFE7_AES) {
            token = new OathDfe7AesToken(oin);
        } else if (tokenType == TokenType.OATH_DFE8) {
            token = new OathDfe8Token(oin);
        } else if (tokenType == TokenType.OATH_DFE8_AES) {
            token = new OathDfe8AesToken(oin);

        } else {
            // For an unrecognised type, one int is read from the stream and used as the exception
            // code, not tokenType itself.
            int i = oin.readInt();
            Log.debug("TOKEN", "Unknown token type " + i);
            throw new TokenException(i, "Unknown token type " + i);
        }
        return token;
    }

}
