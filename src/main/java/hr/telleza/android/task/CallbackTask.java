/*
 * Runs a Runnable as a Task. Success sets status 0; any Throwable sets the TaskException code when
 * it is one, otherwise -1, and a null runnable ends up as -1. Status and message are always
 * written to the bag.
 */
package hr.telleza.android.task;

import app.codec.Log;
import app.remoting.util.ValueBag;
import hr.telleza.android.AppFlags;

public class CallbackTask extends Task {

	public Runnable	runnable = null;

	/**
	 * Constructor.
	 * @param runnable - A routine to be run in this task
	 */
	public CallbackTask(Runnable runnable) {
		this.runnable = runnable;
	}

	@Override
	public final void execute(ValueBag params) {
		// Clears the status and message of an earlier run so a stale message is not published.
		reset();
		try {
			runnable.run();
			this.status = 0;
		} catch(Throwable th) {
			if (AppFlags.debugEnabled) {
				Log.warn("TASK_SIMPLE", th.getMessage(), th);
			}
			this.status = (th instanceof TaskException) ? (((TaskException) th).code) : -1;
			this.message = th.getMessage();
		}finally{
			params.putInt("hr.telleza.android.TASK_STATUS", this.status);
			if(this.message != null) params.putString("hr.telleza.android.TASK_STATUS_MESSAGE", this.message);
		}
	}
}
