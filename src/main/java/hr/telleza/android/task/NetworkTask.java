/*
 * Sends one remote call and leaves its outcome in the shared ValueBag for later tasks. Before each
 * call it removes the previous call's response keys. Arguments come either from the constructor
 * or, in bundle mode, from REMOTING_ARGUMENTS written by an earlier task. The response, its
 * version, status and message are stored in the bag and in fields. Exceptions from the call itself
 * propagate, but the finally block still publishes the current status.
 */
package hr.telleza.android.task;

import app.codec.Log;
import app.remoting.util.RemotingUtils;
import app.remoting.util.ValueBag;
import hr.telleza.android.AppContract;
import hr.telleza.android.AppFlags;
import hr.telleza.android.der.DerSequence;
import hr.telleza.android.der.DerSource;
import hr.telleza.android.remoting.Status;
import hr.telleza.android.remoting.protocol.OpenRequest;
import hr.telleza.android.remoting.protocol.OpenResponse;

import app.cache.CacheValue;

import java.util.Arrays;

/**
 * Executes a remote task.
 */
public final class NetworkTask extends Task {

	// Private fields
	private AppContract	api;
	private String		method;
	private Object[]	arguments;
	private DerSource	serializer;
	private boolean		sendArguments = true;
	private boolean		consumed = false;
	private OpenResponse	response;
	private CacheValue		serialized;
	private boolean			fromBundle;
	private boolean			includeResponse = true;

	/**
	 * Bundle mode: arguments are read from REMOTING_ARGUMENTS at run time. For example, check2
	 * sends the Base64 answer that ResponseDecryptTask stored.
	 */
	public NetworkTask(AppContract api, boolean done, String method) {
		this(api, false, method, true, null, null, true);
	}

	/**
	 * Sends exactly the given arguments, which may be null; any arguments left in the bag are
	 * removed first.
	 */
	public NetworkTask(AppContract api, boolean done, String method, Object[] arguments) {
		this(api, false, method, false, arguments, null, true);
	}

	private NetworkTask(AppContract api, boolean done, String method, boolean fromBundle, Object[] arguments, DerSource serializer, boolean sendArguments) {
		this(api, done, method, fromBundle, arguments, null, true, true);
	}

	private NetworkTask(AppContract api, boolean done, String method, boolean fromBundle, Object[] arguments, DerSource serializer, boolean sendArguments, boolean flag) {
		this.api = api;
		this.method = method;
		this.arguments = arguments;
		this.fromBundle = fromBundle;
		this.serializer = serializer;
		this.done = done;
		this.sendArguments = sendArguments;
		this.consumed = false;
		this.includeResponse = true;
	}

	@Override
	public final void execute(ValueBag params) {
		try {
			// Arguments are kept only in bundle mode, because this task is about to read them.
			if (!fromBundle) params.remove("hr.telleza.android.REMOTING_ARGUMENTS");
			params.remove("hr.telleza.android.REMOTING_RESPONSE");
			params.remove("hr.telleza.android.REMOTING_RESPONSE_VERSION");
			params.remove("hr.telleza.android.REMOTING_SERIALIZED_RESPONSE");
			// A value that is not an Object[] throws ClassCastException; the status then stays at
			// its previous value, initially -1.
			if (fromBundle) this.arguments = (Object[]) params.getSerializable("hr.telleza.android.REMOTING_ARGUMENTS");
			// Written back so later tasks can see what was sent.
			if (arguments != null && sendArguments) params.putSerializable("hr.telleza.android.REMOTING_ARGUMENTS", arguments);
			params.putString("hr.telleza.android.REMOTING_METHOD", this.method);
			OpenRequest request = new OpenRequest();
			request.methodName = method;
			request.inputs = this.arguments;
			this.response = this.api.getRemotingClient().invoke(request);
			request.clearBuffers();
			// Output parameters
			this.message = RemotingUtils.emptyStringToNull(this.response.statusMessage, true);
			this.status = this.response.status;
			if (includeResponse)
				params.putEntry("hr.telleza.android.REMOTING_RESPONSE", this.response);
			params.putEntry("hr.telleza.android.REMOTING_RESPONSE_VERSION", this.response.version);
			// Set out serialized fields
			if (response.outputs != null && this.serializer != null && Status.isReturnOk(this.status)) {
				try {
					new DerSequence(response.outputs);
					serialized = this.serializer.getDer();
					if (serialized != null) params.putEntry("hr.telleza.android.REMOTING_SERIALIZED_RESPONSE", serialized);
				} catch (Exception e) {
					if (AppFlags.debugEnabled)
						Log.error("TASK_NETWORK", e.getMessage(), e);
					this.status = 1005;
					this.message = this.serializer.getClass().getName();
				}
			}
		} finally {
			params.putInt("hr.telleza.android.TASK_STATUS", this.status);
			if(this.message != null) params.putString("hr.telleza.android.TASK_STATUS_MESSAGE", this.message);
		}
	}

	@Override
	public final String toString() {
		// Argument values appear only in debug builds.
		if (AppFlags.debugEnabled)
			return "Network task (" + this.method + ": " + ((arguments == null) ? "<null>" : Arrays.toString(arguments)) + ")";
		else
			return super.toString();
	}

	/**
	 * Null until an execute call has received a response.
	 */
	public final OpenResponse getResponse() {
		return this.response;
	}
}
