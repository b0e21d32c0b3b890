/*
 * Drives a token's remote setup and session over JSON-RPC services reached through HTTP streaming
 * proxies. Each request method builds a proxy for a service path and method name, creates a typed
 * client, and copies every accumulated request parameter into it before calling. The parameter map
 * is the shared state between calls: the challenge returned by the server, the download ID,
 * session ID, token response and protocol version are stored there and then sent with every later
 * request. Server status errors become TokenException with the server code, defaulting to 1000.
 * The token factory and file storage are created on first use and then reused.
 */
package hr.telleza.android.token.client;

import app.codec.Log;
import app.remoting.util.RemotingUtils;

import hr.telleza.android.AppFlags;
import hr.telleza.android.der.DerCodec;
import hr.telleza.android.security.AttributeStore;
import hr.telleza.android.security.StatusException;
import hr.telleza.android.token.Token;
import hr.telleza.android.token.TokenFactory;
import hr.telleza.android.token.TokenFactoryImpl;
import hr.telleza.android.token.protocol.RequestParam;
import hr.telleza.android.token.storage.FileTokenStorage;
import hr.telleza.android.token.storage.TokenStorage;
import hr.telleza.android.utils.Base64;
import hr.telleza.android.utils.ByteArray;
import hr.fenvomex.sdk.remote.jsonrpc.services.download.client.JsonRpcDownloadClient;
import hr.welvavan.core.remoting.jsonrpc.data.types.collections.lazy.LazyList;
import hr.lib.remoting.core.services.mts.json.client.JsonRpcClient;
import hr.brisarex.api.model.jsonrpc.list.data.value.holder.ListHolder;
import hr.lib.remoting.core.services.session.json.rpc.client.JsonRpcSessionClient;
import hr.brisarex.api.model.jsonrpc.record.data.value.holder.core.RecordHolder;
import hr.a.a.a.a.a.streamproxy.HttpStreamProxy;
import hr.a.a.a.a.a.streamproxy.StreamingProxyFactory;
import hr.a.a.a.a.a.streamproxy.StreamingProxyFactoryImpl;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

public final class JsonTokenClient implements TokenClient {
	private String baseUrl;
	private String basePath;
	private RemotingUtils appContext;
	/**
	 * Every value stored here is a String or null, which is what the String casts in the getters
	 * rely on.
	 */
	private Map<String, Object> requestParams = new HashMap<String, Object>(8);
	private String appVersion;
	private String rsaModulus;
	private String rsaExponent;
	private String sessionKeyId;
	private TokenFactory tokenSerializer;
	private TokenStorage tokenStorage;
	private StreamingProxyFactory proxyFactory;
	private String cardFilePrefix;
	private String stateFilePrefix;
	private int formatVersion;

	public JsonTokenClient(String aBaseUrl, String aBasePath,
			String aAppVersion, String aRsaModulus, String aRsaExponent,
			String aSessionKeyId, RemotingUtils appContext,
			String cardFilePrefix, String stateFilePrefix, int formatVersion) {
		// The public constructor always uses the default streaming proxy factory.
		this(aBaseUrl, aBasePath, aAppVersion, aRsaModulus, aRsaExponent,
				aSessionKeyId, appContext, new StreamingProxyFactoryImpl(),
				cardFilePrefix, stateFilePrefix, formatVersion);

	}

	private JsonTokenClient(String aBaseUrl, String aBasePath,
			String aAppVersion, String aRsaModulus, String aRsaExponent,
			String aSessionKeyId, RemotingUtils appContext,
			StreamingProxyFactory proxyFactory, String cardFilePrefix,
			String stateFilePrefix, int formatVersion) {
		requestParams = new HashMap<String, Object>(8);
		// Both base parts end in a slash afterwards: baseUrl "b" becomes "b/" and basePath "/p"
		// becomes "/p/", so createProxy can append segments directly.
		if (!aBaseUrl.endsWith("/")) {
			aBaseUrl += "/";
		}
		baseUrl = aBaseUrl;
		if (!aBasePath.endsWith("/")) {
			aBasePath += "/";
		}
		basePath = aBasePath;
		appVersion = aAppVersion;
		rsaModulus = aRsaModulus;
		rsaExponent = aRsaExponent;
		sessionKeyId = aSessionKeyId;
		this.appContext = appContext;
		this.proxyFactory = proxyFactory;
		this.cardFilePrefix = cardFilePrefix;
		this.stateFilePrefix = stateFilePrefix;
		this.formatVersion = formatVersion;
	}

