package io.selvedex.sdk.domain.function;

/**
 * A supplier whose get may throw the checked exception E.
 */
public interface ThrowingSupplier<T, E extends Exception> {
    T get() throws E;
}
