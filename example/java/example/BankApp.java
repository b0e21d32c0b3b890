package example;

import hr.telleza.excutor.JSONRemoter;
import hr.telleza.excutor.Remoter;
import hr.telleza.excutor.RemoterJSONResponse;
import hr.telleza.excutor.RemoterResponse;
import hr.telleza.excutor.TokenAuthProtocolHandlerRPC21;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * What a bank app does with the library, against the stand-in server (stubs/): it reads the
 * server's URLs, RSA key and activation codes from the file the server writes, activates a token
 * through Remoter, unlocks it and makes a signed and a public call, then does the same through
 * JSONRemoter with a MAC call.
 */
public final class BankApp {

	public static void main(String[] args) throws Exception {
		Properties server = new Properties();
		try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "target/stand-in-server.properties")) {
			server.load(in);
		}
		String[] codes = server.getProperty("codes").split(",");
		String serverKey = server.getProperty("serverKey");
		String serverKeyId = server.getProperty("serverKeyId");
		String device = UUID.randomUUID().toString();

		Remoter remoter = Remoter.getInstance(server.getProperty("url"), "bank-app", "secret",
				serverKey, 0, "Linux/example", device, serverKeyId, "1.0.0");
		System.out.println("DER activate: " + remoter.activate(codes[0], "1234", "my phone"));
		System.out.println("DER unlock: " + remoter.unlock("1234"));
		print("DER mac_transfer", remoter.execute("mac_transfer", new Object[] {"HR1210010051863000160", "100.00"}));
		print("DER public rates", remoter.executePublic("rates", new Object[] {"EUR"}));

		JSONRemoter json = JSONRemoter.getInstance(server.getProperty("jsonUrl"), serverKeyId,
				server.getProperty("appSecret"), "my phone", "Linux", device, 10000, "en", "1.0.0",
				serverKey, device);
		System.out.println("JSON activate: " + json.activate(codes[1], "1234", "my phone"));
		System.out.println("JSON unlock: " + json.unlockToken("1234"));
		json.setProtocolHandler(new TokenAuthProtocolHandlerRPC21(json.getExecutor(), serverKey, serverKeyId));
		RemoterJSONResponse mac = json.executeMAC("transfer", Map.of("amount", "100.00"), "{\"to\": \"HR1210010051863000160\"}");
		System.out.println("JSON MAC transfer: status " + mac.getStatus() + ", message " + mac.getMessage()
				+ ", output " + mac.getOutput());
	}

	private static void print(String call, RemoterResponse response) {
		System.out.println(call + ": status " + response.getStatus() + ", message " + response.getMessage()
				+ ", outputs " + Arrays.deepToString(response.getOutput()));
	}
}
