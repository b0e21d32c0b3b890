/*
 * Extends the token auth protocol handler with extra request headers and a lazily negotiated
 * session. preRequest adds a screen category, a per-handler business session UUID and, once a
 * response has supplied one, the "sc" context value. When no session exists and an unlocked token
 * is available, processSession sends a fresh random 32-byte key, RSA-encrypted with the server
 * key, to a "setup" call. It stores the returned result as sessionID before handing off to the
 * superclass. postResponse captures the context value for later requests.
 */
package hr.telleza.excutor;

import app.codec.Base64Strings;
import app.remoting.util.RemotingUtils;

import hr.a.a.a.jsonrpc.JsonRpcService;
import hr.telleza.android.ApplicationBase;
import hr.telleza.android.crypto.CryptoUtils;
import hr.telleza.android.security.AttributeStore;
import hr.telleza.android.security.StatusException;
import hr.telleza.android.token.Token;
import hr.telleza.android.token.protocol.ErrorCodes;
import hr.telleza.android.token.protocol.TokenAuthProtocolHandler;

import java.util.UUID;

public class TokenAuthProtocolHandlerRPC21 extends TokenAuthProtocolHandler {
	/**
	 * Header keys added by preRequest.
	 */
	public static final String BUSINESS_SESSION_ID = "bsid";
	public static final String SCREEN_CATEGORY = "screenCat";

	/**
	 * Keys for the setup call parameters and for values read back in postResponse.
	 */
	public static final String NEXT_METHOD = "nm";
	public static final String REFRESH_TAGS = "rTags";
	public static final String SESSION_KEY_ID = "keyId";
	public static final String SESSION_KEY_DATA = "keyData";
	public static final String LAST_LOGIN_DATE = "loginDate";
	public static final String BELL_COUNT = "bellCount";
	public static final String BELL_TS = "bellTS";
	public static final String USER_NAME_LINE_1 = "nameLn1";
	public static final String USER_NAME_LINE_2 = "nameLn2";
	public static final String USER_SHORT_NAME = "shortName";
	public static final String SIRIUS_CONTEXT = "sc";

	/**
	 * Lock guarding session setup, separate from the handler's own monitor used by
	 * addBusinessSessionIDHeader.
	 */
	private Object syncSession = new Object();

	private String siriusContext;
	private String businessSessionId;

	private final String serverKeyId;
	private String serverKeyExponent;
	private String serverKeyModulus;

	public TokenAuthProtocolHandlerRPC21(ApplicationBase applicationBase,
			String key, String keyId) {
		super(applicationBase);
		this.serverKeyId = keyId;
		// key must be "modulus-exponent", e.g. "abc-def" gives modulus "abc" and exponent "def"; a
		// key without "-" throws ArrayIndexOutOfBoundsException.
		serverKeyModulus = key.split("-")[0];
		serverKeyExponent = key.split("-")[1];
	}

	@Override
	public void preRequest(AttributeStore atStore, String requestedAction) {
		// Overriden hook
		super.preRequest(atStore, requestedAction);
		addScreenCategoryHeader(atStore);
		addBusinessSessionIDHeader(atStore);
		addSiriusContextHeader(atStore);
	}

	@Override
	public void preRequest(AttributeStore atStore, String requestedAction, int mode) {
		// The mode argument is ignored in this overload and in the postResponse overload below.
		preRequest(atStore, requestedAction);
	}

	@Override
	public void postResponse(AttributeStore response, String returnAction,
			Exception exception, int mode) throws StatusException {
		postResponse(response, returnAction, exception);
	}

	private void addSiriusContextHeader(AttributeStore headerBag) {
		// siriusContext is set only by postResponse, so requests before the first response
		// carrying "sc" omit this header.
		if (RemotingUtils.emptyStringToNull(siriusContext, true) != null) {
			headerBag.put(SIRIUS_CONTEXT, siriusContext);
		}
	}

	private synchronized void addBusinessSessionIDHeader(AttributeStore headerBag) {
		// Generated once and reused for every later request of this handler; a UUID string is
		// never empty, so the header is always added.
		if (businessSessionId == null) {
			businessSessionId = UUID.randomUUID().toString();
		}

		if (RemotingUtils.emptyStringToNull(businessSessionId, true) != null) {
			headerBag.put(BUSINESS_SESSION_ID, businessSessionId);
		}
	}

	private void addScreenCategoryHeader(AttributeStore headerBag) {
		headerBag.put(SCREEN_CATEGORY, "2");
	}

	/**
	 * Accessor.
	 * 
	 * @return Returns session ID or null;
	 */
	public String getSessionID() {
		return sessionID;
	}

	@Override
	public void processSession(AttributeStore headerBag, String requestedAction) {
		// Any Throwable, including StatusException, is rethrown unchanged rather than wrapped.
		try {
			synchronized (syncSession) {
				Token token = null;
				if ((sessionID == null || sessionKey == null)
						&& tokenProvider != null && (token = tokenProvider.getToken()) != null) {
					if (!token.unlocked) {
						throw new StatusException(ErrorCodes.tokenLockedCode,
								"Token is not unlocked");
					}

					JsonRpcService service = ((JsonRpcService) clientProvider
							.getClient(JsonRpcService.class, "setup"));
					sessionKey = new byte[32];
					CryptoUtils.fillRandom(sessionKey);

					service.put(SESSION_KEY_ID, this.serverKeyId);

					service.put(
							SESSION_KEY_DATA,
							Base64Strings.encode(CryptoUtils.rsaEncrypt(sessionKey,
									serverKeyModulus, serverKeyExponent),
									2));
					service.put(NEXT_METHOD, requestedAction);
					// The request body is a JSON string with a fresh UUID; its "result" field
					// becomes the session ID.
					sessionID = service.callWithMac(
							String.format("{\"uuid\":\"%s\"}", UUID.randomUUID()
									.toString())).getAsString("result");

				}
				// Without a session, e.g. with no token provider or no token, the superclass step
				// is skipped.
				if (sessionID != null) {
					super.processSession(headerBag, requestedAction);
				}

			}
		} catch (Throwable thrown) {
			// rethrows checked exceptions without declaring them
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public void postResponse(AttributeStore response, String returnAction,
			Exception exception) throws StatusException {
		super.postResponse(response, returnAction, exception);

		response.get(REFRESH_TAGS);
		response.get(BELL_COUNT);
		response.get(LAST_LOGIN_DATE);
		response.get(USER_NAME_LINE_1);
		response.get(USER_NAME_LINE_2);
		response.get(USER_SHORT_NAME);

		String context;
		// A response without "sc" keeps the previous context value.
		if ((context = (String) response.get(SIRIUS_CONTEXT)) != null) {
			siriusContext = context;
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast to T is erased, so the original Throwable is thrown as-is; the
		// declared RuntimeException return is never produced.
		throw (T) thrown;
	}

}
