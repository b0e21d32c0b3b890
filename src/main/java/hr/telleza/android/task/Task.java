package hr.telleza.android.task;

import app.remoting.util.ValueBag;

public abstract class Task {

	public int		status = -1;
	public String	message = null;
	protected boolean done = false;

	/**
	 * Executes a Task
	 */
	public abstract void execute(ValueBag params);

	/**
	 * Clears the status and the message.
	 */
	public final void reset() {
		status = -1;
		message = null;
	}

	public final boolean isDone() {
		return done;
	}
}
