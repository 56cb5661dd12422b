/*
 * Relays a send result to each registered observer, in registration order, on the calling thread;
 * the one shared instance is reached through a nested holder class.
 */
package io.selvedex.sdk.socket;

import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;

import java.util.ArrayList;
import java.util.List;

public class ResultNotifier {
    public static class ResultNotifierHolder {
        public static final ResultNotifier INSTANCE = new ResultNotifier();

    }

    public List<IObserver<Result<Empty>>> observers = new ArrayList<>();

    public void notifyObservers(Result<Empty> booleanResult) {
        for (IObserver<Result<Empty>> observer : observers) {
            observer.update(booleanResult);
        }

    }
}
