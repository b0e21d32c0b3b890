// Part of the stand-in for the bank's server: the JSON side (JSON-RPC 2.0 services and the 2.1 endpoint).
package stub;

import app.remoting.util.RemotingUtils;

import com.sun.net.httpserver.HttpExchange;

import hr.telleza.android.crypto.CryptoUtils;
import hr.telleza.android.der.DerCodec;
import hr.telleza.android.utils.ByteArray;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;
import net.minidev.json.parser.JSONParser;

/**
 * "/json": the JSON-RPC 2.1 endpoint. "setup" takes the session key RSA-encrypted with the
 * server's key (header keyData, key id in keyId) and answers the session id; any other method
 * answers its method, params, headers and the footer it checked. A "mac" footer is checked with
 * the token issued to the request's downloadID, "hmac" with {@link #appSecret}, "shmac" with the
 * key of the request's sessionID; a wrong one is answered with error 99.
 * <p>
 * "/json/SERVICE/METHOD": the JSON-RPC 2.0 services of the activation, written in the member
 * order the client reads (jsonrpc, error or headers, result, id), bytes as two hex digits:
 * Download/download (the config lines naming the download id of a known activation code),
 * Session/setup (session key RSA-wrapped with the server's key), MTS/check1 (a key and a check
 * part encrypted under the key derived from the activation code), MTS/check2 (a token whose
 * secret is encrypted under the key the client sent back), MTS/activateToken (checks the
 * token's answer to the challenge check2 gave), MTS/getChallenge.
 */
public final class JsonSide {
    public static final String PATH = "/json";

    private final StandInServer server;
    private final Map<String, byte[]> sessions = new ConcurrentHashMap<>();
    /** activation code by download id */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    /** check1 state by download id: DES or AES, key, check part */
    private final Map<String, Object[]> pending = new ConcurrentHashMap<>();
    /** last challenge given by download id */
    private final Map<String, String> challenges = new ConcurrentHashMap<>();

    private JsonSide(StandInServer server) {
        this.server = server;
    }

    static void register(StandInServer server) {
        server.context(PATH, new JsonSide(server)::handle);
    }

