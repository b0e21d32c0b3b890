package hr.telleza.android.activation;

import app.remoting.util.ValueBag;
import hr.telleza.android.AppContract;
import hr.telleza.android.AppFlags;
import hr.telleza.android.task.CompositeTask;
import hr.telleza.android.task.NetworkTask;
import hr.telleza.android.task.Task;
import hr.telleza.android.utils.CharArray;

import java.util.UUID;

/**
 * Runs the check1 and check2 exchange, stores the received token
 * and activates it on the server.
 */
public final class TokenActivationTask extends CompositeTask {

	//private fields
	private CharArray password;

	public TokenActivationTask(AppContract api, String seed, CharArray password, String challenge, String serverChallenge,
		String name, boolean update, String url, String serverKey, int algorithm)
	{
		super(null); // intentionally set property to null to be changed by next statement.
		this.password = CharArray.copyOf(password);
		String nonce = UUID.randomUUID().toString();
		this.tasks = new Task[]{
			new ConfigDownloadTask(api, seed, null, url, name, update, serverKey, serverChallenge),
			new NetworkTask(api, false, ((challenge != null && challenge.length() != 0) ? "check1a" : "check1"), ((challenge != null && challenge.length() != 0) ? new Object[]{String.valueOf(algorithm), challenge} : new Object[0])),
			//check 2
			new ResponseDecryptTask(api, seed, this.password, nonce, AppFlags.getCryptoMode(algorithm)),
			new NetworkTask(api, false, "check2"),
			new TokenCheckTask(api, this.password, nonce, algorithm),
			// activation
			new NetworkTask(api, false, "activateToken", null),
			// make any work after activation
			new PostActivationTask(api)
		};
	}

	@Override
	public final void execute(ValueBag params) {
		try {
			super.execute(params);
		} finally {
			if(password != null) password.recycle();
		}
	}

	@Override
	protected final void finalize() throws Throwable {
		super.finalize();
		if (this.password != null)
			this.password.recycle();
	}
}
