package com.example.easyview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.example.easyenvironment.Info;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EasyViewTest {
	/** A stage that records the element names its effects report. */
	static class Stage extends MyView {
		final List<String> ended = new CopyOnWriteArrayList<>();
		Stage() { super(RuntimeEnvironment.getApplication()); }
		@Override protected void effectcallback(String name) { ended.add(name); }
	}

	/** A canvas that records what is drawn on it. */
	static class Recorder extends Canvas {
		final List<String> drawn = new ArrayList<>();
		@Override public void drawBitmap(Bitmap b, Matrix m, Paint p) { drawn.add("bitmap " + b.getWidth() + " alpha " + p.getAlpha()); }
		@Override public void drawText(String t, float x, float y, Paint p) { drawn.add(t + "@" + x + "," + y); }
	}

	private Stage stage;

	@Before
	public void setUp() {
		Info.info._IntValues.put("screenwidth", 480);
		Info.info._IntValues.put("screenheight", 800);
		stage = new Stage();
	}

	private static MyViewElement element(String name, float x, float y, int w, int h, List<String> touched) {
		ElementStatus status = ElementStatus.CommonStatus();
		status._fTX = x;
		status._fTY = y;
		status._Bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		MyViewElement e = new MyViewElement(status, name) {
			@Override public void onTouch(MyView view) { touched.add(getName()); }
		};
		e.setTouchable(true);
		return e;
	}

	private boolean tap(float x, float y) {
		return stage.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	@Test
	public void drawsElementsAndGivesTouchToFirstHit() {
		List<String> touched = new ArrayList<>();
		MyViewElement a = element("a", 10, 10, 100, 50, touched);
		MyViewElement b = element("b", 50, 30, 100, 100, touched);
		MyViewElement hidden = element("hidden", 0, 0, 20, 20, touched);
		hidden.setVisible(false);
		stage.addElement(a);
		stage.addElement(b);
		stage.addElement(hidden);
		assertEquals(480, stage.getLayoutParams().width);

		Recorder canvas = new Recorder();
		stage.draw(canvas);
		assertTrue(canvas.drawn.contains("bitmap 100 alpha 255"));
		assertEquals(0, canvas.drawn.stream().filter(s -> s.startsWith("bitmap 20")).count());

		assertTrue(tap(60, 40));   // inside a and b: a was added first
		assertTrue(tap(120, 100)); // only inside b
		assertFalse(tap(5, 5));    // only the hidden one
		a.setTouchable(false);
		assertTrue(tap(60, 40));
		assertEquals(List.of("a", "b", "b"), touched);
		Point by = new Point();
		by.x = 200;
		by.y = 200;
		b.move(by); // the touch area goes with the element
		assertFalse(tap(120, 100));
		assertTrue(tap(300, 300));
		b.setScaleX(0.5f);
		assertFalse(tap(330, 300));
		assertEquals(List.of("a", "b", "b", "b"), touched);
	}

	@Test
	public void clickAndDisappearEffectsEndWithCallback() throws Exception {
		MyViewElement e = element("btn", 0, 0, 200, 100, new ArrayList<>());
		stage.addElement(e);
		e.clickeffect1(stage);
		assertEquals(0.9f, e._fScaleX, 0f);
		assertEquals(10f, e._fX, 0f);
		assertFalse(e.istouch(50, 50));
		waitFor(() -> stage.ended.contains("btn"));
		assertEquals(1f, e._fScaleX, 0f);
		assertEquals(0f, e._fX, 0f);
		assertTrue(e.istouch(50, 50));

		MyViewElement gone = element("gone", 0, 0, 10, 10, new ArrayList<>());
		gone.setAlpha(255);
		gone.disappeareffect1(stage, 5);
		waitFor(() -> stage.ended.contains("gone"));
		assertFalse(gone._Visible);
		assertTrue(gone._nTrans < 0);
	}

	interface Condition { boolean met(); }

	private static void waitFor(Condition c) throws InterruptedException {
		for (int i = 0; i < 200 && !c.met(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(c.met());
	}

	@Test
	public void jsonStepsDriveAnElement() throws Exception {
		String icon = new File("src/main/assets/leiting/icon.png").getAbsolutePath();
		JSONArray steps = new JSONArray("[{\"coordinatex\":5,\"coordinatey\":6,\"alpha\":100,\"unknown\":1},"
				+ "{\"scalex\":2,\"scaley\":3,\"rotate\":45,\"bitmap\":\"" + icon + "\"}, 7, {}]");
		AutoableElement e = new AutoableElement(ElementStatus.CommonStatus(), "auto", new NextablebyJson(steps));
		stage.addElement(e);
		stage.next();
		assertEquals(5f, e._fX, 0f);
		assertEquals(6f, e._fY, 0f);
		assertEquals(100, e._nTrans);
		assertNull(e._Bitmap);
		stage.next();
		assertEquals(2f, e._fScaleX, 0f);
		assertEquals(3f, e._fScaleY, 0f);
		assertEquals(45f, e._fRotate, 0f);
		assertEquals(48, e._Bitmap.getWidth());
		assertSame(e._Bitmap, BitmapIniter.getSingleInstance().getFromLocal(icon));
		assertTrue(e.getNext().next()); // an entry that is no object is an empty step
		assertTrue(e.getNext().next()); // so is an empty object
		assertFalse(e.getNext().next());
		assertEquals(2f, e._fScaleX, 0f);
	}

	@Test(timeout = 20000)
	public void textIsWrappedIntoLines() {
		TextElement text = new TextElement(ElementStatus.CommonStatus(), "text");
		// every character half a text size wide: 40 px hold 4 of them at size 20
		text.setPaint(new Paint() {
			@Override public float measureText(char[] t, int index, int count) { return 10 * count; }
		});
		text.preDraw("_abcdefghij", 20, new Point(), 40);
		Recorder canvas = new Recorder();
		text.draw(canvas);
		assertEquals(List.of("abcd@0.0,20.0", "efgh@0.0,46.0", "ij@0.0,72.0"), canvas.drawn);

		text.preDraw("_ab\ncdefgh", 20, new Point(), 40);
		canvas = new Recorder();
		text.draw(canvas);
		assertEquals(List.of("ab@0.0,20.0", "cdef@0.0,46.0", "gh@0.0,72.0"), canvas.drawn);

		text.preDraw("_a\r\nb", 20, new Point(), 40); // fits, but breaks at its newline
		canvas = new Recorder();
		text.draw(canvas);
		assertEquals(List.of("a@0.0,20.0", "b@0.0,46.0"), canvas.drawn);

		text.preDraw("_ab", 20, new Point(), 10); // narrower than one character: one a line
		canvas = new Recorder();
		text.draw(canvas);
		assertEquals(List.of("a@0.0,20.0", "b@0.0,46.0"), canvas.drawn);

		text.preDraw("", 20, new Point(), 40);
		canvas = new Recorder();
		text.draw(canvas);
		assertTrue(canvas.drawn.isEmpty());
	}

	@Test
	public void popupShowsScrollingText() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View parent = activity.getWindow().getDecorView();
		new PopuTextShow().show(activity, "long text", parent, 200, 100, 10, 20);
		PopupWindow win = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(win.isShowing());
		assertEquals(200, win.getWidth());
		ScrollView scroll = (ScrollView) win.getContentView();
		assertEquals("long text", ((TextView) scroll.getChildAt(0)).getText().toString());

		new PopuTextShow().show(activity, "no parent", 200, 100, 10, 20); // takes the activity window's token
		win = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(win.isShowing());
		View root = win.getContentView().getRootView();
		assertSame(parent.getWindowToken(), ((android.view.WindowManager.LayoutParams) root.getLayoutParams()).token);
	}
}
