/*
 * Packs an action's id, type, argument and closed flag into a map and hands it to every registered
 * observer on the Android main thread, using one shared instance held in a nested holder class.
 */
package io.selvedex.sdk.socket;

import android.os.Handler;
import android.os.Looper;

import io.selvedex.sdk.component.IObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActionHandler {
    public static class ActionNotifierHolder {
        public static final ActionHandler INSTANCE = new ActionHandler();

    }

    public List<IObserver<HashMap<String, Object>>> observers = new ArrayList<>();

    public Handler handler = new Handler(Looper.getMainLooper());

    private void notifyObservers(HashMap<String, Object> infos) {
        for (IObserver<HashMap<String, Object>> observer : observers) {
            observer.update(infos);
        }

    }

    public void dispatchAction(String actionId, String actionType, String actionArg, boolean isClosed) {

        HashMap<String, Object> info = new HashMap<>();
        info.put("actionId", actionId);
        info.put("actionType", actionType);
        info.put("actionArg", actionArg);
        info.put("isClosed", isClosed);

        // Posting to the main looper means observers run on the main thread after dispatchAction
        // returns, whatever thread called it.
        handler.post(() -> notifyObservers(info));
    }
}
