package hr.telleza.android.remoting.challenge;

import hr.telleza.android.remoting.RemotingClient;

/**
 * Serves as starting point for request decorator chain
 */
 
public abstract class RequestDecorator extends RemotingClient {
    
    protected RemotingClient delegate;
    
    protected RequestDecorator(RemotingClient delegate) {
        this.delegate = delegate;
    }
    
    /**
     * Closes the wrapped client
     */
    
    @Override
    public final void close() {
        delegate.close();
    }
    
}
