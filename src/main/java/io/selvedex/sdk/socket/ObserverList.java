/*
 * Process-wide list of string observers. notifyObservers calls each observer in insertion order on
 * the calling thread. Changing the ArrayList during a notification breaks the iteration.
 */
package io.selvedex.sdk.socket;

import io.selvedex.sdk.component.IObserver;

import java.util.ArrayList;
import java.util.List;

public class ObserverList {
    public static class SingletonHolder {
        public static final ObserverList instance = new ObserverList();
    }

    public List<IObserver<String>> observers;

    public ObserverList() {
        observers = new ArrayList<>();
    }

    public void notifyObservers(String deeplink) {
        for (IObserver<String> observer : observers) {
            observer.update(deeplink);
        }
    }
}
