/*
 * Rewrites the status message of failed responses. decorateRequest remembers the request's
 * methodName, and decorateResponse later uses it to pick extra text from the HandlerEntry array,
 * so the request call must come first. One instance shares that field across calls. Successful
 * responses pass through unchanged.
 */
package hr.telleza.android.remoting.protocol.handler;

import app.remoting.util.RemotingUtils;
import hr.telleza.android.AppContract;
import hr.telleza.android.remoting.Status;
import hr.telleza.android.remoting.protocol.OpenRequest;
import hr.telleza.android.remoting.protocol.OpenResponse;

public final class ResponseMessageHandler implements Handler {
	private HandlerEntry[] handlers = null;
	private String methodName = null;
	
	public ResponseMessageHandler(AppContract appInfo, HandlerEntry[] handlers) {
	    this.handlers = handlers;
	}

	@Override
	public OpenRequest decorateRequest(OpenRequest request) {
        
	    methodName = request.methodName;
		return request;
	}

    @Override
    public OpenResponse decorateResponse(OpenResponse response)
    {
        String message;
        int statusCode;

        statusCode = response.status;

        if (Status.isReturnOk(statusCode)) {
            return response;
        }

        message = response.statusMessage;

        // Codes 32, 5, 39, 7 and 33 keep the server message, which is replaced by a fixed
        // locked-token text only when it is empty. Every other code goes through the switch.
        if (statusCode != 32 && statusCode != 5 && statusCode != 39 && statusCode != 7 && statusCode != 33) {
            boolean known = true;
            // Codes 30, 99 and 153 keep the server message. Codes 1000 to 1006 except 1001, and
            // 2000 to 2002, replace it with fixed Croatian text. Any other code is left unchanged
            // and gets no extra text.
            switch (statusCode) {
                case 30:
                case 99:
                case 153:
                    break;
                case 1000:
                    message = "Pogreška u komunikaciji, molimo provjerite internet postavke svog uređaja ili izađite iz aplikacije i pokušajte ponovo.";
                    break;
                case 1002:
                    message = "Pogrešan certifikat, molimo instalirajte certifikat poslužitelja.";
                    break;
                case 1003:
                    message = "Pogreška u sadržaju, molimo provjerite postavke korištenja proxy poslužitelja.";
                    break;
                case 1004:
                    message = "Pogreška u protokolu na platformi, molimo prijavite ovaj problem svom izdavatelju aplikacije.";
                    break;
                case 1005:
                    message = "Pogreška u protokolu između aplikacije i servisa, molimo prijavite ovaj problem svom izdavatelju aplikacije.";
                    break;
                case 1006:
                    message = "Sinkronizacijska pogreška, molimo pokušajte ponovo.";
                    break;
                case 2000:
                    message = "Nemoguća uspostava sjednice. Molimo pokušajte ponovo ili prijavite ovaj problem svom izdavatelju aplikacije.";
                    break;
                case 2001: 
                    message = "Nepodržana verzija aplikacije ili serverska pogreška, molimo vas prijavite ovaj problem svom izdavatelju aplikacije.";
                    break;
                case 2002:
                    message = "Došlo je do pogreške u komunikaciji. Molimo pokušajte ponoviti zahtjev.";
                    break;
                default:
                    known = false;
                    break;
            }

            // Appends the value of the first entry whose key equals the stored method name.
            // Example: status 1006, methodName "pay" and an entry {"pay", "X"} give the
            // synchronisation text, a newline, then "X".
            if (known) {
                for (int i = 0; i < RemotingUtils.nullSafeLength(handlers); i++) {
                    HandlerEntry handler = handlers[i];
                    if (handler.key.equals(this.methodName)) {
                        message += "\n" + handler.value;
                        break;
                    }
                }
            }
        } else if (RemotingUtils.emptyStringToNull(message, true) == null) {
            message = "Vaš token je zaključan!";
        }
		
        // The same response object is changed in place and returned.
        response.statusMessage = message;
        return response;
    }
}
