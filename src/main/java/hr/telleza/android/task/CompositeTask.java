/*
 * Runs its subtasks in order over one shared ValueBag, so each step can read what earlier steps
 * wrote. It stops at the first subtask that throws or whose status Status.isReturnOk rejects, or
 * after the last one, and takes over that subtask's status and message.
 */
package hr.telleza.android.task;

import app.codec.Log;
import app.remoting.util.ValueBag;
import hr.telleza.android.AppFlags;
import hr.telleza.android.remoting.Status;

/**
 * A task composed of other kind of subtasks.
 */
public class CompositeTask extends Task {

	public Task[]	tasks;

	public CompositeTask(Task[] tasks) {
		this.tasks = tasks;
	}

	@Override
	public void execute(ValueBag params) {
		try {
			reset();
			// An empty array leaves the status at -1; a null array throws, but the finally block
			// still publishes -1.
			for (int index = 0; index < tasks.length; ++index) {
				try {
					if (AppFlags.debugEnabled) {
						Log.verbose("TASK_COMPOSITE", "Executing task[" + index + "] : " + tasks[index].toString());
					}
					done = tasks[index].isDone();
					tasks[index].execute(params);
				} catch (Exception e) {
					if (AppFlags.debugEnabled) {
						Log.error("TASK_COMPOSITE", e.getMessage(), e);
					}
					// A subtask that throws keeps the status set before it failed, -1 if it set
					// none.
					this.status = tasks[index].status;
					this.message = tasks[index].message;
					break;
				}
				if (!Status.isReturnOk(tasks[index].status) || index + 1 >= tasks.length) {
					this.status = tasks[index].status;
					this.message = tasks[index].message;
					break;
				}
			}
		} finally {
			// Published even when a subtask throws, so callers always find a status.
			params.putInt("hr.telleza.android.TASK_STATUS", this.status);
			if(this.message != null) params.putString("hr.telleza.android.TASK_STATUS_MESSAGE", this.message);
		}
	}
}
