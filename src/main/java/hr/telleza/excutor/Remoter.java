/*
 * Drives method calls through two ApplicationProxy instances built from identical settings:
 * executor for challenge-bound calls and an ApplicationProxyDummy for public ones. execute wraps
 * the method in a NetworkTask and, when asked, pairs it with a getChallenge task in a
 * CompositeTask; executePublic runs a single task on the dummy proxy. Each result is copied from
 * the task's OpenResponse into a RemoterResponse. The key-code hash, language and version setters
 * come in matching pairs so each proxy can be configured separately.
 */
package hr.telleza.excutor;

import app.remoting.util.ValueBag;

import hr.telleza.android.AppContract;
import hr.telleza.android.ApplicationProxy;
import hr.telleza.android.ApplicationProxyDummy;
import hr.telleza.android.remoting.Status;
import hr.telleza.android.remoting.protocol.OpenResponse;
import hr.telleza.android.task.CompositeTask;
import hr.telleza.android.task.NetworkTask;
import hr.telleza.android.task.Task;

public class Remoter
{
	private ApplicationProxy executor = null;

	/**
	 * Used only by executePublic and the Public-suffixed setters and getter; it is configured
	 * independently of executor.
	 */
	private ApplicationProxy dummyExecutor = null;

	/**
	 * This is main entry point for remoting.
	 */
	public static Remoter getInstance(String url, String appId, String appSecret,
			String serverKey, int timeOff, String osVer, String devId,
			String serverKeyId, String appVer)
	{
		Remoter remoter = new Remoter();
		// The proxies take (appId, appSecret, serverKey, serverKeyId, timeOff, url, platformInfo,
		// platformTokenId, appVer).
		remoter.executor = new ApplicationProxy(appId, appSecret,
				serverKey, serverKeyId, timeOff, url, osVer, devId, appVer);
		remoter.dummyExecutor = new ApplicationProxyDummy(appId,
				appSecret, serverKey, serverKeyId, timeOff, url, osVer, devId, appVer);
		return remoter;
	}

	public void setKeyCodeHash(String keyCodeStr)
	{
		executor.setKeyCodeHash(keyCodeStr);
	}

	public void setKeyCodeHashPublic(String keyCodeStr)
	{
		dummyExecutor.setKeyCodeHash(keyCodeStr);
	}

	public RemoterResponse execute(boolean addChallenge, String method,
			Object[] input)
	{

		// Both tasks and the composite are built on every call, even when only methodTask is run.
		Task[] task = null;
		ValueBag ctx = new ValueBag();
		NetworkTask methodTask = new NetworkTask(executor, false, method, input);
		NetworkTask getChallenge = new NetworkTask(executor, false,
				"getChallenge", null);
		task = new Task[]
		{ getChallenge, methodTask };
		CompositeTask ct = new CompositeTask(task);
		// with a challenge, it is fetched first and then the method runs
		if (addChallenge)
		{
			ct.execute(ctx);
		} else
		{
			methodTask.execute(ctx);
		}

		// On a failed challenge, the challenge task's status, message and outputs are returned
		// instead of the method's; without addChallenge this branch is never taken.
		if (addChallenge && !Status.isReturnOk(getChallenge.status))
		{
			return new RemoterResponse(getChallenge.status,
					getChallenge.message, getChallenge.getResponse().outputs);
		} else
		{

			// Reached when no challenge was requested or the challenge succeeded; the method
			// task's OpenResponse supplies status, message and outputs.
			OpenResponse response = methodTask.getResponse();

			return new RemoterResponse(response.status, response.statusMessage,
					response.outputs);
		}

	}

	/**
	 * Execute method, fetching a challenge first when none is pending.
	 * @param method
	 * @param input
	 * @return
	 */
	public RemoterResponse execute(String method, Object[] input)
	{
		return execute(executor.getNextChallenge() == null, method, input);
	}

	/**
	 * Executes method through the public (dummy) executor.
	 * @param method
	 * @param input
	 */
	public RemoterResponse executePublic(String method, Object[] input)
	{
		ValueBag ctx = new ValueBag();
		// Runs on dummyExecutor with no challenge step.
		NetworkTask methodTask = new NetworkTask(dummyExecutor, false, method,
				input);
		methodTask.execute(ctx);
		OpenResponse response = methodTask.getResponse();

		return new RemoterResponse(response.status, response.statusMessage,
				response.outputs);
	}

	/**
	 * Requests a new challenge; returns the error response, or null on success.
	 */
	public RemoterResponse executeGetChallenge()
	{
		ValueBag ctx = new ValueBag();
		NetworkTask getChallenge = new NetworkTask(executor, false,
				"getChallenge", null);
		getChallenge.execute(ctx);

		RemoterResponse response = null;

		// Only a failing status builds a response, carrying the challenge task's status, message
		// and outputs.
		if (!Status.isReturnOk(getChallenge.status))
		{
			response = new RemoterResponse(getChallenge.status,
					getChallenge.message, getChallenge.getResponse().outputs);
		}

		return response;
	}

	/**
	 * Activates token.
	 * @param activationCode
	 * @param pin: New pin.
	 * @return
	 */
	public boolean activate(String activationCode, String pin)
	{
		return this.activate(activationCode, pin, null);
	}
	/**
	 * Activates Token.
	 */
	public boolean activate(String activationCode, String pin, String tokenName)
	{
		// As in JSONRemoter, non-digits are dropped, e.g. "12 34-56" becomes "123456", and a null
		// activationCode fails here before the pin checks; the pin check counts characters, so
		// "12ab" passes.
		activationCode = activationCode.replaceAll("\\D", "");

		if (pin == null)
			throw new NullPointerException("Pin cannot be null.");

		if (pin.length() < 4)
			throw new IllegalArgumentException("Pin must be at least 4 digits.");

		return executor.activate(activationCode, pin, tokenName);
	}

	public String getLanguage()
	{
		return executor.getLanguage();
	}

	public void setLanguage(String lang)
	{
		executor.setLanguage(lang);
	}

	public String getLanguagePublic()
	{
		return dummyExecutor.getLanguage();
	}

	public void setLanguagePublic(String lang)
	{
		dummyExecutor.setLanguage(lang);
	}

	public boolean unlock(String pin)
	{
		return executor.unlock(pin);
	}

	public void setApplicationVersion(String appVer)
	{
		executor.setApplicationVersion(appVer);
	}

	public void setApplicationVersionPublic(String appVer)
	{
		dummyExecutor.setApplicationVersion(appVer);
	}

	public AppContract getExecutor()
	{
		// Exposes the session-side proxy only, never dummyExecutor.
		return executor;
	}

}
