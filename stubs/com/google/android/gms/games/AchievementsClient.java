/* Stand-in for the games services (not served): clients of the in-process GamesServer. */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AchievementsClient {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    private final Player player;

    AchievementsClient(Player player) {
        this.player = player;
    }

    public void unlock(String achievementId) {
        GamesServer.unlock(player, achievementId);
    }

    /**
     * Unlike the service, full steps never unlock here.
     */
    public void increment(String achievementId, int steps) {
        GamesServer.increment(player, achievementId, steps);
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS));
    }
}
