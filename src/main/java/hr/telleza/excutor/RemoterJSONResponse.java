/*
 * Holds the result of one JSONRemoter call: either the returned JSONObject with a status, or the
 * status code, message, optional JSON payload and exception taken from a StatusException.
 */
package hr.telleza.excutor;

import hr.telleza.android.security.JsonStatusException;
import hr.telleza.android.security.StatusException;

import net.minidev.json.JSONObject;

/**
 * Container for JSON response
 */
public class RemoterJSONResponse {

	private Integer status;
	private String message;
	private JSONObject output;
	private Exception exception;

	RemoterJSONResponse(Integer status, String message, JSONObject output) {
		this.status = status;
		this.message = message;
		this.output = output;
	}

	public RemoterJSONResponse(StatusException ex) {
		// The JSON payload is kept only for JsonStatusException; other StatusExceptions leave
		// output null.
		this(ex.getCode(), ex.getMessage(), ex instanceof JsonStatusException ? ((JsonStatusException) ex).json
				: null);
		this.exception = ex;
	}

	/**
	 * Return status
	 * @return
	 */
	public Integer getStatus() {
		return status;
	}

	/**
	 * Returns direct message from status
	 * @return
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Returns output 
	 * @return
	 */
	public JSONObject getOutput() {
		return output;
	}

	/**
	 * Returns status exception
	 * @return
	 */
	public Exception getException() {
		return exception;
	}

	@Override
	public String toString() {
		// Output wins when present; otherwise, e.g., message "Timeout" with status 5 gives
		// "Timeout (5)", and a null status gives just "Timeout".
		if (output != null)
			return output.toString();
		return message + (status != null ? " (" + status + ")" : "");
	}
}
