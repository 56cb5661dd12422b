package io.selvedex.sdk.domain.model;

public final class Success<T> extends Result<T> {
    public final T value;

    private Success(T value) {
        this.value = value;
    }

    public static <T> Result<T> of(T value) {
        return new Success<>(value);
    }

    /**
     * A new Success each call, always around the one Empty.
     */
    public static Result<Empty> empty() {
        return new Success<>(Empty.INSTANCE);
    }

    @Override
    public boolean isSucceeded() {
        return true;
    }
}
