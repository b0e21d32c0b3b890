/*
 * StatusException that also carries a JSON object in a public, mutable field.
 */
package hr.telleza.android.security;

import net.minidev.json.JSONObject;

public final class JsonStatusException extends StatusException {

	public JSONObject	json;

	public JsonStatusException(Integer code, String message, Throwable cause, JSONObject json) {
		super(code, message, cause);
		this.json = json;
	}
}
