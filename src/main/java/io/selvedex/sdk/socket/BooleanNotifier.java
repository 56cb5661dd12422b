/*
 * Holds one shared, publicly editable list of Boolean observers, reached through a nested holder's
 * instance.
 */
package io.selvedex.sdk.socket;

import io.selvedex.sdk.component.IObserver;

import java.util.ArrayList;
import java.util.List;

public class BooleanNotifier {
    public static class BooleanNotifierHolder {
        public static final BooleanNotifier INSTANCE = new BooleanNotifier();

    }

    public List<IObserver<Boolean>> observers = new ArrayList<>();
}
