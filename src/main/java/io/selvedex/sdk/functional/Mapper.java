package io.selvedex.sdk.functional;

public interface Mapper<T, R> {
    R apply(T value);
}
