/*
 * Fluent builder that records user property changes as Operation objects in a FIFO queue. set
 * appends a SET operation and returns this so calls can chain, and the queue keeps the operations
 * in call order.
 */
package io.selvedex.sdk.domain.model;

import java.util.LinkedList;
import java.util.Queue;

public class UserProperty {
    public Queue<Operation> queue;

    public UserProperty() {
        queue = new LinkedList<>();
    }

    public UserProperty set(String key, Object value) {
        // Repeated set calls on the same key queue separate operations, with no merging or
        // deduplication here.
        queue.offer(new Operation(OperationType.SET, key, value));
        return this;
    }

    public enum OperationType{
        SET,
        UNSET,
    }

    public static class Operation {
        public OperationType type;
        public String key;
        public Object value;

        public Operation(OperationType type, String key, Object value) {
            this.type = type;
            this.key = key;
            this.value = value;
        }
    }
}
