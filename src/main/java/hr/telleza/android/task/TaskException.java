/*
 * Unchecked exception whose code CallbackTask copies into its status.
 */
package hr.telleza.android.task;

public final class TaskException extends RuntimeException {

	public int	code = -1;

	public TaskException(int status, String message) {
		super(message);
		this.code = status;
	}
}
