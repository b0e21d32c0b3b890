/*
 * Wraps a response body so that closing it also disconnects the HttpURLConnection it came from.
 * Reads, skips, marks and resets all pass straight to the wrapped stream, so end of stream and
 * mark support are whatever that stream reports.
 */
package hr.a.a.a.a.a.streamproxy.stream;

import app.codec.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public final class HttpResponseStream extends InputStream {
    /**
     * Owned by this stream once HttpStreamProxy.openInputStream returns it; the caller has to
     * close this stream to release the connection.
     */
    private HttpURLConnection connection;
    /**
     * Body stream obtained from that same connection.
     */
    private InputStream stream;

    public HttpResponseStream(HttpURLConnection conn, InputStream stream) {
        super();
        this.connection = conn;
        this.stream = stream;
    }

    public final int read() throws IOException {
        return this.stream.read();
    }

    public final int available() throws IOException {
        return this.stream.available();
    }

    /**
     * Closes the body first, then disconnects; with keep-alive off in HttpStreamProxy, this
     * releases the socket. Disconnect runs even if stream.close throws.
     */
    public final void close() throws IOException {
        Log.debug("HTTPStreamProxyAlt", "Closing stream and connection!");
        try {
            this.stream.close();
        }
        finally {
            this.connection.disconnect();
        }
    }

    public final void mark(int readLimit) {
        this.stream.mark(readLimit);
    }

    public final boolean markSupported() {
        return this.stream.markSupported();
    }

    public final int read(byte[] buffer) throws IOException {
        return this.stream.read(buffer);
    }

    public final int read(byte[] buffer, int offset, int length) throws IOException {
        return this.stream.read(buffer, offset, length);
    }

    public final synchronized void reset() throws IOException {
        this.stream.reset();
    }

    public final long skip(long count) throws IOException {
        return this.stream.skip(count);
    }
}
