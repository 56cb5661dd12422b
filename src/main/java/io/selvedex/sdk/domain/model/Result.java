package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.domain.function.Completion;

/**
 * The outcome of a call: a Success with a value or an Error with a message. The callbacks run at
 * once, on the caller's thread, and return this result so they chain.
 */
public abstract class Result<T> {
    /**
     * Success answers true and Error false. onSuccess and onFailure cast by this answer, so any
     * further subclass must be one or the other.
     */
    public abstract boolean isSucceeded();

    @SuppressWarnings("unchecked")
    public Result<T> onSuccess(Completion<T> completion) {
        if (isSucceeded()) completion.handle(((Success<T>) this).value);
        return this;
    }

    @SuppressWarnings("unchecked")
    public Result<T> onFailure(Completion<Error<T>> completion) {
        if (!isSucceeded()) completion.handle((Error<T>) this);
        return this;
    }

    public Result<T> onComplete(Runnable runnable) {
        // Runs whether the result succeeded or not, after any callbacks chained before it.
        runnable.run();
        return this;
    }
}
