// Part of the stand-in for the bank's server: the DER ("OpenRemote") side and the config files.
package stub;

import app.remoting.util.RemotingUtils;

import com.sun.net.httpserver.HttpExchange;

import hr.telleza.android.AppFlags;
import hr.telleza.android.crypto.CryptoUtils;
import hr.telleza.android.der.DerCodec;
import hr.telleza.android.utils.ByteArray;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;

/**
 * "/PS": Base64 over POST of a DER request, plain (protocol "005") or in the secure envelope
 * (session set up with the server's RSA key, bodies under the session key: AES for "1.0.3",
 * else 3DES). Methods: check1/check1a (a key and a check part encrypted under the key derived
 * from the activation code), check2 (issues a token whose secret is encrypted under the key the
 * client sent), activateToken, getChallenge, and any other method, which answers status 0 and
 * echoes what it got; a "mac_" method's MAC is checked first with the issued token.
 * "/d/ID/NAME.cfg": the config of the activation code whose first 8 digits end ID (404 when
 * none), plain for GET, encrypted as the client asked for POST.
 */
final class DerSide {
    private final StandInServer server;
    private final Map<String, byte[]> sessions = new ConcurrentHashMap<>();
    /** activation code by platform info, from the config download */
    private final Map<String, String> codeByPlatform = new ConcurrentHashMap<>();
    /** check1 state by download id: code, type, key, check part */
    private final Map<String, Object[]> pending = new ConcurrentHashMap<>();
    private final AtomicInteger requests = new AtomicInteger();

    private DerSide(StandInServer server) {
        this.server = server;
    }

    static void register(StandInServer server) {
        DerSide side = new DerSide(server);
        server.context("/PS", side::remoting);
        server.context("/d/", side::config);
    }

