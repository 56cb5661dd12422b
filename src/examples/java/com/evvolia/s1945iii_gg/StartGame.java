package com.evvolia.s1945iii_gg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.cocos2dx.lib.NativeSide;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game as a launcher would, under Robolectric with the stand-ins of stubs/, and prints
 * what its screen holds and what reached the engine's native side.
 * Run: mvn -B test -Dtest=StartGame -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
    /**
     * Prints one line per view and indents each child two spaces deeper than its parent. Text
     * views also show their text. Views marked GONE show as hidden, and other non-visible views
     * show as invisible.
     */
    private static void print(View v, String indent) {
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        String shown = v.getVisibility() == View.VISIBLE ? "" : v.getVisibility() == View.GONE ? " (hidden)" : " (invisible)";
        System.out.println(indent + v.getClass().getSimpleName() + text + shown);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }

    @Test
    public void run() throws Exception {
        // The launch intent comes from the launcher entry the app declares. It is null when no
        // activity is declared for launching, and the next line then throws.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        System.out.println("launcher: " + launch.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity game = Robolectric.buildActivity(launcher, launch).setup().get();
        // Ten rounds of draining the main looper with 50 ms pauses, about half a second in all,
        // let work posted from other threads run before the screen is read.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("screen:");
        print(game.findViewById(android.R.id.content), "  ");
        System.out.println("Firebase (log):");
        // Only log lines under this one tag are printed.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("s1945iii_gg")) System.out.println("  " + item.msg);
        System.out.println("native side received:");
        for (String call : NativeSide.calls) System.out.println("  " + call);
    }
}
