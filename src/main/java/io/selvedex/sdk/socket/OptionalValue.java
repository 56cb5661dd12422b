package io.selvedex.sdk.socket;

import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.domain.function.ThrowingFunction;
import io.selvedex.sdk.functional.Supplier;

import java.util.Objects;

/**
 * A container that may or may not hold a non-null value.
 *
 * @param <T> type of the held value
 */
public class OptionalValue<T> {

    /**
     * Shared instance used when no value is present.
     */
    public static final OptionalValue<?> EMPTY = new OptionalValue<>();

    /**
     * Create instance of {@link OptionalValue}.
     *
     * @param <T>   type of the value
     * @param value value to hold
     * @return {@link #EMPTY} if {@code value} is null
     */
    @SuppressWarnings("unchecked")
    public static <T> OptionalValue<T> of(T value) {
        // Every null input returns the shared EMPTY, for which isPresent is false.
        if (value == null) {
            return (OptionalValue<T>) EMPTY;
        }
        return new OptionalValue<>(value);
    }

    /**
     * The held value, or null when no value is present.
     */
    public final T value;

    /**
     * This builds an empty instance separate from EMPTY, so test emptiness with isPresent and not
     * by identity.
     */
    public OptionalValue() {
        value = null;
    }

    public OptionalValue(T value) {
        this.value = value;
    }

    /**
     * @return {@code true} if a value is present.
     */
    public boolean isPresent() {
        return value != null;
    }

    /**
     * Like {@link OptionalValue#orElse(Object)}, but the fallback is computed lazily.
     *
     * @param supplier is called lazily, so that
     *                 save overhead of evaluate parameter.
     * @return {@link #value} when {@link #isPresent} else the result of {@code supplier}.
     */
    public T orElseGet(Supplier<? extends T> supplier) {
        return isPresent() ? value : supplier.get();
    }

    /**
     * @param other fallback value
     * @return {@link #value} when {@link #isPresent} else {@code other}.
     */
    public T orElse(T other) {
        return isPresent()
                ? value
                : other;
    }

    public OptionalValue<T> ifPresent(IObserver<? super T> consumer) {
        if( value != null) {
            consumer.update(value);
        }
        // Returns this so calls can be chained.
        return this;
    }

    @SuppressWarnings("unchecked")
    public <U, E extends Exception> OptionalValue<U> map(ThrowingFunction<? super T, ? extends U, E> mapper) {
        Objects.requireNonNull(mapper);
        if (!isPresent()) {
            return (OptionalValue<U>) EMPTY;
        } else {
            try {
                // Any exception thrown by mapper is swallowed and gives EMPTY.
                return of(mapper.apply(value));
            } catch (Exception e) {
                return (OptionalValue<U>) EMPTY;
            }
        }
    }
}