	@Override
	public String requestDownloadId(String aCode) throws TokenException {
		try {
			HttpStreamProxy proxy = createProxy("Download", "download");
			JsonRpcDownloadClient downloadClient = new JsonRpcDownloadClient(
					proxy);
			copyParams(downloadClient);
			LazyList replyBinary = downloadClient
					.download("/SMAP/AP/12345678901234567890123456789012"
							+ aCode + "/" + appVersion);
			// The reply is decoded with the platform default charset and read as key=value lines.
			// The first line whose key matches case-insensitively wins, and its value is trimmed.
			String replyText = new String(toByteArray(replyBinary.getItems()));
			for (String s : replyText.split("\n")) {
				String[] keyValue = s.split("=");
				if ("Custom.TokenAppId".equalsIgnoreCase(keyValue[0])) {
					return keyValue[1].trim();
				}
			}
			throw new TokenException(1005, "Invalid downloadId");
		} catch (StatusException e) {
			if (AppFlags.debugEnabled)
				Log.error("TokenJsonClient", "download error", e);
			// A status code from the server is kept, or 1000 if it has none; any other exception
			// keeps only its message.
			throw new TokenException(e.getCode() != null ? e.getCode() : 1000,
					e.getMessage());
		} catch (Exception e) {
			if (AppFlags.debugEnabled)
				Log.error("TokenJsonClient", "download error", e);
			throw new TokenException(e.getMessage());
		}
	}

	@Override
	public byte[] requestCheck1(int status) throws TokenException {
		try {
			HttpStreamProxy proxy = createProxy("MTS", "check1");
			JsonRpcClient client = new JsonRpcClient(proxy);
			// Chosen from the crypto mode for this status. Because it goes into the shared map,
			// later calls also send this spv value.
			requestParams.put("spv", AppFlags.getCryptoMode(status) == 1 ? "1.0.3"
					: "1.0.2");
			copyParams(client);
			return toByteArray(client.check1());
		} catch (StatusException e) {
			throw new TokenException(e.getCode() != null ? e.getCode() : 1000,
					e.getMessage());
		} catch (Exception e) {
			throw new TokenException(e.getMessage());
		}
	}

	@Override
	public Object[] requestCheck2(byte[] aResponse) throws TokenException {
		try {
			HttpStreamProxy proxy = createProxy("MTS", "check2");
			JsonRpcClient client = new JsonRpcClient(proxy);
			copyParams(client);
			ArrayList result = client.check2(toByteList(aResponse));
			// The result array keeps the server's item order, one converted value per item.
			Object[] retval = new Object[result.size()];
			int index = 0;
			// Each item's type says how to read it: b, i, l and d are parsed, ba is Base64 bytes, and
			// any other type keeps the text. A parse failure surfaces as TokenException.
			for (Object item : result) {
				ListHolder holder = (ListHolder) item;
				String type = holder.type;
				String value = new String(toByteArray(holder.getItems()),
						"UTF-8");
				Object converted;
				if ("b".equals(type)) {
					converted = Boolean.parseBoolean(value);
				} else if ("i".equals(type)) {
					converted = Integer.parseInt(value);
				} else if ("l".equals(type)) {
					converted = Long.parseLong(value);
				} else if ("d".equals(type)) {
					converted = Double.parseDouble(value);
				} else if ("ba".equals(type)) {
					converted = value != null ? new ByteArray(
							Base64.decode(value)) : null;
				} else {
					converted = value != null ? value : null;
				}
				retval[index++] = converted;
			}
			// The challenge the client now holds is kept for later calls. String.valueOf turns a
			// null into the text "null", so the key is always present afterwards.
			requestParams.put(RequestParam.challenge.name(),
					String.valueOf(client.get(RequestParam.challenge.name())));
			return retval;
		} catch (StatusException e) {
			throw new TokenException(e.getCode() != null ? e.getCode() : 1000,
					e.getMessage());
		} catch (Exception e) {
			throw new TokenException(e.getMessage());
		}
	}

	@Override
	public void activate() throws TokenException {
		try {
			HttpStreamProxy proxy = createProxy("MTS", "activateToken");
			JsonRpcClient client = new JsonRpcClient(proxy);
			copyParams(client);
			client.activateToken();
		} catch (StatusException e) {
			throw new TokenException(e.getCode() != null ? e.getCode() : 1000,
					e.getMessage());
		} catch (Exception e) {
			throw new TokenException(e.getMessage());
		}
	}

	@Override
	public String requestChallenge() throws TokenException {
		try {
			HttpStreamProxy proxy = createProxy("MTS", "getChallenge");
			JsonRpcClient client = new JsonRpcClient(proxy);
			copyParams(client);
			client.getChallenge();
			String challenge = String.valueOf(client
					.get(RequestParam.challenge.name()));
			// Storing the challenge means every later request carries it, and getChallenge returns
			// it.
			requestParams.put(RequestParam.challenge.name(), challenge);
			return challenge;
		} catch (StatusException e) {
			throw new TokenException(e.getCode() != null ? e.getCode() : 1000,
					e.getMessage());
		} catch (Exception e) {
			throw new TokenException(e.getMessage());
		}
	}

