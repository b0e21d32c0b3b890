/*
 * Carries one token card's data and converts it to and from a byte stream through the
 * Externalizable contract. It is filled either from the field constructor or by reading a stream.
 * writeExternal and readExternal handle the fields in the same fixed order, so any change to one
 * must be mirrored in the other. PAN, PSN and TVR are stored as hex text, the other arrays as
 * length-prefixed raw bytes, and minIadLength as an int. toString dumps the fields only when the
 * app's debug flag is on.
 */
package hr.telleza.android.token.cap;

import app.remoting.util.RemotingUtils;

import hr.telleza.android.AppFlags;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class TokenCardData implements Externalizable {
	/**
	 * Serialized like the other arrays but not printed by toString.
	 */
	byte version[];
	byte cardMasterKey[];
	byte primaryAccountNumber[];
	byte panSequenceNumber[];
	byte terminalVerificationResults[];
	byte applicationInterchangeProfile[];
	byte issuerAuthenticationFlag[];
	byte issuerApplicationData[];
	byte issuerProprietaryBitmap[];
	int minIadLength;

	/**
	 * Fills every field straight away, so the stream must be positioned at data laid out by
	 * writeExternal.
	 */
	TokenCardData(ObjectInput input) throws IOException {
		readExternal(input);
	}

	TokenCardData(byte cardMasterKey[], byte primaryAccountNumber[],
			byte panSequenceNumber[], byte terminalVerificationResults[],
			byte applicationInterchangeProfile[],
			byte issuerAuthenticationFlag[], byte issuerApplicationData[],
			byte issuerProprietaryBitmap[], int minIadLength) {
		this.cardMasterKey = cardMasterKey;
		this.primaryAccountNumber = primaryAccountNumber;
		this.panSequenceNumber = panSequenceNumber;
		this.terminalVerificationResults = terminalVerificationResults;
		this.applicationInterchangeProfile = applicationInterchangeProfile;
		this.issuerAuthenticationFlag = issuerAuthenticationFlag;
		this.issuerApplicationData = issuerApplicationData;
		this.issuerProprietaryBitmap = issuerProprietaryBitmap;
		this.minIadLength = minIadLength;
		// version is not a parameter; a new one-byte array is set so writeExternal has a version
		// to write for objects built here.
		version = new byte[1];
	}

	@Override
	public final void writeExternal(ObjectOutput output)
			throws IOException {
		// The order here is the stream format: readExternal reads the fields back in exactly this
		// sequence, so reordering either method corrupts every stored record.
		writeBytes(output, version);
		writeBytes(output, cardMasterKey);
		// These three arrays go out as hex text through writeUTF, so each takes two characters per
		// byte plus the two-byte writeUTF length.
		output.writeUTF(RemotingUtils
				.byteArrayToHexString(primaryAccountNumber));
		output.writeUTF(RemotingUtils
				.byteArrayToHexString(panSequenceNumber));
		output.writeUTF(RemotingUtils
				.byteArrayToHexString(terminalVerificationResults));
		writeBytes(output, applicationInterchangeProfile);
		writeBytes(output, issuerAuthenticationFlag);
		writeBytes(output, issuerApplicationData);
		writeBytes(output, issuerProprietaryBitmap);
		output.writeInt(minIadLength);
	}

	/**
	 * Writes an int length, then the raw bytes: a 3-byte array takes 4 + 3 = 7 bytes. A null array
	 * fails with NullPointerException on bytes.length.
	 */
	private static void writeBytes(ObjectOutput output, byte bytes[])
			throws IOException {
		output.writeInt(bytes.length);
		output.write(bytes);
	}

	@Override
	public final void readExternal(ObjectInput input) throws IOException {
		version = readBytes(input);
		cardMasterKey = readBytes(input);
		primaryAccountNumber = RemotingUtils.hexStringToByteArray(input
				.readUTF());
		panSequenceNumber = RemotingUtils.hexStringToByteArray(input
				.readUTF());
		terminalVerificationResults = RemotingUtils
				.hexStringToByteArray(input.readUTF());
		applicationInterchangeProfile = readBytes(input);
		issuerAuthenticationFlag = readBytes(input);
		issuerApplicationData = readBytes(input);
		issuerProprietaryBitmap = readBytes(input);
		minIadLength = input.readInt();
	}

	private static byte[] readBytes(ObjectInput input)
			throws IOException {
		// The length comes from the stream. A negative value throws NegativeArraySizeException,
		// and a stream that ends before that many bytes makes readFully throw EOFException.
		byte bytes[] = new byte[input.readInt()];
		input.readFully(bytes, 0, bytes.length);
		return bytes;
	}

	@Override
	public final String toString() {
		// With debug on, each field except version is listed as hex, one per line; otherwise the
		// default Object text is returned.
		if (AppFlags.debugEnabled) {
			StringBuffer buffer = new StringBuffer();
			buffer.append((new StringBuilder("  _cardMasterKey "))
					.append(RemotingUtils.byteArrayToHexString(cardMasterKey))
					.append("\n").toString());
			buffer
					.append((new StringBuilder("  _primaryAccountNumber "))
							.append(RemotingUtils
									.byteArrayToHexString(primaryAccountNumber))
							.append("\n").toString());
			buffer.append((new StringBuilder("  _panSequenceNumber "))
					.append(RemotingUtils
							.byteArrayToHexString(panSequenceNumber))
					.append("\n").toString());
			buffer
					.append((new StringBuilder("  _terminalVerificationResults "))
							.append(RemotingUtils
									.byteArrayToHexString(terminalVerificationResults))
							.append("\n").toString());
			buffer
					.append((new StringBuilder(
							"  _applicationInterchangeProfile "))
							.append(RemotingUtils
									.byteArrayToHexString(applicationInterchangeProfile))
							.append("\n").toString());
			buffer.append((new StringBuilder("  _issuerAuthenticationFlag "))
					.append(RemotingUtils
							.byteArrayToHexString(issuerAuthenticationFlag))
					.append("\n").toString());
			buffer.append((new StringBuilder("  _issuerApplicationData "))
					.append(RemotingUtils
							.byteArrayToHexString(issuerApplicationData))
					.append("\n").toString());
			buffer
					.append((new StringBuilder("  _issuerProperietaryBitmap "))
							.append(RemotingUtils
									.byteArrayToHexString(issuerProprietaryBitmap))
							.append("\n").toString());
			buffer.append((new StringBuilder("  _minIadLength "))
					.append(minIadLength).append("\n").toString());
			return buffer.toString();
		}
		return super.toString();
	}
}
