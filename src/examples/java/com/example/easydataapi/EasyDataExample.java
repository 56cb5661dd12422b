package com.example.easydataapi;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example: fetch from a server on 127.0.0.1 into memory and into a file, then copy the folder.
 * Run: mvn -B test -Dtest=EasyDataExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class EasyDataExample {
	@Test
	public void run() throws Exception {
		// Port 0 lets the system pick a free port, and the URL below reads the chosen port back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// The body echoes the requested path, so the printed data shows which URL was fetched.
			byte[] body = ("you asked for " + ex.getRequestURI()).getBytes(StandardCharsets.UTF_8);
			// The length is the byte count of the UTF-8 body, not its character count.
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream os = ex.getResponseBody()) { os.write(body); }
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/news.txt";
		File dir = Files.createTempDirectory("easydata").toFile();

		EasyData memory = EasyData.createNetEasyData("news", 1, url);
		EasyDataGetManager.getInstance().getInThisThread(memory);
		System.out.println("in memory: " + memory.getStringData() + " (" + memory.getDownScale() + "%)");

		EasyData saved = EasyData.createNetAndSaveEasyData("news", 1, url, dir + "/from", "news.txt");
		EasyDataGetManager.getInstance().getInThisThread(saved);
		System.out.println("saved to " + saved.getPathAndFile() + ": " + saved.getStringData());

		// Copies the whole "from" folder to "to", and the file is read back under the same name.
		FileCopy.Instance(dir + "/from", dir + "/to").start();
		File copy = new File(dir, "to/news.txt");
		System.out.println("copied to " + copy + ": " + new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
		// stop(0) closes the server without waiting for open exchanges.
		server.stop(0);
	}
}
