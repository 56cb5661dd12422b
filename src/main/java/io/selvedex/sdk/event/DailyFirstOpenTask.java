/*
 * Timer task for the daily first open check; each run calls generate() on the shared generator, on
 * the Timer's thread.
 */
package io.selvedex.sdk.event;

import java.util.TimerTask;

public class DailyFirstOpenTask extends TimerTask {

    public final DailyFirstOpenGenerator generator;

    public DailyFirstOpenTask(DailyFirstOpenGenerator dailyFirstOpenGenerator) {
        generator = dailyFirstOpenGenerator;
    }

    @Override
    public void run() {
        generator.generate();
    }
}
