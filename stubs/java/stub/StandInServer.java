// Stand-in for the bank's server (the real one can't be had): plain Java, com.sun.net.httpserver
// on 127.0.0.1. It speaks the client's own protocols and computes every reply from the request.
package stub;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server, its RSA pair and what it issued (in memory). Each side of the protocol registers
 * its contexts in the constructor: {@link DerSide} serves "/PS" (OpenRemote, DER in Base64) and
 * "/d/" (the config files).
 * <p>
 * Run: {@code mvn -o -q test-compile exec:java -Dexec.mainClass=stub.StandInServer
 * -Dexec.args="PORT CODE..."}; with no code it issues two, one for each front end. It prints the
 * DER and JSON URLs, the codes, the RSA key ("modulus-exponent", hex), its key id and the
 * JSON side's HMAC key, and writes them to target/stand-in-server.properties.
 */
public final class StandInServer {
    public static final SecureRandom RANDOM = new SecureRandom();

    /** A token the server issued: type, serial and plain secret. */
    public static final class Issued {
        public final int type;
        public final String serial;
        public final byte[] secret;
        public boolean activated;

        public Issued(int type, String serial, byte[] secret) {
            this.type = type;
            this.serial = serial;
            this.secret = secret;
        }
    }

    /** Activation codes issued and not yet used (digits only). */
    public final Set<String> codes = ConcurrentHashMap.newKeySet();
    /** Tokens issued, by the id the client sends (the DER side: its download id). */
    public final Map<String, Issued> tokens = new ConcurrentHashMap<>();
    public final KeyPair rsa;
    /** "modulus-exponent" in hex, as the client takes it */
    public final String serverKey;
    public final String serverKeyId;
    private final HttpServer http;

    public StandInServer(int port, String... activationCodes) throws IOException, GeneralSecurityException {
        for (String code : activationCodes)
            codes.add(code.replaceAll("\\D", ""));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, RANDOM);
        rsa = generator.generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) rsa.getPublic();
        serverKey = pub.getModulus().toString(16) + "-" + pub.getPublicExponent().toString(16);
        serverKeyId = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1")
                .digest(pub.getModulus().toByteArray()))).substring(0, 8);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        DerSide.register(this);
        JsonSide.register(this);
    }

    /** Adds a context: how each side of the protocol registers its paths. */
    public void context(String path, HttpHandler handler) {
        http.createContext(path, handler);
    }

    public StandInServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The DER endpoint the client's proxyURL points at. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/PS";
    }

    /** A new 16-digit code: 8 digits of key id, 8 of key material. */
    public String issueCode() {
        String code = digits(16);
        codes.add(code);
        return code;
    }

    /** count random decimal digits */
    static String digits(int count) {
        StringBuilder s = new StringBuilder();
        while (s.length() < count)
            s.append(RANDOM.nextInt(10));
        return s.toString();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: StandInServer PORT [ACTIVATION_CODE...]");
            System.exit(2);
        }
        String[] given = java.util.Arrays.copyOfRange(args, 1, args.length);
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), given).start();
        if (given.length == 0) {
            // one code for each front end
            server.issueCode();
            server.issueCode();
        }
        Properties out = new Properties();
        out.setProperty("url", server.url());
        out.setProperty("jsonUrl", "http://127.0.0.1:" + server.port() + JsonSide.PATH);
        out.setProperty("appSecret", JsonSide.appSecret(server));
        out.setProperty("serverKey", server.serverKey);
        out.setProperty("serverKeyId", server.serverKeyId);
        out.setProperty("codes", String.join(",", server.codes));
        new File("target").mkdirs();
        try (OutputStream file = new FileOutputStream("target/stand-in-server.properties")) {
            out.store(file, "stand-in server");
        }
        out.list(System.out);
        System.out.println("serving on " + server.url() + " (Ctrl-C stops)");
    }
}
