/*
 * Exposes JSON-RPC remoting over a single ApplicationBase that getInstance builds from the
 * connection, device and key settings. Each execute method asks that base for a JsonRpcService
 * bound to the given method and copies the input map into it as named parameters. It then invokes
 * one call variant with serviceName. A JSONObject result becomes a RemoterJSONResponse with a
 * success status, while a StatusException becomes one carrying its code and message instead of
 * propagating. Activation, unlocking, language and protocol-handler calls delegate straight to the
 * same base.
 */
package hr.telleza.excutor;

import hr.a.a.a.jsonrpc.JsonRpcService;
import hr.telleza.android.ApplicationBase;
import hr.telleza.android.security.RequestInterceptor;
import hr.telleza.android.security.StatusException;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import net.minidev.json.JSONObject;

public class JSONRemoter
{
	/**
	 * Assigned only in getInstance; an instance made through the implicit constructor keeps null
	 * here, so every delegating method would throw NullPointerException.
	 */
	private ApplicationBase executor = null;
	
	/**
	 * This is main entry point for remoting. 
	 */
	public static JSONRemoter getInstance(String url, String appId, String appSecret, String deviceName, String osVersion,
			String deviceId, int connectionTimeout, String lang, String appVersion, String keyCodeStr,
			String uniqueUidOfProcess)
	{
		JSONRemoter remoter = new JSONRemoter();
		remoter.executor = new ApplicationBase(url, appId, appSecret,
				deviceName, osVersion, deviceId, connectionTimeout, lang, appVersion,
				keyCodeStr, uniqueUidOfProcess);
		return remoter;
	}

	public void setProtocolHandler(RequestInterceptor protocolHandler) {
		executor.setProtocolHandler(protocolHandler);
	}

	/**
	 * Executes JSON request with "method" that expects no values in response, 
	 * use with "input" if parameters need to be provided.
	 */
	public RemoterJSONResponse executePublic(String method, Map input, String serviceName)
	{

		// The client is requested anew on each call for method; the cast assumes getClient returns
		// a JsonRpcService for that class argument.
		JsonRpcService service = (JsonRpcService) executor.getClient(JsonRpcService.class, method);
		if (input != null)
		{
			// Null input sends no parameters; keys are cast to String, so a map with any
			// non-String key throws ClassCastException before the request is made.
			for (Iterator entries = input.entrySet().iterator(); entries.hasNext();)
			{
				Entry curr = (Entry) entries.next();
				service.put((String) curr.getKey(), curr.getValue());
			}

		}
	
		try
		{
			// Only StatusException is caught here; any other exception from the call reaches the
			// caller.
			JSONObject response = service.call(serviceName);
			// Success is reported as status 0 with no message.
			return new RemoterJSONResponse(0, null, response);
		} catch (StatusException se)
		{
			return new RemoterJSONResponse(se);
		}
	}

	/**
	 * Same flow as executePublic, differing only in invoking callWithShmac.
	 */
	public RemoterJSONResponse executeSession(String method, Map input, String serviceName)
	{

		JsonRpcService service = (JsonRpcService) executor.getClient(JsonRpcService.class, method);
		if (input != null)
		{
			for (Iterator entries = input.entrySet().iterator(); entries.hasNext();)
			{
				Entry curr = (Entry) entries.next();
				service.put((String) curr.getKey(), curr.getValue());
			}

		}
	
		try
		{
			JSONObject response = service.callWithShmac(serviceName);
			return new RemoterJSONResponse(0, null, response);
		} catch (StatusException se)
		{
			return new RemoterJSONResponse(se);
		}
	}
	
	/**
	 * Same flow, but the request goes through callWithMac.
	 */
	public RemoterJSONResponse executeMAC(String method, Map input, String serviceName)
	{

		JsonRpcService service = (JsonRpcService) executor.getClient(JsonRpcService.class, method);
		if (input != null)
		{
			for (Iterator entries = input.entrySet().iterator(); entries.hasNext();)
			{
				Entry curr = (Entry) entries.next();
				service.put((String) curr.getKey(), curr.getValue());
			}

		}
	
		try
		{
			JSONObject response = service.callWithMac(serviceName);
			return new RemoterJSONResponse(0, null, response);
		} catch (StatusException se)
		{
			return new RemoterJSONResponse(se);
		}
	}
	/**
	 * Same flow, invoking callWithSessionMac.
	 */
	public RemoterJSONResponse executeSessionMAC(String method, Map input, String serviceName)
	{

		JsonRpcService service = (JsonRpcService) executor.getClient(JsonRpcService.class, method);
		if (input != null)
		{
			for (Iterator entries = input.entrySet().iterator(); entries.hasNext();)
			{
				Entry curr = (Entry) entries.next();
				service.put((String) curr.getKey(), curr.getValue());
			}

		}
	
		try
		{
			JSONObject response = service.callWithSessionMac(serviceName);
			return new RemoterJSONResponse(0, null, response);
		} catch (StatusException se)
		{
			return new RemoterJSONResponse(se);
		}
	}
	public RemoterJSONResponse executeHMAC(String method, Map input, String serviceName)
	{

		JsonRpcService service = (JsonRpcService) executor.getClient(JsonRpcService.class, method);
		if (input != null)
		{
			for (Iterator entries = input.entrySet().iterator(); entries.hasNext();)
			{
				Entry curr = (Entry) entries.next();
				service.put((String) curr.getKey(), curr.getValue());
			}

		}
	
		try
		{
			JSONObject response = service.callWithHmac(serviceName);
			// Unlike the other execute methods, the success status here is null rather than 0, so
			// getStatus returns null and toString omits the parenthesised code.
			return new RemoterJSONResponse(null, null, response);
		} catch (StatusException se)
		{
			return new RemoterJSONResponse(se);
		}
	}

	/**
	 * Activates Token
	 * @param activationCode
	 * @param pin
	 * @return
	 */
	public boolean activate(String activationCode, String pin)
	{
		return this.activate(activationCode, pin, null);
	}
	/**
	 * Activates Token.
	 * @param activationCode
	 * @param tokenName
	 * @return
	 */
	public boolean activate(String activationCode, String pin, String tokenName)
	{
		// Non-digit characters are stripped first, e.g. "1234-5678 90" becomes "1234567890"; a
		// null activationCode throws NullPointerException here, before the pin is checked.
		activationCode = activationCode.replaceAll("\\D", "");

		if (pin == null)
			throw new NullPointerException("Pin cannot be null.");

		// Only length is checked, so "123" is rejected while any four characters pass.
		if (pin.length() < 4)
			throw new IllegalArgumentException("Pin must be at least 4 digits.");

		return executor.activate(activationCode, pin, tokenName);
	}

    public boolean unlockToken(String pin) {
        return executor.unlockToken(pin);
    }

	public String getLanguage()
	{
		return executor.getLanguage();
	}

	public void setLanguage(String lang)
	{
		executor.changeLanguage(lang);
	}

	public ApplicationBase getExecutor()
	{
		return executor;
	}

}
