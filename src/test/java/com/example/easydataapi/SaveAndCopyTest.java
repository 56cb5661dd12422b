package com.example.easydataapi;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SaveAndCopyTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private static void write(File f, String text) throws IOException {
		// Creates the parent folders first, since Files.write does not.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void savesStringAndStreamIntoNewFolders() throws Exception {
		File text = new File(tmp.getRoot(), "a/b/text.txt");
		// Saving creates the missing folders a/b.
		new SaveToLocal(new Save("words", text.getPath())).startInThisThread();
		assertEquals("words", read(text));

		File stream = new File(tmp.getRoot(), "c/stream.bin");
		Save save = new Save(new ByteArrayInputStream(new byte[3000]), stream.getPath());
		CountDownLatch saved = new CountDownLatch(1);
		// The user gets the saved path. Only the expected path releases the latch.
		save.setUser(path -> { if (path.equals(stream.getPath())) saved.countDown(); });
		new SaveToLocal(save).startInNewThread();
		assertTrue(saved.await(5, TimeUnit.SECONDS));
		assertEquals(3000, stream.length());
		assertTrue(save.getSaved());

		Save broken = new Save(new java.io.InputStream() { // the stream breaks after its first bytes
			int left = 10;
			@Override public int read() throws IOException { if (left-- > 0) return 'x'; throw new IOException("broken"); }
		}, new File(tmp.getRoot(), "c/broken.bin").getPath());
		// When the stream fails, the user must never be called and getSaved stays false.
		broken.setUser(path -> fail("reported as saved: " + path));
		new SaveToLocal(broken).startInThisThread();
		assertFalse(broken.getSaved());
	}

	@Test
	public void copiesDirectoryTree() throws Exception {
		File from = tmp.newFolder("from");
		write(new File(from, "top.txt"), "top");
		write(new File(from, "x/one.txt"), "one");
		write(new File(from, "x/y/two.txt"), "two");
		write(new File(from, "z/three.txt"), "three");
		File to = new File(tmp.getRoot(), "to");

		// Copies the whole tree, with nested folders, into a destination that does not exist yet.
		FileCopy.Instance(from.getPath(), to.getPath()).start();

		assertEquals("top", read(new File(to, "top.txt")));
		assertEquals("one", read(new File(to, "x/one.txt")));
		assertEquals("two", read(new File(to, "x/y/two.txt")));
		assertEquals("three", read(new File(to, "z/three.txt")));
		// The source still holds its entries afterwards, so the tree is copied, not moved.
		assertArrayEquals(new String[] {"top.txt", "x", "z"}, sorted(from.list()));
		// A missing source gives null instead of a copier.
		assertNull(FileCopy.Instance(new File(tmp.getRoot(), "none").getPath(), to.getPath()));
	}

	private static String[] sorted(String[] names) {
		java.util.Arrays.sort(names);
		return names;
	}

	@Test
	public void copiesBundledAssetTree() throws Exception {
		File to = tmp.newFolder("assets");
		// The three steps run in this order: create the folders, gather the asset streams, then
		// write them all.
		FileCopy copy = FileCopy.LeitingCopy(to.getPath());
		copy.leitingcreatefile();
		copy.leitinggetallstream(RuntimeEnvironment.getApplication().getAssets());
		copy.writeAll();
		String[] files = {"static/css/item.css", "static/css/list.css", "static/images/a1.jpg", "static/images/bannr.jpg",
				"static/images/go_top.png", "static/images/item_bg.png", "static/images/like_tb.png", "static/js/item.js",
				"static/js/list.js", "static/js/listlocal.js", "static/jquery.min.js", "icon.png", "item.html", "list.html",
				"listlocal.html"};
		for (String f : files) {
			File out = new File(to, "leiting/" + f);
			assertTrue(f, out.length() > 0);
			// Sizes are compared with the bundled files under src/main/assets, a path relative to
			// the working folder the tests run in.
			assertEquals(f, new File("src/main/assets/leiting/" + f).length(), out.length());
		}
	}
}
