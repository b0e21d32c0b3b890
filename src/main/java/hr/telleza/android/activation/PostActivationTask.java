package hr.telleza.android.activation;

import hr.telleza.android.AppContract;
import hr.telleza.android.AppFlags;
import hr.telleza.android.task.Task;
import app.codec.Log;
import app.remoting.util.ValueBag;

/**
 * Runs last in TokenActivationTask: records the activation in the preferences and closes the
 * remoting client.
 */
final class PostActivationTask extends Task
{
	/** Controller */
	private AppContract app;
	
	/**
	 * Konstruktor s controllerom aplikacije
	 */
	PostActivationTask(AppContract app)
	{
		this.app = app;
	}
	
	@Override
	public final void execute(ValueBag parameters)
	{
		try
		{
			/** Zabiljeziti same aktivaciju! */
			final String KEY = "hr.telleza.android.TOKEN_ACTIVATED"; 
			
			app.getAppPreferences().edit().putBoolean(KEY, true).commit();

			app.getRemotingClient().close();

			/** Oznaciti uspjesan zavrsetak */
			status = 0;
		}
		catch(Exception e)
		{
			if(AppFlags.debugEnabled) Log.error("TASK_ACTIVATETOKEN", e.getMessage(), e);
		}
	}
}
