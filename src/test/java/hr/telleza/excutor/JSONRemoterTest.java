/*
 * Drives JSONRemoter against the local JSON server started by StandInServerTest. It covers
 * activation with an issued code, reloading the stored token by PIN, and the footer each execute
 * variant attaches. Helpers build a remoter for a user id, activate it and install a
 * TokenAuthProtocolHandlerRPC21, and take the "result" object out of a response. The server echoes
 * the method, params and headers, plus the footer it checked, which the assertions read back.
 * Error statuses from the server and the client side and the language header are checked as well.
 */
package hr.telleza.excutor;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

import net.minidev.json.JSONObject;

import org.junit.jupiter.api.Test;

import app.remoting.util.RemotingUtils;
import hr.a.a.a.jsonrpc.JsonRpcClient;
import hr.telleza.android.token.Token;
import hr.telleza.android.token.TokenHolder;
import hr.telleza.android.token.oath.OathToken;
import hr.telleza.android.token.protocol.TokenAuthProtocolHandler;
import stub.JsonSide;

/** The JSON front end end to end: JSONRemoter over ApplicationBase against the stand-in server. */
class JSONRemoterTest extends StandInServerTest {

	/**
	 * The token files are named with the uid as prefix (uid_card_0, uid_state_0), so a random UUID
	 * per test keeps tests from sharing a token.
	 */
	static JSONRemoter remoter(String uid, String appSecret) {
		return JSONRemoter.getInstance("http://127.0.0.1:" + server.port() + JsonSide.PATH, server.serverKeyId,
				appSecret, "phone", "Linux", "dev-1", 10000, "en", "1.0.0", server.serverKey, uid);
	}

	/**
	 * Gives a remoter whose token is stored under uid and which can sign calls;
	 * unlockLoadsTheStoredToken reuses the uid to reach the same files.
	 */
	static JSONRemoter activated(String uid) throws Exception {
		JSONRemoter r = remoter(uid, JsonSide.appSecret(server));
		assertTrue(r.activate(server.issueCode(), "1234", "phone"));
		r.setProtocolHandler(new TokenAuthProtocolHandlerRPC21(r.getExecutor(), server.serverKey, server.serverKeyId));
		return r;
	}

	/**
	 * Fails with the whole response as the message when there is no output, so a server error
	 * shows up in the report and not as a NullPointerException.
	 */
	static JSONObject result(RemoterJSONResponse response) {
		assertNotNull(response.getOutput(), response.toString());
		return (JSONObject) response.getOutput().get("result");
	}

	@Test
	void activateStoresTheToken() throws Exception {
		String uid = UUID.randomUUID().toString();
		JSONRemoter r = remoter(uid, JsonSide.appSecret(server));
		// A three-digit PIN is rejected with an exception, while a code the server never issued
		// only makes activate return false.
		assertThrows(IllegalArgumentException.class, () -> r.activate(server.issueCode(), "123"));
		assertFalse(r.activate("0000-0000-0000-0000", "1234"), "a code the server did not issue");
		assertTrue(r.activate(server.issueCode(), "1234", "phone"));
		assertTrue(Files.isRegularFile(files.resolve(uid + "_card_0")));
		assertTrue(Files.isRegularFile(files.resolve(uid + "_state_0")));
	}

	@Test
	void unlockLoadsTheStoredToken() throws Exception {
		String uid = UUID.randomUUID().toString();
		activated(uid);
		// A second remoter with the same uid starts with no token in memory, so unlockToken has to
		// load it from the uid's files.
		JSONRemoter again = remoter(uid, JsonSide.appSecret(server));
		assertNull(again.getExecutor().getToken());
		assertTrue(again.unlockToken("1234"));
		assertTrue(again.getExecutor().getToken().unlocked);
	}

	@Test
	void eachCallCarriesItsFooter() throws Exception {
		JSONRemoter r = activated(UUID.randomUUID().toString());
		Map<String, String> in = Map.of("account", "42");
		// A public call carries no footer, so the echoed "footer" is null while method, params and
		// headers come back as sent.
		JSONObject plain = result(r.executePublic("balance", in, "{\"n\": 1}"));
		assertEquals("balance", plain.get("method"));
		assertEquals(1, ((JSONObject) plain.get("params")).getAsNumber("n").intValue());
		assertEquals("42", ((JSONObject) plain.get("headers")).get("account"));
		assertNull(plain.get("footer"));
		// Session calls are checked by the shmac footer, MAC calls by mac and HMAC calls by hmac;
		// a session MAC call carries mac and also a sessionID header.
		assertEquals("shmac", result(r.executeSession("a", in, "{}")).get("footer"));
		assertEquals("mac", result(r.executeMAC("b", in, "{}")).get("footer"));
		JSONObject sessionMac = result(r.executeSessionMAC("c", in, "{}"));
		assertEquals("mac", sessionMac.get("footer"));
		assertNotNull(((JSONObject) sessionMac.get("headers")).get("sessionID"));
		RemoterJSONResponse hmac = r.executeHMAC("d", in, "{}");
		// A successful HMAC call leaves the status null rather than 0.
		assertNull(hmac.getStatus());
		assertEquals("hmac", result(hmac).get("footer"));
	}

	@Test
	void serverAndClientErrorsComeBackAsResponses() throws Exception {
		JSONRemoter r = remoter(UUID.randomUUID().toString(), "00112233");
		r.setProtocolHandler(new TokenAuthProtocolHandlerRPC21(r.getExecutor(), server.serverKey, server.serverKeyId));
		// the server checks the hmac with another key
		RemoterJSONResponse wrong = r.executeHMAC("d", null, "{}");
		// The server's error code and message come back inside the response, not as an exception.
		assertEquals(99, wrong.getStatus());
		assertEquals("hmac footer does not check", wrong.getMessage());
		// no activated token, so no session to compute a shmac with (ErrorCodes.shmacErrorCode)
		assertEquals(300003, r.executeSession("a", null, "{}").getStatus());
	}

	@Test
	void noSessionWithoutAClientProvider() throws Exception {
		// The holder gives an unlocked OathToken built with no arguments, and processSession then
		// adds no sessionID header to the client.
		Token token = new OathToken();
		token.unlocked = true;
		class Holder extends RemotingUtils implements TokenHolder {
			public Token getToken() { return token; }
			public void onTokenEventUpdate() {}
			public String getDownloadId() { return null; }
		}
		JsonRpcClient client = new JsonRpcClient("a", null, null);
		new TokenAuthProtocolHandler(new Holder()).processSession(client, "a");
		assertNull(client.get("sessionID"));
	}

	@Test
	void languageReachesTheRequests() {
		// No activation is needed here, because even a public call carries the language as the
		// "lang" header.
		JSONRemoter r = remoter(UUID.randomUUID().toString(), "00");
		r.setProtocolHandler(new TokenAuthProtocolHandlerRPC21(r.getExecutor(), server.serverKey, server.serverKeyId));
		r.setLanguage("hr");
		assertEquals("hr", r.getLanguage());
		JSONObject headers = (JSONObject) result(r.executePublic("x", null, null)).get("headers");
		assertEquals("hr", headers.get("lang"));
	}
}
