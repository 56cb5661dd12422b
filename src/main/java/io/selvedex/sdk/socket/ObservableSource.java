/*
 * Static helpers that run a ThrowingSupplier and turn any thrown Exception into a fallback.
 * runOrDefault returns the result of defaultValue, and toResult returns the shared empty
 * OptionalValue. Errors are not caught and still propagate.
 */
package io.selvedex.sdk.socket;

import io.selvedex.sdk.domain.function.ThrowingSupplier;
import io.selvedex.sdk.functional.Supplier;

public class ObservableSource<T, E extends Exception> {
    public static <T, E extends Exception> T runOrDefault(ThrowingSupplier<T, E> getter, Supplier<T> defaultValue) {
        T t;
        try {
            t = getter.get();
        } catch (Exception e) {
            t = defaultValue.get();
        }
        return t;
    }

    @SuppressWarnings("unchecked")
    public static <T, E extends Exception> OptionalValue<T> toResult(ThrowingSupplier<T, E> getter) {
        OptionalValue<T> result;
        try {
            result = new OptionalValue<>(getter.get());
        } catch (Exception e) {
            result = (OptionalValue<T>) OptionalValue.EMPTY;
        }
        return result;
    }
}
