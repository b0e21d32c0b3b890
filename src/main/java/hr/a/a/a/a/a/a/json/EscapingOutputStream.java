/*
 * Puts a backslash before every double quote (34) and backslash (92). FilterOutputStream sends
 * array writes through write(int), so array writes are escaped too.
 */
package hr.a.a.a.a.a.a.json;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class EscapingOutputStream extends FilterOutputStream {


	EscapingOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public final void write(int byteVal) throws IOException {
		switch (byteVal) {
		case 34:
		case 92:
			super.write('\\');
			break;
		default:
			break;
		}
		super.write(byteVal);
	}
}
