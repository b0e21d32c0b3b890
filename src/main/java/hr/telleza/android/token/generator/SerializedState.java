/*
 * Externalizable snapshot of a generator's configuration. writeExternal and readExternal use the
 * same fixed order: header fields, key and IV, serial, a field count followed by one
 * min/max/check-digit triple per field, then the format trailer. Byte arrays are written with a
 * length prefix, where -1 stands for null. Any change to the order must be made on both sides, or
 * older data will be read misaligned.
 */
package hr.telleza.android.token.generator;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class SerializedState implements Externalizable {
	public int mode;
	public long generatorFlags;
	public byte[] key;
	public byte[] iv;
	public long serial;
	public int[] minLengths;
	public int[] maxLengths;
	public boolean[] checkDigits;
	public int checkDigitMode;
	public int responseLength;
	public boolean appendCheckDigit;
	public int outputMode;

	public SerializedState() {
	}

	@Override
	public final void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(this.mode);
		out.writeLong(this.generatorFlags);
		writeBytes(out, this.key);
		writeBytes(out, this.iv);
		out.writeLong(this.serial);
		// The count comes from minLengths alone. maxLengths and checkDigits must be at least that
		// long, or the loop throws.
		int count = this.minLengths.length;
		out.writeInt(count);
		int i = 0;

		// The loop writes one triple per field and emits the trailer only after the last one.
		while (true) {
			if (i >= count) {
				out.writeInt(this.checkDigitMode);
				out.writeInt(this.responseLength);
				out.writeBoolean(this.appendCheckDigit);
				out.writeInt(this.outputMode);
				return;
			}

			out.writeInt(this.minLengths[i]);
			out.writeInt(this.maxLengths[i]);
			out.writeBoolean(this.checkDigits[i]);
			++i;
		}
	}

	@Override
	public final void readExternal(ObjectInput in) throws IOException {
		this.mode = in.readInt();
		this.generatorFlags = in.readLong();
		this.key = readBytes(in);
		this.iv = readBytes(in);
		this.serial = in.readLong();
		// The count comes straight from the stream, so a negative value makes the array allocation
		// throw.
		int count = in.readInt();
		this.minLengths = new int[count];
		this.maxLengths = new int[count];
		this.checkDigits = new boolean[count];
		int i = 0;

		while (true) {
			if (i >= count) {
				this.checkDigitMode = in.readInt();
				this.responseLength = in.readInt();
				this.appendCheckDigit = in.readBoolean();
				this.outputMode = in.readInt();
				return;
			}

			this.minLengths[i] = in.readInt();
			this.maxLengths[i] = in.readInt();
			this.checkDigits[i] = in.readBoolean();
			++i;
		}
	}

	private static void writeBytes(ObjectOutput out, byte[] array)
			throws IOException {
		if (array == null) {
			out.writeInt(-1);
		} else {
			out.writeInt(array.length);
			out.write(array);
		}

	}

	private static byte[] readBytes(ObjectInput in) throws IOException {
		int len = in.readInt();
		if (len == -1) {
			return null;
		}
		// Only the three low bytes of the length are compared below, so the top byte has no effect
		// on matching.
		int byte2 = (len >> 16 & 255);
		int byte1 = (len >> 8 & 255);
		int byte0 = (len & 255);

		// A length word with this marker pattern is read as null, skipping the following int.
		if (byte2 == 6 && byte1 == 60 && byte0 == 110) {
			in.readInt();
			return null;
		}

		// Any negative length other than -1 makes allocation throw. readFully throws EOFException
		// if the stream ends early.
		byte[] array = new byte[len];
		in.readFully(array, 0, len);

		return array;
	}
}
