/*
 * Sends one JSON POST over HttpURLConnection and exposes its request body and its response body as
 * streams. A caller first calls openOutputStream, which builds a fresh connection through
 * openConnection, then writes and closes that body. It then calls openInputStream, which accepts
 * only HTTP 200 and returns a stream that disconnects the connection when closed. The connection
 * field holds the current exchange and is replaced on every attempt, so both open calls must run
 * in order on the same instance. Failures surface as ProxyException.
 */
package hr.a.a.a.a.a.streamproxy;

import app.codec.Log;

import app.remoting.util.RemotingUtils;

import hr.a.a.a.a.a.streamproxy.stream.HttpResponseStream;
import hr.telleza.android.AppFlags;
import hr.telleza.android.remoting.protocol.handler.HandlerEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class HttpStreamProxy {

    public String url;
    public HttpURLConnection connection;
    public int retryCount;
    /**
     * Connect timeout in milliseconds; the constructor sets 60000, that is 60 seconds, and
     * openConnection applies it to each new connection.
     */
    public int connectTimeout;
    /**
     * HandlerEntry items applied as request properties in list order; null means no extra headers.
     */
    public List headers;
    public Collection extraHeaders = null;

    public HttpStreamProxy(RemotingUtils utils, String url) {
        this(utils, url, null);
    }

    public HttpStreamProxy(RemotingUtils utils, String url, List headers) {
        super();
        this.headers = headers;
        this.url = url;
        this.connectTimeout = 60000;
        this.retryCount = 0;
    }

    /**
     * Does nothing here; it runs after each fresh connection and before that connection's body
     * stream is requested.
     */
    public void prepareRequest() {
    }

    /**
     * Tries up to 10 times to get a body stream, and each failed attempt disconnects its own
     * connection. A failure inside openConnection is not retried and propagates at once. After 10
     * failures the last IOException becomes the cause of code 4.
     */
    public OutputStream openOutputStream() throws ProxyException {
        int maxAttempts = 10;
        IOException lastError = null;
        int attempt = 0;
        // each attempt opens a fresh connection before asking for its stream
        while(attempt++ < maxAttempts) {
            this.openConnection();
            this.prepareRequest();

            OutputStream outStream;
            try {
                outStream = this.connection.getOutputStream();
            }
            catch(IOException e) {
                lastError = e;
                if(AppFlags.debugEnabled) {
                    Log.error("HTTPStreamProxyAlt", "error opening request stream", e);
                }

                if(this.connection != null) {
                    this.connection.disconnect();
                }

                continue;
            }

            return outStream;
        }

        throw new ProxyException(4, "Error opening output stream.", lastError);
    }

    public InputStream openInputStream() throws ProxyException {
        try {
            // Asking for the response code makes the connection finish the request and read the
            // status line, so the request body must already be closed.
            int responseCode = this.connection.getResponseCode();
            // Only 200 passes; for example a 500 reply becomes code 6 with the message "500 -
            // Internal Server Error". That exception is not an IOException, so the catch below
            // does not rewrap it.
            if(responseCode != HttpURLConnection.HTTP_OK) {
                ProxyException error = new ProxyException(6, responseCode + " - " + this.connection.getResponseMessage());
                this.connection.disconnect();
                throw error;
            }

        }
        catch(IOException e) {
            // Transport failures while reading the status drop the connection and become code 5
            // with the original message.
            this.connection.disconnect();
            throw new ProxyException(5, e.getMessage(), e);
        }

        try {
            // From here the returned stream owns the connection and disconnects it on close.
            return new HttpResponseStream(this.connection, this.connection.getInputStream());
        }
        catch(Throwable e) {
            this.connection.disconnect();
            throw new ProxyException(5, "Error obtaining result stream.", e);
        }
    }

    public void openConnection() throws ProxyException {
        try {
            // This is a JVM-wide system property, so it turns off keep-alive for every
            // HttpURLConnection in the process, not just this one.
            System.setProperty("http.keepAlive", "false");
            this.connection = (HttpURLConnection)new URL(this.url).openConnection();
            this.connection.setRequestProperty("Content-Type", "application/json");
            this.connection.setRequestProperty("Connection", "Close");
            this.connection.setRequestMethod("POST");
            this.connection.setDoOutput(true);
            // Chunk length 0 selects the default chunk size, so the body streams out without a
            // known length instead of being buffered whole.
            this.connection.setChunkedStreamingMode(0);
            this.connection.setUseCaches(false);
            this.connection.setConnectTimeout(this.connectTimeout);
            // A read timeout of 0 waits for the response without limit.
            this.connection.setReadTimeout(0);
            if(this.headers == null) {
                return;
            }

            // setRequestProperty replaces earlier values, so an entry can override Content-Type or
            // Connection set above, and a later duplicate key wins.
            Iterator iterator = this.headers.iterator();
            while(iterator.hasNext()) {
                Object entry = iterator.next();
                this.connection.setRequestProperty(((HandlerEntry)entry).key, ((HandlerEntry)entry).value);
            }

            return;
        }
        catch(Throwable e) {
            if(AppFlags.debugEnabled) {
                Log.error("HTTPStreamProxyAlt", "error opening connection", e);
            }

            throw new ProxyException(7, "Unable to execute request-response exchange.", e);
        }
    }
}
