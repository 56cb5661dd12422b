package com.example.easydataapi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EasyDataApiTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private HttpServer server;
	private String base;
	/**
	 * Holds the /half/ handler after the first half of the body until the test counts it down. The
	 * handler waits 10 seconds at most.
	 */
	private final CountDownLatch halfSent = new CountDownLatch(1);

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// /text/<words> answers the words; /missing answers 404
		server.createContext("/text/", ex -> {
			// substring(6) drops "/text/", leaving the words. "/half/" is also 6 characters.
			byte[] body = ex.getRequestURI().getPath().substring(6).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream os = ex.getResponseBody()) { os.write(body); }
		});
		// /half/<word> sends the first half of the word, then the rest once halfSent is counted down
		server.createContext("/half/", ex -> {
			byte[] body = ex.getRequestURI().getPath().substring(6).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream os = ex.getResponseBody()) {
				// For "json" the first write is 2 of 4 bytes, which is why progress reads 50.
				os.write(body, 0, body.length / 2);
				os.flush();
				halfSent.await(10, TimeUnit.SECONDS);
				os.write(body, body.length / 2, body.length - body.length / 2);
			} catch (InterruptedException e) {
				throw new java.io.IOException(e);
			}
		});
		// A length of -1 sends the 404 with no body.
		server.createContext("/missing", ex -> { ex.sendResponseHeaders(404, -1); ex.close(); });
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() { server.stop(0); }

	@Test
	public void fetchesIntoMemoryBlocking() {
		EasyData data = EasyData.createNetEasyData("d", 1, base + "/text/hello");
		EasyDataGetManager.getInstance().getInThisThread(data);
		assertTrue(data.hasget());
		assertEquals("hello", data.getStringData());
		// After a full fetch the scale reads 100.
		assertEquals(100f, data.getDownScale(), 0.01);
	}

	@Test
	public void fetchByCallbackReportsSuccessAndFailure() throws Exception {
		CountDownLatch done = new CountDownLatch(2);
		AtomicReference<String> ok = new AtomicReference<>(), fail = new AtomicReference<>();
		EasyDataUser user = new EasyDataUser() {
			public void successcallback(EasyData d) { ok.set(d.getStringData()); done.countDown(); }
			public void failcallback(String info) { fail.set(info); done.countDown(); }
		};
		EasyData good = EasyData.createNetEasyData("good", 1, base + "/text/cb");
		good.setUser(user);
		EasyData bad = EasyData.createNetEasyData("bad", 1, base + "/missing");
		// The short timeout and wait time keep the 404 failure quick.
		bad.setTimeout(200);
		bad.setWaitTime(50);
		bad.setUser(user);
		EasyDataGetManager.getInstance().getByCallback(good);
		EasyDataGetManager.getInstance().getByCallback(bad);
		// The latch starts at 2, so this waits for both callbacks, success and failure, whatever
		// their order.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals("cb", ok.get());
		assertNotNull(fail.get());
		assertFalse(bad.hasget());
	}

	@Test
	public void taskFetchesInBackgroundAndPostsOnMainThread() throws Exception {
		AtomicReference<String> posted = new AtomicReference<>();
		AtomicReference<Thread> on = new AtomicReference<>();
		new EasyDataTask() {
			@Override public void onPostExecute(EasyData d) { posted.set(d.getStringData()); on.set(Thread.currentThread()); }
		}.start(EasyData.createNetEasyData("t", 1, base + "/text/task"));
		// onPostExecute is posted to the main looper, which only runs when idled here. The loop
		// gives up after 10 seconds.
		long end = System.currentTimeMillis() + 10000;
		while (posted.get() == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("task", posted.get());
		// The result is delivered on the main looper's thread.
		assertSame(Looper.getMainLooper().getThread(), on.get());
	}

	@Test
	public void cancelledFetchKeepsNoData() {
		EasyData data = EasyData.createNetEasyData("c", 1, base + "/text/cancel");
		// Cancelled before the fetch, the data keeps nothing.
		data.cancel();
		EasyDataGetManager.getInstance().getInThisThread(data);
		assertFalse(data.hasget());
		assertNull(data.getStringData());
	}

	@Test
	public void fetchesAndSavesToFile() throws Exception {
		// The folder does not exist yet, so saving must create both levels.
		String dir = tmp.getRoot() + "/net/sub";
		EasyData data = EasyData.createNetAndSaveEasyData("s", 1, base + "/text/saved", dir, "f.txt");
		EasyDataGetManager.getInstance().getInThisThread(data);
		assertEquals("saved", new String(Files.readAllBytes(new File(dir, "f.txt").toPath()), StandardCharsets.UTF_8));
		assertEquals("saved", data.getStringData());
		// get() opens the saved file.
		try (FileInputStream in = data.get()) { assertEquals('s', in.read()); }
	}

	@Test
	public void readsLocalFileAndFailsOnMissingOne() throws Exception {
		Files.write(new File(tmp.getRoot(), "l.txt").toPath(), "local".getBytes(StandardCharsets.UTF_8));
		EasyData data = EasyData.createLocalEasyData("l", 1, tmp.getRoot().getPath(), "l.txt");
		EasyDataGetManager.getInstance().getInThisThread(data);
		assertEquals("local", data.getStringData());
		EasyData missing = EasyData.createLocalEasyData("m", 1, tmp.getRoot().getPath(), "none.txt");
		EasyDataGetManager.getInstance().getInThisThread(missing);
		assertFalse(missing.hasget());
	}

	@Test
	public void jsonRequestCreatesPollsAndCancels() throws Exception {
		EasyDataGetManager m = EasyDataGetManager.getInstance();
		JSONObject create = new JSONObject().put("type", "create").put("userid", 7).put("dataname", "j")
				.put("easydatatype", "net").put("url", base + "/text/json");
		assertEquals("success", new JSONObject(m.requestByJson(create.toString())).getString("type"));
		String progress = new JSONObject().put("type", "progress").put("userid", 7).put("dataname", "j").toString();
		assertEquals("json", poll(m, progress, a -> a.getString("type").equals("complete")).getString("datacontent"));
		// the completed task was handed over, so it is gone now
		assertEquals("notask", new JSONObject(m.requestByJson(progress)).getString("type"));

		// a running task that is cancelled stops where it is and never completes
		create.put("url", base + "/half/json");
		assertEquals("success", new JSONObject(m.requestByJson(create.toString())).getString("type"));
		// Waits until some progress shows, meaning the first half has arrived and the task is
		// still running.
		JSONObject answer = poll(m, progress, a -> a.getString("type").equals("wait") && a.getDouble("progress") > 0);
		assertEquals(50.0, answer.getDouble("progress"), 0.01);
		String cancel = new JSONObject().put("type", "cancel").put("userid", 7).put("dataname", "j").toString();
		assertNotNull(m.requestByJson(cancel));
		// The second half is released only after the cancel. The pause gives the task time to
		// complete if the cancel failed to stop it.
		halfSent.countDown();
		Thread.sleep(500);
		answer = new JSONObject(m.requestByJson(progress));
		assertEquals("wait", answer.getString("type"));
		assertEquals(50.0, answer.getDouble("progress"), 0.01);

		// a task whose server can't be reached ends: polling it answers that there is no task
		int port;
		// Binding and then closing a socket gives a port with nothing listening, so the fetch is
		// refused.
		try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) { port = closed.getLocalPort(); }
		create.put("dataname", "down").put("url", "http://127.0.0.1:" + port + "/text/json");
		assertEquals("success", new JSONObject(m.requestByJson(create.toString())).getString("type"));
		String down = new JSONObject().put("type", "progress").put("userid", 7).put("dataname", "down").toString();
		assertEquals("notask", poll(m, down, a -> a.getString("type").equals("notask")).getString("type"));
		JSONObject bad = new JSONObject().put("type", "create").put("userid", 7).put("dataname", "k").put("easydatatype", "net");
		// A create without a url answers fail.
		assertEquals("fail", new JSONObject(m.requestByJson(bad.toString())).getString("type"));
		// A request without a type answers null.
		assertNull(m.requestByJson(new JSONObject().put("userid", 7).toString()));
	}

	interface Until { boolean test(JSONObject answer) throws Exception; }

	/**
	 * Polls every 20 ms for at most 500 rounds, about 10 seconds. If the condition never holds,
	 * the last answer is still returned for the caller to assert on.
	 */
	private static JSONObject poll(EasyDataGetManager m, String request, Until until) throws Exception {
		JSONObject answer = new JSONObject(m.requestByJson(request));
		for (int i = 0; i < 500 && !until.test(answer); i++) {
			Thread.sleep(20);
			answer = new JSONObject(m.requestByJson(request));
		}
		return answer;
	}

	@Test
	public void linearDownloaderDeliversInOrder() throws Exception {
		Vector<EasyData> datas = new Vector<>();
		for (String w : new String[] {"one", "two", "three"}) datas.add(EasyData.createNetEasyData(w, 2, base + "/text/" + w));
		Vector<String> got = new Vector<>();
		CountDownLatch done = new CountDownLatch(3);
		new EasyLinearDownloader(datas, d -> { got.add(d.getStringData()); done.countDown(); }).start();
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// Items are delivered in list order, one callback each.
		assertEquals(java.util.Arrays.asList("one", "two", "three"), got);
		Vector<EasyData> broken = new Vector<>();
		broken.add(EasyData.createNetEasyData("x", 2, null));
		// A null url is rejected as soon as the downloader is built.
		assertThrows(EasyDataIsNotUsefulException.class, () -> new EasyLinearDownloader(broken, d -> { }));
	}
}
