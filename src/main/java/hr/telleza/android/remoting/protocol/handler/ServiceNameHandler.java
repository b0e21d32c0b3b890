/*
 * Chooses the service that an outgoing request targets from its method name, and passes responses
 * through unchanged. The constructor maps one service name to its method names and stores a
 * fallback service name.
 */
package hr.telleza.android.remoting.protocol.handler;

import hr.telleza.android.remoting.protocol.OpenRequest;
import hr.telleza.android.remoting.protocol.OpenResponse;

import java.util.HashMap;
import java.util.Iterator;

public final class ServiceNameHandler implements Handler {
	private HashMap serviceNames = new HashMap();
	
	private String fallbackName;

	public ServiceNameHandler(String initialServiceName, String serviceName,
			String[] methodNames) {
		this.fallbackName = initialServiceName;
		this.serviceNames.put(serviceName, methodNames);
	}
	
	@Override
	public OpenRequest decorateRequest(OpenRequest request) {
        // Matching ignores case and skips null entries. A null request.methodName matches nothing,
        // so the request gets fallbackName. Example: methods {"Login"} and methodName "login" set
        // serviceName to the mapped service.
        for (Iterator iterator = serviceNames.keySet().iterator(); iterator.hasNext();) {
            String serviceName = (String) iterator.next();
            String[] methods = (String[]) serviceNames.get(serviceName);
            for (int i = 0; i < methods.length; i++) {
				String method = methods[i];
				if (method != null && method.equalsIgnoreCase(request.methodName)) {
					request.serviceName = serviceName;
					return request;
				}
			}
        }
		request.serviceName = fallbackName;
		return request;
	}

	@Override
	public OpenResponse decorateResponse(OpenResponse response) {
		return response;
	}
    
}
