/*
 * Creates the HttpStreamProxy that carries requests to a url with a given header list.
 */
package hr.a.a.a.a.a.streamproxy;

import app.remoting.util.RemotingUtils;

import java.util.List;

public interface StreamingProxyFactory {
    HttpStreamProxy createStreamingProxy(RemotingUtils utils, String url, List headers, String name);
}
