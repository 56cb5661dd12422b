package io.selvedex.sdk.functional;

import io.selvedex.sdk.domain.function.ThrowingFunction;

/**
 * A function that throws nothing checked.
 */
public interface Mapper<T, R> extends ThrowingFunction<T, R, RuntimeException> {
    /**
     * Narrowed to RuntimeException, so callers need no try block or throws clause.
     */
    @Override
    R apply(T value);
}
