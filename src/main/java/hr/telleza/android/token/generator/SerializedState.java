package hr.telleza.android.token.generator;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class SerializedState implements Externalizable {
	public int version;
	public long timestamp;
	public byte[] payload;
	public byte[] signature;
	public long expiry;
	public int[] starts;
	public int[] ends;
	public boolean[] flags;
	public int counter;
	public int limit;
	public boolean locked;
	public int checksum;

	public SerializedState() {
	}

	@Override
	public final void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(this.version);
		out.writeLong(this.timestamp);
		writeBytes(out, this.payload);
		writeBytes(out, this.signature);
		out.writeLong(this.expiry);
		int count = this.starts.length;
		out.writeInt(count);
		int i = 0;

		while (true) {
			if (i >= count) {
				out.writeInt(this.counter);
				out.writeInt(this.limit);
				out.writeBoolean(this.locked);
				out.writeInt(this.checksum);
				return;
			}

			out.writeInt(this.starts[i]);
			out.writeInt(this.ends[i]);
			out.writeBoolean(this.flags[i]);
			++i;
		}
	}

	@Override
	public final void readExternal(ObjectInput in) throws IOException {
		this.version = in.readInt();
		this.timestamp = in.readLong();
		this.payload = readBytes(in);
		this.signature = readBytes(in);
		this.expiry = in.readLong();
		int count = in.readInt();
		this.starts = new int[count];
		this.ends = new int[count];
		this.flags = new boolean[count];
		int i = 0;

		while (true) {
			if (i >= count) {
				this.counter = in.readInt();
				this.limit = in.readInt();
				this.locked = in.readBoolean();
				this.checksum = in.readInt();
				return;
			}

			this.starts[i] = in.readInt();
			this.ends[i] = in.readInt();
			this.flags[i] = in.readBoolean();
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
		int byte2 = (len >> 16 & 255);
		int byte1 = (len >> 8 & 255);
		int byte0 = (len & 255);

		// A length word with this marker pattern is read as null, skipping the following int.
		if (byte2 == 6 && byte1 == 60 && byte0 == 110) {
			in.readInt();
			return null;
		}

		byte[] array = new byte[len];
		in.readFully(array, 0, len);

		return array;
	}
}
