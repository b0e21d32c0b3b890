/*
 * Exercises ChainedRemotingClient, ResponseMessageHandler, HttpTransport and OpenRequest.toString.
 * start runs one local HttpServer for the whole class with two contexts, url builds addresses from
 * the port it was given, and stop shuts it down after all tests. The chain test needs no network:
 * an anonymous RemotingClient records the method names it is sent and answers with statuses taken
 * from a queue.
 */
package hr.telleza.android.remoting;

import static org.junit.jupiter.api.Assertions.*;

import hr.telleza.android.remoting.protocol.OpenRequest;
import hr.telleza.android.remoting.protocol.OpenResponse;
import hr.telleza.android.remoting.protocol.handler.HandlerEntry;
import hr.telleza.android.remoting.protocol.handler.ResponseMessageHandler;
import hr.telleza.android.remoting.support.client.ChainedRemotingClient;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules of the remoting chain the Remoter runs through, and of the HTTP transport under it. */
class RemotingChainTest {
	static HttpServer http;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port; url reads back the bound one.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// "/echo" answers the query and the user agent it got
		http.createContext("/echo", ex -> {
			byte[] body = (ex.getRequestURI().getQuery() + " " + ex.getRequestHeaders().getFirst("User-Agent")).getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		// "/chunked" sends no length, and the body only after a pause
		http.createContext("/chunked", ex -> {
			// Length 0 makes the server use chunked encoding, so the response has no
			// Content-Length.
			ex.sendResponseHeaders(200, 0);
			OutputStream out = ex.getResponseBody();
			// Flushing sends the headers before the pause, so the client sees a response whose
			// body arrives later.
			out.flush();
			try {
				// An interrupt only cuts the pause short; the body is written either way.
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
			out.write("hello".getBytes());
			ex.close();
		});
		http.start();
	}

	@AfterAll
	static void stop() {
		http.stop(0);
	}

	static String url(String path) {
		return "http://127.0.0.1:" + http.getAddress().getPort() + path;
	}

	static OpenRequest request(String method) {
		OpenRequest request = new OpenRequest();
		request.methodName = method;
		return request;
	}

	@Test
	void aFailedCallMakesTheNextOneFetchAChallengeFirst() {
		List<String> sent = new ArrayList<>();
		// One status per sendRequest, in order: a gets 1000, the challenge 0, b 0, c 1000, the
		// second challenge 7. remove(0) throws once the list is empty, so any extra send fails the
		// test.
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
		// After b succeeded, c goes out without a challenge; its failure makes d fetch one first.
		assertEquals(1000, client.invoke(request("c")).status);
		// a failed challenge is answered in place of the call, which is not sent
		assertEquals(7, client.invoke(request("d")).status);
		assertEquals(Arrays.asList("a", "getChallenge", "b", "c", "getChallenge"), sent);
	}

	@Test
	void knownErrorsGetTheMessageOfTheirMethod() {
		// Maps the method name "pay" to the text appended to its error messages.
		HandlerEntry entry = new HandlerEntry();
		entry.key = "pay";
		entry.value = "Payment not sent.";
		ResponseMessageHandler handler = new ResponseMessageHandler(null, new HandlerEntry[] {entry});
		// decorateRequest records the method, and decorateResponse uses it to pick an entry.
		handler.decorateRequest(request("pay"));
		String message = handler.decorateResponse(new OpenResponse(1000, "x")).statusMessage;
		assertTrue(message.endsWith("\nPayment not sent."), message);
		// Status 77 keeps the server's message as it is, so only some statuses get the appended
		// text.
		assertEquals("srv", handler.decorateResponse(new OpenResponse(77, "srv")).statusMessage);
		handler.decorateRequest(request("balance"));
		assertFalse(handler.decorateResponse(new OpenResponse(1000, "x")).statusMessage.contains("Payment"));
		// Status 32 gets a fixed message, even with an empty server message and a method that has
		// no entry.
		assertEquals("Vaš token je zaključan!", handler.decorateResponse(new OpenResponse(32, "")).statusMessage);
	}

	@Test
	void aGetSendsThePlatformOnceEachTime() {
		HttpTransport transport = new HttpTransport(url("/echo"), false, false, "Linux/test");
		// The first exchange is there so the second can show that the query still holds the
		// platform parameter only once.
		transport.exchange(null);
		// The echo body is the query, a space and the user agent, so this prefix means the query
		// is exactly the single p parameter.
		assertTrue(new String(transport.exchange(null)).startsWith("p=TGludXgvdGVzdA== "));
	}

	@Test
	void theUserAgentIsSent() {
		HttpTransport transport = new HttpTransport(url("/echo"), false, true, null);
		transport.appVersion = "/1.0";
		// With no query the body starts with "null ", which is cut off to leave the user agent.
		String agent = new String(transport.exchange(null)).substring("null ".length());
		// appVersion ends up at the end of the agent string.
		assertTrue(agent.startsWith("Android/") && agent.endsWith("/1.0"), agent);
	}

	@Test
	void aBodyWithoutLengthIsReadWhole() {
		// The read must go on past the pause until the stream ends, even though no length was
		// sent.
		assertEquals("hello", new String(new HttpTransport(url("/chunked"), false, true, null).exchange(null)));
	}

	@Test
	void aBodyThatFailsToReadIsNoResult() {
		// "/echo" answers plain text, not the Base64 this transport reads
		HttpTransport transport = new HttpTransport(url("/echo"));
		// The plain-text body cannot be read, so exchange returns null and records 1003 as the
		// result code.
		assertNull(transport.exchange(null));
		assertEquals(1003, transport.getResultCode());
	}

	@Test
	void rawBytesInTheArgumentsAreLogged() {
		OpenRequest request = new OpenRequest();
		request.inputs = new Object[] {new byte[] {1}};
		// A byte[] among the inputs must not break toString.
		assertDoesNotThrow(request::toString);
	}
}
