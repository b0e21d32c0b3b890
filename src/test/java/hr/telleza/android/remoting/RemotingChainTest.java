package hr.telleza.android.remoting;

import static org.junit.jupiter.api.Assertions.*;

import hr.telleza.android.remoting.protocol.OpenRequest;
import hr.telleza.android.remoting.protocol.OpenResponse;
import hr.telleza.android.remoting.protocol.handler.HandlerEntry;
import hr.telleza.android.remoting.protocol.handler.ResponseMessageHandler;
import hr.telleza.android.remoting.support.client.ChainedRemotingClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules of the remoting chain the Remoter runs through. */
class RemotingChainTest {

	static OpenRequest request(String method) {
		OpenRequest request = new OpenRequest();
		request.methodName = method;
		return request;
	}

	@Test
	void aFailedCallMakesTheNextOneFetchAChallengeFirst() {
		List<String> sent = new ArrayList<>();
		List<Integer> statuses = new ArrayList<>(Arrays.asList(1000, 0, 0, 1000, 7));
		RemotingClient client = new ChainedRemotingClient(new RemotingClient() {
			protected OpenResponse sendRequest(OpenRequest request) {
				sent.add(request.methodName);
				return new OpenResponse(statuses.remove(0), null);
			}

			public void close() {
			}
		});
		assertEquals(1000, client.invoke(request("a")).status);
		assertEquals(0, client.invoke(request("b")).status);
		assertEquals(1000, client.invoke(request("c")).status);
		// a failed challenge is answered in place of the call, which is not sent
		assertEquals(7, client.invoke(request("d")).status);
		assertEquals(Arrays.asList("a", "getChallenge", "b", "c", "getChallenge"), sent);
	}

	@Test
	void knownErrorsGetTheMessageOfTheirMethod() {
		HandlerEntry entry = new HandlerEntry();
		entry.key = "pay";
		entry.value = "Payment not sent.";
		ResponseMessageHandler handler = new ResponseMessageHandler(null, new HandlerEntry[] {entry});
		handler.decorateRequest(request("pay"));
		String message = handler.decorateResponse(new OpenResponse(1000, "x")).statusMessage;
		assertTrue(message.endsWith("\nPayment not sent."), message);
		assertEquals("srv", handler.decorateResponse(new OpenResponse(77, "srv")).statusMessage);
		handler.decorateRequest(request("balance"));
		assertFalse(handler.decorateResponse(new OpenResponse(1000, "x")).statusMessage.contains("Payment"));
		assertEquals("Vaš token je zaključan!", handler.decorateResponse(new OpenResponse(32, "")).statusMessage);
	}
}
