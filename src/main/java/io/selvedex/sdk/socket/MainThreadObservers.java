/*
 * Shared holder of deeplink observers and a Handler bound to the main looper, which
 * DeeplinkNotifier reads. SingletonHolder creates the single instance on first access. The
 * observer list is an unsynchronized ArrayList.
 */
package io.selvedex.sdk.socket;

import android.os.Handler;
import android.os.Looper;

import io.selvedex.sdk.component.IObserver;

import java.util.ArrayList;
import java.util.List;

public class MainThreadObservers {
    public static class SingletonHolder {
        public static final MainThreadObservers instance = new MainThreadObservers();
    }

    public List<IObserver<String>> observers;
    public Handler mainHandler;

    public MainThreadObservers() {
        observers = new ArrayList<>();
        mainHandler = new Handler(Looper.getMainLooper());
    }
}
