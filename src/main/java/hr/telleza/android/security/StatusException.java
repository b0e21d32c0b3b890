/*
 * Checked exception carrying a numeric status code and its own copy of the message; constructors
 * without a code leave it at 1000.
 */
package hr.telleza.android.security;

public class StatusException extends Exception {

	private Integer code = 1000;
	private String	message;

	public StatusException(String message) {
		super(message);
		this.message = message;
	}

	public StatusException(Integer code, String message) {
		super(message);
		this.code = code;
		this.message = message;
	}


	public StatusException(Integer code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
		this.message = message;
	}

	public StatusException(String message, Throwable cause) {
		super(message, cause);
		this.message = message;
	}

	public final Integer getCode() {
		// A null code passed to a constructor reads back as 1000 instead of null.
		return code == null ? 1000 : code;
	}

	@Override
	public String getMessage() {
		return this.message;
	}
}
