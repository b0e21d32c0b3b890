package hr.telleza.android.token.oath;

import app.remoting.util.RemotingUtils;

import hr.telleza.android.utils.CharArray;

import java.math.BigInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class OcraCalculator {

	/**
	 * Computes an HMAC over the given data.
	 * 
	 * @param algorithm
	 *            One of the JCA HMAC algorithms, for example "HmacSHA1"
	 * @param key
	 *            The shared secret, as bytes
	 * @param text
	 *            The data to hash, as bytes
	 * @return The hashed data, as bytes
	 */
	public static byte[] hmacDigest( final String algorithm, final byte[] key,
			final byte[] text ) {

		try {

			final Mac mac = Mac.getInstance( algorithm );
			mac.init( new SecretKeySpec( key, "RAW" ) );
			return mac.doFinal( text );

		} catch ( final Exception e ) {

			throw new RuntimeException( e );
		}
	}

	/**
	 * Ensures challenge and suite are in accord
	 * 
	 * @param suite
	 *            execution parameters of the OCRA suite
	 * @param challenge
	 *            the challenge to check
	 */
	private static void validateChallenge( final String suite,
			final String challenge ) {

		if ( challenge == null || challenge.length() == 0 )
			throw new RuntimeException( "Invalid challenge" );

		final String suiteLower = suite.toLowerCase();
		final int index = suiteLower.indexOf( "q" );
		if ( index == -1 )
			return;

		final int number = Integer.parseInt( suiteLower.substring( index + 2,
				index + 4 ) );
		if ( number < 4 || number > 64 )
			throw new RuntimeException( "Invalid question length in OCRA suite" );

		switch ( suiteLower.charAt( index + 1 ) ) {

		case 'n' :
			for ( int i = 0; i < challenge.length(); i++ ) {

				final char currentChar = challenge.charAt( i );
				if ( currentChar < '0' || currentChar > '9' )
					throw new RuntimeException(
							"Invalid challenge format (numeric expected)" );
			}

			return;

		case 'h' :
			for ( int i = 0; i < challenge.length(); i++ ) {
				char c = challenge.charAt( i );
				c = Character.toLowerCase( c );
				if ( ( c < '0' || c > '9' ) && ( c < 'a' || c > 'f' ) )
					throw new RuntimeException(
							"Invalid challenge format (hexadecimal expected)" );
			}

			return;

		case 'a' :
			for ( int i = 0; i < challenge.length(); i++ ) {
				char c = challenge.charAt( i );
				c = Character.toLowerCase( c );
				if ( ( c < '0' || c > '9' ) && ( c < 'a' || c > 'z' ) )
					throw new RuntimeException(
							"Invalid challenge format (alphanumeric expected)" );
			}

			return;

		default :
			throw new RuntimeException( "Invalid question format in OCRA suite" );
		}
	}

	private static final int[] POWERS_OF_TEN = {
			1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000
	};

	public static CharArray generateOcra( String suite, byte[] key, String counter, String Q, byte[] SHA1PIN, String sessionInformation, Long timestamp, boolean validate ) {

		final String ocraSuite = suite.toLowerCase();
		final int suiteLength = suite.length();
		
		// Split data, make sure we have a valid suite and find out what is
		// available
		final String ocraSuiteCryptoFunction = ocraSuite.substring( 0,
				ocraSuite.indexOf( ":" ) );
		final String dataInput = ocraSuite.substring( ocraSuiteCryptoFunction
				.length() + 1, ocraSuite.indexOf( ":",
				ocraSuiteCryptoFunction.length() + 1 ) );
		final String executionParameters = ocraSuite.substring( ocraSuite
				.lastIndexOf( ":" ) + 1 );

		// Check if algorithm and version are supported
		if ( !ocraSuiteCryptoFunction.equals( "ocra-1" ) )
			throw new RuntimeException( "OCRA algorithm not supported" );

		String algoritm = null;
		// Check if hmac function is supported
		if ( dataInput.indexOf( "sha1" ) > 1 ) {
			algoritm = "HmacSHA1";
		} else if ( dataInput.indexOf( "sha256" ) > 1 ) {
			algoritm = "HmacSHA256";
		} else if ( dataInput.indexOf( "sha512" ) > 1 ) {
			algoritm = "HmacSHA512";
		} else {
			throw new RuntimeException(
					"HMAC function in OCRA suite not supported" );
		}

		// Set required lengths
		int codeDigits = Integer.parseInt( dataInput.substring( dataInput
				.lastIndexOf( '-' ) + 1 ) );

		int cLen = 0;
		if ( executionParameters.indexOf( "c" ) != -1 )
			cLen = 8;

		int qLen = 0;
		if ( executionParameters.indexOf( "q" ) != -1 ) {
			validateChallenge( executionParameters, Q );
			qLen = 128;
		}

		int pLen = 0;
		if ( executionParameters.indexOf( "p" ) != -1 )
			pLen = 20;

		int sLen = 0;
		if ( executionParameters.indexOf( "s" ) != -1 )
			sLen = 64;

		int tLen = 0;
		if ( executionParameters.indexOf( "t" ) != -1 )
			tLen = 8;

		// Set up the buffer for the data part passed to calculating the hmac
		final byte[] suiteBuffer = new byte[suiteLength + cLen + qLen + pLen + sLen + tLen + 1];

		// Populate the buffer
		final byte[] ocraSuiteTbytes = suite.getBytes();

		System.arraycopy( ocraSuiteTbytes, 0, suiteBuffer, 0,
				ocraSuiteTbytes.length );

		if ( cLen > 0 && counter != null && counter.length() > 0 ) {

			final BigInteger bi = new BigInteger( counter );
			final byte[] tempBytes = bi.toByteArray();

			if ( tempBytes.length == 9 ) { // Takes care of paddings for 8 byte
											// C
				for ( int i = 0; i < 8 && i < tempBytes.length; i++ ) {
					suiteBuffer[i + 8 - tempBytes.length + suiteLength + 1] = tempBytes[i
							+ 1];
				}
			} else {
				for ( int i = 0; i < 8 && i < tempBytes.length; i++ ) {
					suiteBuffer[i + 8 - tempBytes.length + suiteLength + 1] = tempBytes[i];
				}
			}
		}

		if ( qLen > 0 ) {
			// A numeric question goes in as its hex value, a hex one as hex bytes; zeros fill the 128 bytes
			final char questionFormat = executionParameters.charAt( executionParameters.indexOf( "q" ) + 1 );
			final String questionHex = questionFormat == 'n' ? new BigInteger( Q ).toString( 16 ) : Q;
			final byte[] questionBytes = questionFormat == 'a' ? Q.getBytes()
					: RemotingUtils.hexStringToByteArray( questionHex.length() % 2 == 0 ? questionHex : questionHex + "0" );
			for ( int i = 0; i < 128 && i < questionBytes.length; i++ ) {
				suiteBuffer[i + suiteLength + 1 + cLen] = questionBytes[i];
			}
		}

		// P and S fields are left zero-filled

		if ( tLen > 0 && timestamp != null ) {
			final byte[] tempBuffer = new byte[8];
			long longT = timestamp.longValue();
			for ( int i = 7; i >= 0; i-- ) {
				tempBuffer[i] = (byte) ( longT );
				longT = longT >>> 8;
			}

			for ( int i = 0; i < 8 && i < tempBuffer.length; i++ ) {
				suiteBuffer[i + 8 - tempBuffer.length + suiteLength + 1 + cLen
						+ qLen + pLen + sLen] = tempBuffer[i];
			}
		}

		final byte[] hash = hmacDigest( algoritm, key, suiteBuffer );
		final int offset = hash[hash.length - 1] & 0xf;
		final int binCode = ( hash[offset] & 0x7f ) << 24 | ( hash[offset + 1] & 0xff ) << 16 | ( hash[offset + 2] & 0xff ) << 8
				| ( hash[offset + 3] & 0xff );
		final int otp = binCode % POWERS_OF_TEN[codeDigits];
		final CharArray result = CharArray.valueOf( otp );

		if ( result.length() < codeDigits )
			result.padLeft( '0', codeDigits - result.length() );

		return result;
	}
}
