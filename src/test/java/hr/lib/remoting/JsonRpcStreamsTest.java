/*
 * Checks that three JSON-RPC clients close the streams they take from an HttpStreamProxy when a
 * call goes wrong. Streams overrides the proxy's two open methods to hand out in-memory streams
 * that set a flag when closed. The failed helper builds fresh Streams, runs one client call
 * against them, expects a StatusException and returns the Streams so the test can read outClosed
 * or inClosed. Each call needs its own Streams, because the flags are never reset once set.
 */
package hr.lib.remoting;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import hr.a.a.a.a.a.streamproxy.HttpStreamProxy;
import hr.fenvomex.sdk.remote.jsonrpc.services.download.client.JsonRpcDownloadClient;
import hr.lib.remoting.core.services.mts.json.client.JsonRpcClient;
import hr.lib.remoting.core.services.session.json.rpc.client.JsonRpcSessionClient;
import hr.telleza.android.security.StatusException;

/** The JSON-RPC clients close the request and response streams when a call fails. */
class JsonRpcStreamsTest {

    /** Hands out in-memory streams that record their close; writes fail when failWrite is set. */
    static final class Streams extends HttpStreamProxy {
        /**
         * Body of every stream openInputStream hands out, so each stream opened reads the same
         * text.
         */
        final String reply;
        final boolean failWrite;
        /**
         * Set by the close methods of the handed-out streams; tests read them only after the call
         * has finished.
         */
        boolean outClosed;
        boolean inClosed;

        Streams(String reply, boolean failWrite) {
            // Both constructor arguments are null; the tests go through the two overridden open
            // methods only.
            super(null, null);
            this.reply = reply;
            this.failWrite = failWrite;
        }

        @Override
        public OutputStream openOutputStream() {
            return new OutputStream() {
                public void write(int b) throws IOException {
                    // Every byte written throws when failWrite is set, so the client fails while
                    // sending its request.
                    if (failWrite) {
                        throw new IOException("connection reset");
                    }
                }

                public void close() {
                    outClosed = true;
                }
            };
        }

        @Override
        public InputStream openInputStream() {
            // Bytes come from the platform default charset; the replies used here are plain ASCII,
            // so the charset makes no difference.
            return new ByteArrayInputStream(reply.getBytes()) {
                public void close() {
                    inClosed = true;
                }
            };
        }
    }

    interface Call {
        void run(HttpStreamProxy proxy) throws Exception;
    }

    /** Makes the call over fresh streams, expects it to fail and returns the streams. */
    static Streams failed(String reply, boolean failWrite, Call call) {
        Streams streams = new Streams(reply, failWrite);
        // The lambda captures this instance, so the flags checked afterwards belong to the streams
        // the call used.
        assertThrows(StatusException.class, () -> call.run(streams));
        return streams;
    }

    /**
     * A JSON-RPC 2.0 error reply with code 1008; the write-failure tests pass it too, so a reply
     * is available.
     */
    static final String ERROR = "{\"jsonrpc\":\"2.0\",\"error\":{\"code\":1008,\"message\":\"refused\"},\"id\":0}";

    @Test
    void errorReplyClosesResponse() {
        // Each client must turn the error object into a StatusException and still close its
        // response stream.
        assertTrue(failed(ERROR, false, p -> new JsonRpcDownloadClient(p).download("1")).inClosed);
        assertTrue(failed(ERROR, false, p -> new JsonRpcClient(p).activateToken()).inClosed);
        assertTrue(failed(ERROR, false, p -> new JsonRpcSessionClient(p).invokeSetup("k", new ArrayList())).inClosed);
    }

    @Test
    void replyWithoutUsableResultClosesResponse() throws Exception {
        // A result member that is an empty object: download finds nothing it can use and fails.
        String noData = "{\"jsonrpc\":\"2.0\",\"result\":{},\"id\":0}";
        assertTrue(failed(noData, false, p -> new JsonRpcDownloadClient(p).download("1")).inClosed);
        // No result member at all: check2 returns null rather than throwing, and the response must
        // be closed all the same.
        Streams noResult = new Streams("{\"jsonrpc\":\"2.0\",\"id\":0}", false);
        assertNull(new JsonRpcClient(noResult).check2(new ArrayList()));
        assertTrue(noResult.inClosed);
    }

    @Test
    void failedWriteClosesRequest() {
        // With failWrite the request stream throws on its first byte; the client must close it
        // before the exception reaches the test.
        assertTrue(failed(ERROR, true, p -> new JsonRpcDownloadClient(p).download("1")).outClosed);
        assertTrue(failed(ERROR, true, p -> new JsonRpcClient(p).getChallenge()).outClosed);
        assertTrue(failed(ERROR, true, p -> new JsonRpcSessionClient(p).invokeSetup("k", new ArrayList())).outClosed);
    }
}