    /** The HMAC key (hex) "hmac" footers are checked with: SHA-256 of the server key text. */
    public static String appSecret(StandInServer server) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(server.serverKey.getBytes(StandardCharsets.US_ASCII));
        return RemotingUtils.byteArrayToHexString(key);
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String reply;
        try {
            JSONObject req = (JSONObject) new JSONParser(JSONParser.MODE_PERMISSIVE).parse(new String(body, StandardCharsets.UTF_8));
            String[] path = ex.getRequestURI().getPath().split("/");
            reply = path.length == 2 ? rpc21(req, body) : rpc20(path[2] + "/" + path[3], req);
        } catch (Exception e) {
            reply = "{\"jsonrpc\": \"2.0\", \"error\": {\"code\": 2001, \"message\": " + JSONValue.toJSONString("stand-in: " + e) + "}, \"id\": null}";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream stream = ex.getResponseBody()) {
            stream.write(out);
        }
    }

    private String rpc21(JSONObject req, byte[] body) throws Exception {
        JSONObject headers = object(req.get("headers"));
        JSONObject footers = object(req.get("footers"));
        String method = req.getAsString("method");
        JSONObject reply = new JSONObject();
        reply.put("jsonrpc", "2.1");
        reply.put("id", req.get("id"));
        // the footers are computed over what follows {"jsonrpc": "2.1", up to ,"footers"
        String text = new String(body, StandardCharsets.ISO_8859_1);
        byte[] signed = text.indexOf(",\"footers\"") < 0 ? null
                : Arrays.copyOfRange(body, text.indexOf(',') + 1, text.lastIndexOf(",\"footers\""));
        String checked = null;
        for (String footer : new String[] {"mac", "hmac", "shmac"}) {
            if (!footers.containsKey(footer))
                continue;
            String value = footers.getAsString(footer), expected = null;
            if (footer.equals("mac")) {
                StandInServer.Issued token = server.tokens.get(String.valueOf(headers.get("downloadID")));
                String maclen = headers.getAsString("maclen");
                if (token != null && maclen != null)
                    expected = TokenIssuer.mac(token.secret, RemotingUtils.calculateMacInput(
                            MessageDigest.getInstance("SHA1").digest(signed), Integer.parseInt(maclen)));
            } else {
                byte[] key = footer.equals("hmac") ? RemotingUtils.hexStringToByteArray(appSecret(server))
                        : sessions.get(String.valueOf(headers.get("sessionID")));
                if (key != null && value != null) {
                    Mac mac = Mac.getInstance("HmacSHA256");
                    mac.init(new SecretKeySpec(key, "HmacSHA256"));
                    expected = Base64.getEncoder().encodeToString(mac.doFinal(signed));
                    value = Base64.getEncoder().encodeToString(Base64.getMimeDecoder().decode(value));
                }
            }
            if (expected == null || !expected.equals(value)) {
                reply.put("error", error(99, footer + " footer does not check"));
                return reply.toJSONString();
            }
            checked = footer;
        }
        if ("setup".equals(method)) {
            if (!server.serverKeyId.equals(headers.get("keyId"))) {
                reply.put("error", error(2000, "unknown RSA key id " + headers.get("keyId")));
                return reply.toJSONString();
            }
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, server.rsa.getPrivate());
            String sessionId = StandInServer.digits(12);
            sessions.put(sessionId, rsa.doFinal(Base64.getMimeDecoder().decode(headers.getAsString("keyData"))));
            reply.put("result", sessionId);
            return reply.toJSONString();
        }
        JSONObject result = new JSONObject();
        result.put("method", method);
        result.put("params", req.get("params"));
        result.put("headers", headers);
        result.put("footer", checked);
        reply.put("result", result);
        return reply.toJSONString();
    }

    private String rpc20(String method, JSONObject req) throws Exception {
        JSONObject headers = object(req.get("headers"));
        JSONObject params = object(req.get("params"));
        Object id = req.get("id");
        String downloadId = headers.getAsString("downloadID");
        if (method.equals("Download/download")) {
            // "/SMAP/AP/" + 32 digits + the code's first 8 digits + "/" + application version
            String[] parts = params.getAsString("id").split("/");
            String keyId = parts[3].substring(32);
            String code = server.codes.stream().filter(c -> c.startsWith(keyId)).findFirst().orElse(null);
            if (code == null)
                return error20(1008, "invalid activation code", id);
            downloadId = StandInServer.digits(12);
            codes.put(downloadId, code);
            String config = "Custom.TokenAppId=" + downloadId + "\nCustom.AppVersion=" + parts[4] + "\n";
            return reply20(null, "{\"contentType\": \"text/plain\", \"data\": "
                    + bytes(config.getBytes(StandardCharsets.UTF_8)) + "}", id);
        }
        if (method.equals("Session/setup")) {
            if (!server.serverKeyId.equals(params.get("userKey")))
                return error20(2000, "unknown RSA key id " + params.get("userKey"), id);
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, server.rsa.getPrivate());
            Object[] init = DerCodec.decode(rsa.doFinal(bytes(params.get("initData"))), true);
            if (!codes.containsKey(String.valueOf(init[0])) && !server.tokens.containsKey(String.valueOf(init[0])))
                return error20(1008, "unknown download id " + init[0], id);
            String sessionId = StandInServer.digits(12);
            sessions.put(sessionId, ((ByteArray) init[1]).getBytes());
            return reply20(null, "{\"sessionID\": " + JSONValue.toJSONString(sessionId) + "}", id);
        }
        if (method.equals("MTS/check1")) {
            String code = codes.get(String.valueOf(downloadId));
            if (code == null || !server.codes.contains(code))
                return error20(1008, "invalid activation code", id);
            if (!sessions.containsKey(String.valueOf(headers.get("sessionID"))))
                return error20(1008, "no session", id);
            boolean aes = "1.0.3".equals(headers.get("spv"));
            byte[] keyAndPart = new byte[32];
            StandInServer.RANDOM.nextBytes(keyAndPart);
            pending.put(downloadId, new Object[] {aes, Arrays.copyOf(keyAndPart, 16), Arrays.copyOfRange(keyAndPart, 16, 32)});
            String seed = code.substring(8);
            byte[] nonce = aes ? CryptoUtils.aesEncrypt(CryptoUtils.sha1Truncated(seed), keyAndPart)
                    : CryptoUtils.desEncrypt(CryptoUtils.sha1Key(seed), keyAndPart);
            return reply20(null, bytes(nonce), id);
        }
        if (method.equals("MTS/check2")) {
            Object[] p = pending.remove(String.valueOf(downloadId));
            if (p == null)
                return error20(1008, "no check1", id);
            byte[] data = bytes(params.get("clientData"));
            byte[] dec = (Boolean) p[0] ? CryptoUtils.aesDecrypt((byte[]) p[1], data) : CryptoUtils.desDecrypt((byte[]) p[1], data);
            if (!Arrays.equals(Arrays.copyOfRange(dec, 16, 32), (byte[]) p[2]))
                return error20(1008, "check2 does not answer check1", id);
            String serial = StandInServer.digits(8);
            byte[] secret = new byte[20];
            StandInServer.RANDOM.nextBytes(secret);
            Object[] token = TokenIssuer.issue(TokenIssuer.OATH_DFE7, serial, secret, Arrays.copyOf(dec, 16));
            server.tokens.put(downloadId, new StandInServer.Issued(TokenIssuer.OATH_DFE7, serial, secret));
            StringBuilder items = new StringBuilder("[");
            for (Object item : token) {
                String type = item instanceof Boolean ? "b" : item instanceof Integer ? "i" : item instanceof Long ? "l"
                        : item instanceof byte[] ? "ba" : "s";
                String text = item instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) item) : String.valueOf(item);
                items.append(items.length() > 1 ? ", " : "").append("{\"type\": \"").append(type).append("\", \"data\": ")
                        .append(bytes(text.getBytes(StandardCharsets.UTF_8))).append("}");
            }
            return reply20(challenge(downloadId), items.append("]").toString(), id);
        }
        StandInServer.Issued token = downloadId == null ? null : server.tokens.get(downloadId);
        if (token == null)
            return error20(30, "no token issued", id);
        if (method.equals("MTS/activateToken")) {
            String challenge = challenges.remove(downloadId);
            if (challenge == null || !TokenIssuer.mac(token.secret, challenge).equals(headers.get("response")))
                return error20(1008, "wrong response to the challenge", id);
            token.activated = true;
            server.codes.remove(codes.remove(downloadId));
            return reply20(null, "null", id);
        }
        if (method.equals("MTS/getChallenge") && token.activated)
            return reply20(challenge(downloadId), "null", id);
        return error20(30, "token not activated or unknown method " + method, id);
    }

    /** A new challenge for the download id, as a headers object. */
    private String challenge(String downloadId) {
        String challenge = StandInServer.digits(8);
        challenges.put(downloadId, challenge);
        return "{\"challenge\": \"" + challenge + "\"}";
    }

    private static String reply20(String headers, String result, Object id) {
        return "{\"jsonrpc\": \"2.0\", " + (headers == null ? "" : "\"headers\": " + headers + ", ")
                + "\"result\": " + result + ", \"id\": " + JSONValue.toJSONString(id) + "}";
    }

    private static String error20(int code, String message, Object id) {
        return "{\"jsonrpc\": \"2.0\", \"error\": " + error(code, message).toJSONString() + ", \"id\": "
                + JSONValue.toJSONString(id) + "}";
    }

    private static JSONObject error(int code, String message) {
        JSONObject error = new JSONObject();
        error.put("code", code);
        error.put("message", message);
        return error;
    }

    private static JSONObject object(Object value) {
        return value instanceof JSONObject ? (JSONObject) value : new JSONObject();
    }

    /** Bytes as the client writes and reads them: an array of two-digit hex strings. */
    private static String bytes(byte[] data) {
        JSONArray array = new JSONArray();
        for (byte b : data)
            array.add(String.format("%02x", b & 0xff));
        return array.toJSONString();
    }

    private static byte[] bytes(Object hexList) {
        List<?> list = (List<?>) hexList;
        byte[] data = new byte[list.size()];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) Integer.parseInt(String.valueOf(list.get(i)), 16);
        return data;
    }
}
