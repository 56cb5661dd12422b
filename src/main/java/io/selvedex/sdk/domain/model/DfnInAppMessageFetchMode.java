package io.selvedex.sdk.domain.model;

/**
 * Whose in-app messages are fetched: the device's (by advertising id) or the signed-in user's.
 */
public enum DfnInAppMessageFetchMode {
    ADID(0),
    USER_ID(1);

    /**
     * The number stored for the mode, so changing it changes what stored values read back as.
     */
    private final int value;

    DfnInAppMessageFetchMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The mode of a stored value; anything unknown is the device's mode. */
    public static DfnInAppMessageFetchMode fromInteger(int value) {
        // For example, 1 gives USER_ID, while 0, 2 and -1 all give ADID.
        return value == USER_ID.value ? USER_ID : ADID;
    }
}
