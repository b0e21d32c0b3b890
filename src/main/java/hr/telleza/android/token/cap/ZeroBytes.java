package hr.telleza.android.token.cap;

/**
 * Supplies the zero-filled transaction fields used when computing CAP cryptograms.
 */
final class ZeroBytes
{
	ZeroBytes(CapToken token)
	{
	}

	byte[] terminalCountryCode()
	{
		return new byte[] { 0, 0 };
	}

	byte[] transactionDate()
	{
		return new byte[] { 0, 0, 0 };
	}

	byte[] amountAuthorized()
	{
		return new byte[] { 0, 0, 0, 0, 0, 0 };
	}

	byte[] currencyCode()
	{
		return new byte[] { 0, 0 };
	}

	byte[] unpredictableNumber()
	{
		return new byte[] { 0, 0, 0, 0 };
	}
}
