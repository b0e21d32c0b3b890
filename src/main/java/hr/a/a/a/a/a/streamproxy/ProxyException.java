/*
 * Checked exception that the stream proxy raises for connection, stream and HTTP status failures,
 * carrying a message and an optional cause.
 */
package hr.a.a.a.a.a.streamproxy;

public final class ProxyException extends Exception {
	public ProxyException(int code, String message) {
		super(message);
	}

	public ProxyException(String message) {
		this(-1, message);
	}

	public ProxyException(int code, String message, Throwable cause) {
		super(message, cause);
	}

	public ProxyException(String message, Throwable cause) {
		this(-1, message, cause);
	}
}
