package com.example.easyview;

import android.graphics.Bitmap;

import com.example.easyenvironment.Info;

import android.view.MotionEvent;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example: a stage with a button that reacts to a tap and an element moved by JSON steps.
 * Run: mvn -B test -Dtest=EasyViewExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class EasyViewExample {
	@Test
	public void run() throws Exception {
		// The screen size goes into the shared Info before the stage is created.
		Info.info._IntValues.put("screenwidth", 480);
		Info.info._IntValues.put("screenheight", 800);
		MyView stage = new MyView(RuntimeEnvironment.getApplication());

		ElementStatus status = ElementStatus.CommonStatus();
		status._fTX = 100;
		status._fTY = 100;
		status._Bitmap = Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888);
		MyViewElement button = new MyViewElement(status, "start") {
			@Override
			public void onTouch(MyView view) {
				System.out.println("tapped " + getName());
			}
		};
		button.setTouchable(true);
		stage.addElement(button);

		AutoableElement mover = new AutoableElement(ElementStatus.CommonStatus(), "mover",
				new NextablebyJson(new JSONArray("[{\"coordinatex\":10},{\"coordinatex\":20,\"alpha\":128}]")));
		stage.addElement(mover);

		// The first point lies inside the 120×40 bitmap placed at (100,100), which spans x 100–220
		// and y 100–140. The second point lies outside it.
		for (float[] at : new float[][] {{150, 120}, {10, 10}}) {
			boolean hit = stage.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
			System.out.println("tap at " + at[0] + "," + at[1] + (hit ? " handled" : " missed"));
		}
		// Three steps are run against only two JSON entries.
		for (int step = 1; step <= 3; step++) {
			stage.next();
			System.out.println("step " + step + ": mover at x=" + mover._fX + " alpha " + mover._nTrans);
		}
	}
}
