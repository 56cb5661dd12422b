/*
 * Runs a repeating timer that calls update(null) on every registered observer once per upload
 * interval, starting after one full interval. The single shared instance registers itself as
 * stoppable when it is built. EventBuffer adds itself as an observer and starts the timer each
 * time it checks whether to upload.
 */
package io.selvedex.sdk.socket;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 지정된 주기마다 등록된 observer에게 이벤트 전송을 요청하는 클래스
 */

public class UploadScheduler implements Stoppable {
    public static class UploadSchedulerHolder {
        public static final UploadScheduler INSTANCE = new UploadScheduler();
    }

    public static UploadScheduler instance() {
        return UploadSchedulerHolder.INSTANCE;
    }

    public Timer timer;
    /**
     * EventBuffer uploads once at least batchSize / 10 packages are queued; 30 gives 3 packages of
     * 10 events each.
     */
    public int batchSize = 30;
    public int uploadIntervalMillis = 60 * 1000;

    public ArrayList<IObserver<Void>> observers = new ArrayList<>();

    public UploadScheduler() {
        ListenerRegistry.getInstance().addListener(this);
    }

    public void addObserver(IObserver<Void> observer) {
        observers.add(observer);
    }

    public final synchronized void startTimer() {
        // The null check lets repeated starts reuse the running timer; stop clears it, so the next
        // start builds a new Timer, since a cancelled Timer cannot be scheduled again.
        if (timer == null) {
            {
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        int intervalSeconds = uploadIntervalMillis / 1000;
                        AbxLog.d("Trying to upload events every " + intervalSeconds + " seconds.", true);
                        for (IObserver<Void> observer : observers) {
                            observer.update(null);
                        }
                    }
                }, uploadIntervalMillis, uploadIntervalMillis);
            }
        }
    }

    @Override
    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
