/*
 * Process-wide list of Stoppable components; stop() calls stop on each registered one in
 * registration order, skipping nulls, and leaves all of them registered so a later stop() reaches
 * them again.
 */
package io.selvedex.sdk.socket;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps registered components so they can all be stopped together.
 */

public class ListenerRegistry implements Stoppable {
    /**
     * Entries are never removed here, and duplicates are kept, so a component added twice is
     * stopped twice.
     */
    public List<Stoppable> listeners = new ArrayList<>();

    public static class SingletonHolder {
        public static final ListenerRegistry INSTANCE = new ListenerRegistry();
    }

    public static ListenerRegistry getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void addListener(Stoppable stoppable) {
        listeners.add(stoppable);
    }

    @Override
    public void stop() {
        for (final Stoppable stoppable : listeners) {
            if (stoppable != null) {
                stoppable.stop();
            }
        }
    }
}
