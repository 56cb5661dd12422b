/*
 * Base for event handlers. Each log overload turns an Integer or Boolean into its string form,
 * wraps it in a DataEntry tagged with the concrete subclass's class name, and passes it to the
 * shared DataRegistry. Subclasses supply handle and flush.
 */
package io.selvedex.sdk.collector;

import io.selvedex.sdk.dataregistry.DataRegistry;
import io.selvedex.sdk.store.DataEntry;
import io.selvedex.sdk.store.DataKey;

public abstract class EventBase {

    public DataRegistry sink;

    public EventBase(DataRegistry sink) {
        this.sink = sink;
    }

    public void log(DataKey margin, Integer data, int priority, boolean isPersistent){
        // A null data value throws NullPointerException at toString, so nothing reaches the sink.
        sink.putEntry(new DataEntry(margin, data.toString(), priority, this.getClass().getName(), isPersistent));
    }

    public void log(DataKey margin, Boolean data, int priority, boolean isPersistent){
        sink.putEntry(new DataEntry(margin, data.toString(), priority, this.getClass().getName(), isPersistent));
    }


    public abstract void handle(Payload payload);
    public abstract void flush();
}
