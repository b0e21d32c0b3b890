/*
 * Drives Remoter through its ApplicationProxy executor against the local DER server from
 * StandInServerTest. It covers activation and its failures, PIN unlock, challenge fetching, public
 * calls and per-call settings. Each remoter gets a random application and download id, so tests
 * share the server but not tokens. The server's generic reply echoes the method first, then header
 * fields and the variable lines, which the settings test reads by index.
 */
package hr.telleza.excutor;

import static org.junit.jupiter.api.Assertions.*;

import hr.telleza.android.ApplicationProxy;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The DER front end end to end: Remoter over ApplicationProxy against the stand-in server. */
class RemoterTest extends StandInServerTest {

	/**
	 * The "app-" and "dl-" ids are unique per call, so each remoter starts unactivated even though
	 * the server is shared.
	 */
	static Remoter remoter() {
		String id = UUID.randomUUID().toString();
		return Remoter.getInstance(server.url(), "app-" + id, "secret", server.serverKey, 0,
				"Linux/test", "dl-" + id, server.serverKeyId, "1.0.0");
	}

	static Remoter activated() {
		Remoter r = remoter();
		assertTrue(r.activate(server.issueCode(), "1234", "phone"));
		return r;
	}

	@Test
	void activateStoresTheToken() {
		Remoter r = remoter();
		ApplicationProxy proxy = (ApplicationProxy) r.getExecutor();
		assertFalse(proxy.isActivated());
		assertThrows(IllegalArgumentException.class, () -> r.activate(server.issueCode(), "123"));
		assertTrue(r.activate(server.issueCode(), "1234", "phone"));
		assertTrue(proxy.isActivated());
		// After activation the fixed token data can be loaded, which gives the proxy its crypto
		// object.
		proxy.loadTokenFixedData();
		assertNotNull(proxy.getCrypto());
	}

	@Test
	void activationFailsWhenTheConfigCannotBeDecrypted() {
		// The config endpoint under /bad/d/ answers with a Custom.Crypted value that cannot be
		// decrypted, and rewriting /PS to /bad/PS points this remoter at it.
		server.context("/bad/d/", ex -> {
			byte[] body = "Custom.Crypted=AAAA".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		String id = UUID.randomUUID().toString();
		Remoter r = Remoter.getInstance(server.url().replace("/PS", "/bad/PS"), "app-" + id, "secret",
				server.serverKey, 0, "Linux/test", "dl-" + id, server.serverKeyId, "1.0.0");
		assertFalse(r.activate(server.issueCode(), "1234"));
		// A failed activation leaves no Custom.Crypted entry in the app preferences.
		assertNull(((ApplicationProxy) r.getExecutor()).getAppPreferences().getString("Custom.Crypted", null));
	}

	@Test
	void activationFailsForACodeTheServerDidNotIssue() {
		String code = server.issueCode();
		Remoter r = remoter();
		assertTrue(r.activate(code, "1234"));
		// Once a code's token is activated the server no longer accepts that code, so a second
		// remoter cannot reuse it.
		assertFalse(remoter().activate(code, "1234"), "a code is used once");
		assertFalse(remoter().activate("9999999912345678", "1234"));
	}

	@Test
	void unlockWithThePinSignsAgain() {
		Remoter r = activated();
		assertTrue(r.unlock("1234"));
		// Status 0 means the server accepted the MAC made with the unlocked token.
		assertEquals(0, r.execute("mac_pay", new Object[] {"100", "EUR"}).getStatus());
		// 3DES tokens cannot tell a wrong PIN: the unlock goes through, the server refuses the MAC
		r.unlock("9999");
		assertEquals(99, r.execute("mac_pay", new Object[] {"100", "EUR"}).getStatus());
	}

	@Test
	void executeFetchesAChallengeThenCalls() {
		Remoter r = activated();
		// No challenge is held before the first execute; the call fetches one and the proxy keeps
		// it.
		assertNull(((ApplicationProxy) r.getExecutor()).getNextChallenge());
		RemoterResponse plain = r.execute("balance", new Object[] {"acc1"});
		assertEquals(0, plain.getStatus());
		assertNotNull(((ApplicationProxy) r.getExecutor()).getNextChallenge());
		assertEquals("balance", plain.getOutput()[0]);
		RemoterResponse signed = r.execute("mac_transfer", new Object[] {"acc1", 5});
		assertEquals(0, signed.getStatus());
		assertEquals("mac_transfer", signed.getOutput()[0]);
	}

	@Test
	void executePublicRunsThroughTheDummy() {
		// A public call succeeds without any activation.
		RemoterResponse response = remoter().executePublic("rates", new Object[] {"EUR"});
		assertEquals(0, response.getStatus());
		assertEquals("rates", response.getOutput()[0]);
	}

	@Test
	void executeGetChallengeReportsOnlyErrors() {
		// On success executeGetChallenge returns null, and only an error yields a response, here
		// status 30 for a remoter that was never activated.
		assertNull(activated().executeGetChallenge());
		RemoterResponse error = remoter().executeGetChallenge();
		assertEquals(30, error.getStatus());
		assertEquals("token not activated", error.getMessage());
	}

	@Test
	void settingsReachTheRequests() {
		Remoter r = activated();
		r.setLanguage("hr");
		r.setLanguagePublic("de");
		r.setApplicationVersion("2.1");
		r.setKeyCodeHash("kc");
		assertEquals("hr", r.getLanguage());
		assertEquals("de", r.getLanguagePublic());
		// The echoed output holds request header fields at fixed indexes: 2 is the application
		// version, 3 the key code hash and 4 the variable lines, which start with the language.
		Object[] out = r.execute("echo", null).getOutput();
		assertEquals("2.1", out[2]);
		assertEquals("kc", out[3]);
		assertTrue(((String) out[4]).startsWith("language=hr\n"));
		// The public settings are kept apart, so executePublic sends 3.0, pk and language de
		// rather than the values set for signed calls.
		r.setApplicationVersionPublic("3.0");
		r.setKeyCodeHashPublic("pk");
		out = r.executePublic("echo", null).getOutput();
		assertEquals("3.0", out[2]);
		assertEquals("pk", out[3]);
		assertTrue(((String) out[4]).startsWith("language=de\n"));
	}
}
