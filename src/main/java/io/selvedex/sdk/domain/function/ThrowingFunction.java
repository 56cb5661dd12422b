package io.selvedex.sdk.domain.function;

/**
 * A function whose apply may throw the checked exception E, which the java.util.function types do
 * not allow.
 */
public interface ThrowingFunction<T, R, E extends Exception> {
    R apply(T value) throws E;
}