	@Override
	public String requestSessionId(byte[] aResponse) throws TokenException {
		try {
			HttpStreamProxy proxy = createProxy("Session", "setup");
			JsonRpcSessionClient client = new JsonRpcSessionClient(proxy);
			copyParams(client);
			// The server key is rebuilt from the hex modulus and exponent given to the
			// constructor.
			RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(
					rsaModulus, 16), new BigInteger(rsaExponent, 16));
			KeyFactory factory = KeyFactory.getInstance("RSA");
			RSAPublicKey publicKey = (RSAPublicKey) factory.generatePublic(spec);
			// The payload pairs the stored download ID with the token response, so setDownloadId
			// must run first or the encoded ID is null.
			byte[] request = DerCodec.encode(new Object[] {
					requestParams.get(RequestParam.downloadID.name()),
					new ByteArray(aResponse) }, true);
			// PKCS#1 padding limits the plaintext to the modulus length minus 11 bytes: with a
			// 2048-bit key that is 256 - 11 = 245 bytes. A longer DER payload fails in doFinal and
			// surfaces as TokenException.
			Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey);
			byte[] cipherData = rsaCipher.doFinal(request);
			// The session ID is returned but not stored; callers must pass it to setSessionId for
			// later requests to send it.
			RecordHolder holder = client.invokeSetup(sessionKeyId,
					toByteList(cipherData));
			// The session ID of the returned record is the result.
			return holder.sessionId;
		} catch (StatusException e) {
			throw new TokenException(e.getCode() != null ? e.getCode() : 1000,
					e.getMessage());
		} catch (Exception e) {
			throw new TokenException(e.getMessage());
		}
	}

	@Override
	public String getChallenge() {
		// Null until a challenge has been stored by requestChallenge or requestCheck2.
		return (String) requestParams.get(RequestParam.challenge.name());
	}

	@Override
	public void setRequestParam(String key, String value) {
		requestParams.put(key, value);
	}

	@Override
	public void setDownloadId(String aDownloadId) {
		requestParams.put(RequestParam.downloadID.name(), aDownloadId);
	}

	@Override
	public String getSessionId() {
		return (String) requestParams.get(RequestParam.sessionID.name());
	}

	@Override
	public void setSessionId(String aSessionId) {
		requestParams.put(RequestParam.sessionID.name(), aSessionId);
	}

	@Override
	public void putResponse(String aChallenge, Token aToken) {
		// The token's response to the challenge is stored as text under response, to be sent
		// with later calls. It is decoded with the platform default charset.
		String input = new String(aToken.getChallenge(aChallenge).getBuffer());
		requestParams.put(RequestParam.response.name(), input);
	}

	private HttpStreamProxy createProxy(String appPath, String methodName) {
		// A leading slash is dropped so it does not double the one baseUrl ends with. baseUrl "b/"
		// and basePath "/p/" give "b/p/MTS/check1" for requestCheck1.
		String bPath = basePath.startsWith("/") ? basePath.substring(1)
				: basePath;
		return proxyFactory.createStreamingProxy(appContext, baseUrl + bPath
				+ appPath + "/" + methodName, null, methodName);
	}

	private static byte[] toByteArray(ArrayList list) {
		byte[] arr = new byte[list.size()];
		int index = 0;
		for (Object obj : list) {
			// Each element must be a Byte: another type throws ClassCastException and a null
			// element throws NullPointerException.
			Byte b = (Byte) obj;
			arr[index++] = b.byteValue();
		}
		return arr;
	}

	private static ArrayList toByteList(byte[] arr) {
		ArrayList list = new ArrayList(arr.length);
		for (byte b : arr) {
			list.add(Byte.valueOf(b));
		}
		return list;
	}

	@Override
	public void put(String key, Object value) {
		// Non-null values are stored as text, so an Integer 7 is kept as "7" and get returns a
		// String, not the original object.
		setRequestParam(key, value != null ? String.valueOf(value) : null);
	}

	@Override
	public Object get(String key) {
		return requestParams.get(key);
	}

	private void copyParams(AttributeStore to) {
		// Every entry goes to the client, including null values, so each request sends all
		// parameters gathered so far.
		for (Map.Entry<String, Object> entry : requestParams.entrySet()) {
			to.put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public TokenFactory getTokenFactory() {
		// Created on first call and the same instance returned afterwards.
		if (tokenSerializer == null) {
			tokenSerializer = new TokenFactoryImpl();
		}
		return tokenSerializer;
	}

	@Override
	public TokenStorage getTokenStorage() {
		if (tokenStorage == null) {
			// The storage shares the client's app context, both file prefixes and the format
			// version.
			tokenStorage = new FileTokenStorage(appContext, cardFilePrefix,
					stateFilePrefix, formatVersion);
		}
		return tokenStorage;
	}
}
