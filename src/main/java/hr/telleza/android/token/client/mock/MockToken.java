/*
 * Token that ignores its input. getResponse, getPin and getChallenge each return a new random
 * 8-digit number. The serial, key length and token type are fixed. applyKey and verifyKey accept
 * any key, and reset and addEventListener do nothing. State and settings data come from
 * serializers built around this instance.
 */
package hr.telleza.android.token.client.mock;

import hr.telleza.android.token.Token;
import hr.telleza.android.token.TokenEventListener;
import hr.telleza.android.utils.CharArray;

import java.io.Externalizable;
import java.util.Random;

public final class MockToken extends Token {
    private Random random = new Random();

    @Override
    public final CharArray getResponse(String data) {
        return CharArray.valueOf(String.valueOf(nextRandomCode()));
    }

    @Override
    public final CharArray getPin() {
        return CharArray.valueOf(String.valueOf(nextRandomCode()));
    }

    @Override
    public final CharArray getChallenge(String seed) {
        return CharArray.valueOf(String.valueOf(nextRandomCode()));
    }

    @Override
    public final Externalizable getStateData() {
        return new FixedDataSerializer(this);
    }

    @Override
    public final int getKeyLength() {
        return 8;
    }

    @Override
    public final int getTokenType() {
        return 8;
    }

    @Override
    public final String getSerialNumber() {
        return "56116651";
    }

    @Override
    public final Externalizable getSettingsData() {
        return new VolatileDataSerializer(this);
    }

    @Override
    public final void reset() {
    }

    @Override
    public final void addEventListener(TokenEventListener listener) {
    }

    private int nextRandomCode() {
        // nextInt(90000000) gives 0 to 89999999, and adding 10000000 moves that to 10000000 to
        // 99999999, so the number always has exactly 8 digits.
        return (10000000 + this.random.nextInt(90000000));
    }

    @Override
    public final boolean applyKey(byte[] key) {
        return true;
    }

    @Override
    public final boolean verifyKey(byte[] key) {
        return true;
    }
}
