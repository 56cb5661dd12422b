package io.selvedex.sdk.domain.model;

/**
 * Final, because Result's casts need every failed result to be an Error.
 */
public final class Error<T> extends Result<T> {
    private final String message;

    private Error(String message) {
        this.message = message;
    }

    public static <T> Result<T> of(String message) {
        return new Error<>(message);
    }

    public static <T> Result<T> of(Exception exception) {
        // Keeps exception.toString(), which is the class name followed by ": " and the message
        // when there is one.
        return new Error<>(exception.toString());
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean isSucceeded() {
        return false;
    }
}
