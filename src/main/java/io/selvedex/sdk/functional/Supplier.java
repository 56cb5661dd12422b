package io.selvedex.sdk.functional;

/**
 * A value made on demand; get can throw no checked exception.
 */
public interface Supplier<T> {
    T get();
}
