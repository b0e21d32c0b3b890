package hr.telleza.android.remoting.support.client;

import hr.telleza.android.remoting.RemotingClient;
import hr.telleza.android.remoting.Status;
import hr.telleza.android.remoting.challenge.RequestDecorator;
import hr.telleza.android.remoting.protocol.OpenRequest;
import hr.telleza.android.remoting.protocol.OpenResponse;

/**
 * Fetches a new challenge before the next request once a response came back with status
 * 999, 1004, 1000, 1003, 2000, 2002 or 9.
 **/
 
public final class ChainedRemotingClient extends RequestDecorator {
    
    private boolean challengePending = false;
    
    /**
     * Creates a new instance.
     */
    
    public ChainedRemotingClient(RemotingClient delegate) {
        super(delegate);
    }
    
    /**
     * Sends the request, getting a challenge first if the previous response requires it
     */
    
    @Override
    protected final OpenResponse sendRequest(OpenRequest request) {
        
        // Getting challenge should be done only for requests that come after the failure
        
        if (challengePending) {
            OpenRequest cr = new OpenRequest();
            cr.methodName = "getChallenge";
            OpenResponse cresp = delegate.invoke(cr);
            if (!Status.isReturnOk(cresp.status)) {
                // If there is a problem getting the
                // challenge, fail
                return cresp;
            }
        }
        
        challengePending = false;
        
        OpenResponse resp = delegate.invoke(request);
        
        challengePending = resp.status == 999 || resp.status == 1004 || resp.status == 1000 || resp.status == 1003 || resp.status == 2000 || resp.status == 2002 || resp.status == 9;
        
        return resp;
    }
    
}
