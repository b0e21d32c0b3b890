/*
 * Creates each proxy as a new HttpStreamProxy from the given utils, url and headers, so every call
 * yields a separate connection holder.
 */
package hr.a.a.a.a.a.streamproxy;

import app.remoting.util.RemotingUtils;

import java.util.List;

public final class StreamingProxyFactoryImpl implements StreamingProxyFactory {
    @Override
    public final HttpStreamProxy createStreamingProxy(RemotingUtils utils, String url, List headers, String name) {
        return new HttpStreamProxy(utils, url, headers);
    }
}
