/*
 * Checks that a SecureRequest with a bare header serializes, and that a SecureRemotingClient
 * talking to a local StandInServer reports an unbuildable request through its result code instead
 * of throwing.
 */
package hr.telleza.android.remoting.secure;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import stub.StandInServer;

/** The secure envelope against the stand-in server. */
class SecureRemotingClientTest {

	@Test
	void aHeaderWithoutStatisticsSerializes() throws Exception {
		SecureRequest request = new SecureRequest();
		request.header = new SecureRequestHeader();
		assertNotNull(request.serialize());
	}

	@Test
	void aRequestThatCannotBeBuiltIsAFailure() throws Exception {
		StandInServer server = new StandInServer(0).start();
		try {
			// serverKey holds two parts joined by a dash, passed to the client as separate
			// arguments.
			String[] key = server.serverKey.split("-");
			SecureRemotingClient client = new SecureRemotingClient(server.url(), server.serverKeyId, "dl", key[0], key[1], 1);
			// A null input gives a null result and a non-zero result code.
			assertNull(client.exchange(null));
			assertNotEquals(0, client.getResultCode());
		} finally {
			// Runs even when an assertion fails, so the server's port is released.
			server.stop();
		}
	}
}
