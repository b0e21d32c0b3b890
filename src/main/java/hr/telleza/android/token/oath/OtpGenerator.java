package hr.telleza.android.token.oath;

import hr.telleza.android.utils.CharArray;

/**
 * Class for generating one-time passwords.
 */
public final class OtpGenerator {

	
//---------------------------------------------------------------------------
//
// PRIVATE MEMBERS
//
//---------------------------------------------------------------------------	
	
	private final static int[] LUHN_DOUBLE = new int[]{0, 2, 4, 6, 8, 1, 3, 5, 7, 9};
	private final static int[] POWERS_OF_TEN = new int[]{1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000};

	
	
//---------------------------------------------------------------------------
//
// PUBLIC METHODS
//
//---------------------------------------------------------------------------	
	
	/**
	 * Generates HMAC-SHA1 based authentication code.
	 * @param  secret secret key
	 * @param  digits password lenght, not including checksum digit
	 * @param  addChecksumDigit true if checksum digit should be added to authentication code
	 * @param  counter counter value
	 * @param  truncationOffset use fixed (non-negative) value or dynamic (-1) truncation offset
	 * @return authentication code, checksum digit if applicable
	 */
	public static CharArray generateCode(byte[] secret, long counter, int digits, boolean addChecksumDigit, int truncationOffset)
    {
		int digitCount = addChecksumDigit ? digits + 1 : digits;

		byte[] message = new byte[8];
		for (int i = 7; i >= 0; i--, counter >>= 8) {
			message[i] = (byte)(counter & 0xFF);
		}

		byte[] hash = OcraCalculator.hmacDigest("HmacSHA1", secret, message);
		int offset = hash[hash.length - 1] & 0xF;
		if (truncationOffset >= 0 && truncationOffset < hash.length - 4)
			offset = truncationOffset;
		int x = ((hash[offset] & 0x7F) << 24) | ((hash[offset + 1] & 0xFF) << 16) | ((hash[offset + 2] & 0xFF) << 8) | (hash[offset + 3] & 0xFF);
		int result = x % POWERS_OF_TEN[digits];

		if (addChecksumDigit) {

			result *= 10;

			int tempResult = result;
			long tempNumber = result / 10;
			int sum = 0;
			boolean doubleDigit = true;
			for (int i = 0; i < digits; i++) {
				int digit = (int)(tempNumber % 10);
				tempNumber /= 10;
				if (doubleDigit)
					digit = LUHN_DOUBLE[digit];
				sum += digit;
				doubleDigit = !doubleDigit;
			}
			sum = sum % 10;
			if (sum > 0) {
				sum = 10 - sum;
			}
			result = tempResult + sum;
		}

		CharArray array = CharArray.valueOf(result);

		if (array.length() < digitCount) {
			array.padLeft('0', digitCount - array.length());
		}
		return array;
	}
	
}
