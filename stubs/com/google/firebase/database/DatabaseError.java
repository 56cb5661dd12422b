/* Stand-in for the realtime database (a server that cannot be had): a JSON tree in memory on this device. */
package com.google.firebase.database;

public class DatabaseError {
    /** A write or transaction dropped by purgeOutstandingWrites. */
    public static final int WRITE_CANCELED = -25;

    private final int code;
    private final String message;

    DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
