package com.evvolia.utils;

import android.content.Intent;

import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Calls from the native side for scores, achievements and the quick game. Each runs on the UI
 * thread; when the player is not signed in, the action is kept in valueKey/valueId/valueNo and
 * sign-in starts, and AfterSignin replays it.
 */
public class NativeUtils {
    /**
     * Request codes that tell the achievements screen's result from the leaderboards' when results
     * come back.
     */
    static final int RC_ACHIEVEMENT_UI = 9003;
    static final int RC_LEADERBOARD_UI = 9004;

    /**
     * configure must run before any call here, or whenSignedIn throws a NullPointerException.
     */
    private static UtilActivity sActivity;

    public static void configure(UtilActivity activity) {
        sActivity = activity;
    }

    /** Runs the action when signed in; otherwise keeps it and signs in. */
    private static void whenSignedIn(int key, String id, int no, Runnable action) {
        // The check and the save both run on the UI thread. Only one pending action is kept, so a
        // second call before sign-in finishes overwrites the first.
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sActivity.getSignedIn()) {
                    action.run();
                } else {
                    sActivity.valueKey = key;
                    sActivity.valueId = id;
                    sActivity.valueNo = no;
                    sActivity.signInGooglePlay();
                }
            }
        });
    }

    private static OnSuccessListener<Intent> show(final int requestCode) {
        return new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                // The screen opens only if fetching its intent succeeds, and failures are dropped
                // without notice.
                sActivity.startActivityForResult(intent, requestCode);
            }
        };
    }

    public static void submitScore(final String id, final int score) {
        // The score travels in valueNo so the replay can submit it.
        whenSignedIn(UtilActivity.SUBMIT_SCORE, id, score, () -> sActivity.getLeaderboardsClient().submitScore(id, score));
    }

    public static void showLeaderboard(final String id) {
        // Calls with no number pass 0, and calls with no id pass null.
        whenSignedIn(UtilActivity.SHOW_LEADERBOARD, id, 0,
                () -> sActivity.getLeaderboardsClient().getLeaderboardIntent(id).addOnSuccessListener(show(RC_LEADERBOARD_UI)));
    }

    public static void showLeaderboards() {
        whenSignedIn(UtilActivity.SHOW_LEADERBOARDS, null, 0,
                () -> sActivity.getLeaderboardsClient().getAllLeaderboardsIntent().addOnSuccessListener(show(RC_LEADERBOARD_UI)));
    }

    public static void unlockAchievement(final String id) {
        whenSignedIn(UtilActivity.UNLOCK_ACHIEVEMENT, id, 0, () -> sActivity.getAchievementsClient().unlock(id));
    }

    public static void incrementAchievement(final String id, final int steps) {
        whenSignedIn(UtilActivity.INCREMENT_ACHIEVEMENT, id, steps, () -> sActivity.getAchievementsClient().increment(id, steps));
    }

    public static void showAchievements() {
        whenSignedIn(UtilActivity.SHOW_ACHIEVEMENTS, null, 0,
                () -> sActivity.getAchievementsClient().getAchievementsIntent().addOnSuccessListener(show(RC_ACHIEVEMENT_UI)));
    }

    public static void startQuickGame() {
        whenSignedIn(UtilActivity.STARTMULTIGAME, null, 0, () -> sActivity.startQuickGame(0, null, null));
    }
}
