/*
 * Declares the five ways to send one JSON-RPC request: plain, or with a digest,
 * session-plus-digest, SHMAC or HMAC footer. Each returns the parsed reply or throws
 * StatusException.
 */
package hr.a.a.a.jsonrpc;

import hr.telleza.android.security.AttributeStore;
import hr.telleza.android.security.StatusException;

import net.minidev.json.JSONObject;

public interface JsonRpcService extends AttributeStore {
    JSONObject call(String params) throws StatusException;
    JSONObject callWithShmac(String params) throws StatusException;
    JSONObject callWithSessionMac(String params) throws StatusException;
    JSONObject callWithMac(String params) throws StatusException;
    JSONObject callWithHmac(String params) throws StatusException;
}
