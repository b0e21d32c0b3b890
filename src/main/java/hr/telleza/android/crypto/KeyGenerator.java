package hr.telleza.android.crypto;

import hr.telleza.android.utils.CharArray;

public interface KeyGenerator {

	byte[] generateKey(int size, CharArray userData, String userId, int tag);

}