    private void remoting(HttpExchange ex) throws IOException {
        try {
            Object[] req = DerCodec.decode(Base64.getMimeDecoder().decode(ex.getRequestBody().readAllBytes()), true);
            Object[] resp = "005".equals(req[0]) ? reply(req) : secure(req);
            send(ex, 200, Base64.getEncoder().encode(DerCodec.encode(resp, true)));
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object[] secure(Object[] req) throws Exception {
        String version = (String) req[0];
        int mode = (Integer) req[1];
        Object[] header = (Object[]) req[2];
        byte[] body = req[3] == null ? null : ((ByteArray) req[3]).getBytes();
        if (mode == 1)
            return new Object[] {version, new Object[] {0, null}, new ByteArray(DerCodec.encode(reply(DerCodec.decode(body, true)), true))};
        if (mode == 2) {
            if (!server.serverKeyId.equals(header[3]))
                return new Object[] {version, new Object[] {2000, null, "unknown RSA key id " + header[3]}, null};
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, server.rsa.getPrivate());
            Object[] init = DerCodec.decode(rsa.doFinal(((ByteArray) header[1]).getBytes()), true);
            String sessionId = StandInServer.digits(12);
            sessions.put(sessionId, ((ByteArray) init[1]).getBytes());
            return new Object[] {version, new Object[] {0, sessionId}, null};
        }
        byte[] key = sessions.get(header[0]);
        if (key == null)
            return new Object[] {version, new Object[] {2000, null, "unknown session"}, null};
        boolean aes = "1.0.3".equals(version);
        byte[] plain = aes ? CryptoUtils.aesDecrypt(key, body, true) : CryptoUtils.desDecrypt(key, body);
        byte[] out = DerCodec.encode(reply(DerCodec.decode(plain, true)), true);
        out = aes ? CryptoUtils.aesEncrypt(key, out, true) : CryptoUtils.desEncrypt(key, Arrays.copyOf(out, (out.length + 7) / 8 * 8));
        return new Object[] {version, new Object[] {0, header[0]}, new ByteArray(out)};
    }

    /** The OpenResponse for an OpenRequest tree [version, header, inputs]. */
    private Object[] reply(Object[] req) {
        Object[] h = (Object[]) req[1];
        Object[] inputs = (Object[]) req[2];
        String downloadId = (String) h[1], method = (String) h[3], vars = (String) h[10];
        Object[] sig = (Object[]) h[6];
        String challenge = null;
        Object[] outputs = null;
        try {
            StandInServer.Issued token = downloadId == null ? null : server.tokens.get(downloadId);
            if (method.equals("check1") || method.equals("check1a")) {
                String code = codeByPlatform.get(variable(vars, "platform"));
                if (code == null || !server.codes.contains(code))
                    return response(1008, "invalid activation code", null, null, h);
                int type = method.equals("check1a") ? Integer.parseInt((String) inputs[0]) : TokenIssuer.OATH_DFE7;
                byte[] keyAndPart = random(32);
                pending.put(downloadId, new Object[] {code, type, Arrays.copyOf(keyAndPart, 16), Arrays.copyOfRange(keyAndPart, 16, 32)});
                String seed = code.substring(8);
                byte[] enc = aes(type) ? CryptoUtils.aesEncrypt(CryptoUtils.sha1Truncated(seed), keyAndPart)
                        : CryptoUtils.desEncrypt(CryptoUtils.sha1Key(seed), keyAndPart);
                outputs = new Object[] {new ByteArray(enc)};
            } else if (method.equals("check2")) {
                Object[] p = pending.get(downloadId);
                if (p == null)
                    return response(1008, "no check1", null, null, h);
                byte[] data = Base64.getMimeDecoder().decode((String) inputs[0]);
                int type = (Integer) p[1];
                byte[] dec = aes(type) ? CryptoUtils.aesDecrypt((byte[]) p[2], data) : CryptoUtils.desDecrypt((byte[]) p[2], data);
                if (!Arrays.equals(Arrays.copyOfRange(dec, 16, 32), (byte[]) p[3]))
                    return response(1008, "check2 does not answer check1", null, null, h);
                String serial = StandInServer.digits(8);
                byte[] secret = random(20);
                outputs = TokenIssuer.issue(type, serial, secret, Arrays.copyOf(dec, 16));
                server.tokens.put(downloadId, new StandInServer.Issued(type, serial, secret));
            } else if (method.equals("activateToken")) {
                Object[] p = pending.remove(downloadId);
                if (token == null || p == null)
                    return response(30, "no token issued", null, null, h);
                token.activated = true;
                server.codes.remove(p[0]);
            } else if (token == null || !token.activated) {
                if (method.equals("getChallenge") || method.toLowerCase().startsWith("mac_"))
                    return response(30, "token not activated", null, null, h);
            } else if (method.equals("getChallenge")) {
                challenge = StandInServer.digits(8);
            }
            if (method.toLowerCase().startsWith("mac_")) {
                String data = sig == null ? null : RemotingUtils.calculateMacInput((Integer) sig[1], (String) sig[0], inputs);
                if (data == null || !TokenIssuer.mac(token.secret, data).equals(sig[2]))
                    return response(99, "MAC error", null, null, h);
            }
            if (outputs == null)
                outputs = new Object[] {method, h[2], h[0], h[7], vars, inputs};
        } catch (Exception e) {
            return response(2001, "stand-in: " + e, null, null, h);
        }
        return response(0, null, challenge, outputs, h);
    }

    private Object[] response(int status, String message, String challenge, Object[] outputs, Object[] requestHeader) {
        Object[] time = null;
        if (Boolean.TRUE.equals(requestHeader[8])) {
            long now = System.currentTimeMillis();
            SimpleDateFormat date = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            TimeZone zone = TimeZone.getDefault();
            time = new Object[] {date.format(new Date(now)), now, (long) zone.getRawOffset(), (long) zone.getOffset(now)};
        }
        Object[] header = {"R" + requests.incrementAndGet(), status, message, 0, challenge, null, null, time, null, null};
        return new Object[] {"005", header, outputs};
    }

    private void config(HttpExchange ex) throws IOException {
        try {
            String[] path = ex.getRequestURI().getPath().split("/");
            String id = path[2], name = path[3].replaceFirst("\\.cfg$", "");
            String keyId = id.substring(id.length() - 8);
            String code = server.codes.stream().filter(c -> c.startsWith(keyId)).findFirst().orElse(null);
            if (code == null) {
                send(ex, 404, "unknown activation code".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String query = ex.getRequestURI().getRawQuery();
            String p = query == null ? "" : URLDecoder.decode(variable(query.replace('&', '\n'), "p"), StandardCharsets.UTF_8);
            codeByPlatform.put(new String(Base64.getMimeDecoder().decode(p), StandardCharsets.UTF_8), code);
            String props = "Custom.KeyId=" + keyId + "\nCustom.Config=" + name + "\n";
            byte[] body = ex.getRequestBody().readAllBytes();
            if (body.length == 0) {
                send(ex, 200, props.getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] request = Base64.getMimeDecoder().decode(body);
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, server.rsa.getPrivate());
            byte[] keys = CryptoUtils.aesDecrypt(CryptoUtils.sha1Truncated(code.substring(8)),
                    rsa.doFinal(Arrays.copyOfRange(request, 8, request.length)), true);
            if (!Arrays.equals(Arrays.copyOfRange(keys, 16, keys.length), RemotingUtils.hexStringToByteArray(keyId))) {
                send(ex, 404, "wrong key material".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] enc = CryptoUtils.aesEncrypt(Arrays.copyOf(keys, 16), Base64.getEncoder().encode(props.getBytes(StandardCharsets.UTF_8)), true);
            send(ex, 200, ("Custom.Crypted=" + Base64.getEncoder().encodeToString(enc)).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static boolean aes(int tokenType) {
        return AppFlags.getCryptoMode(tokenType) == 1;
    }

    /** The value of name in "name=value" lines. */
    private static String variable(String lines, String name) {
        for (String line : String.valueOf(lines).split("\n"))
            if (line.startsWith(name + "="))
                return line.substring(name.length() + 1);
        return null;
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        StandInServer.RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/plain");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
