package hr.telleza.excutor;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import stub.StandInServer;

/** Starts the stand-in server for a front end's tests; the proxies keep their files in the context's cache dir. */
abstract class StandInServerTest {
	static StandInServer server;
	static String tmp = System.getProperty("java.io.tmpdir");
	@TempDir
	static Path files;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("java.io.tmpdir", files.toString());
		server = new StandInServer(0).start();
	}

	@AfterAll
	static void stop() {
		server.stop();
		System.setProperty("java.io.tmpdir", tmp);
	}
}
