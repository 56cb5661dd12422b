/*
 * Holds one typed key/value record. The constructor takes the value type from the DataKey and
 * stores the value as text. The typed accessors check that type before parsing, and getJson writes
 * the fields out.
 */
package io.selvedex.sdk.store;

import io.selvedex.sdk.domain.model.IDataModel;

import org.json.JSONException;
import org.json.JSONObject;

public class DataEntry implements IDataModel {

    public final DataKey key;

    public final DataType valueType;

    public final String srcValue;

    public final int priority;

    public final String provider;

    public final boolean isPersistent;

    public DataEntry(final DataKey dataKey, final Object value, final int priority,
                     final String provider, final boolean isPersistent) {
        super();
        this.key = dataKey;
        this.valueType = dataKey.getValueType();
        // A null value stays null rather than becoming "null", so asString returns null while
        // asInt and asLong throw NumberFormatException.
        this.srcValue = (value == null) ? null : value.toString();
        this.priority = priority;
        this.provider = provider;
        this.isPersistent = isPersistent;
    }

    public int asInt() throws DataTypeMismatchException {
        // The check compares the key's declared type, not the stored text; for example, 42 is
        // stored as "42" and asInt returns 42.
        if (this.valueType != DataType.INT) throw new DataTypeMismatchException();
        return Integer.parseInt(srcValue);
    }

    public long asLong() throws DataTypeMismatchException {
        if (this.valueType != DataType.LONG) throw new DataTypeMismatchException();
        return Long.parseLong(srcValue);
    }

    public String asString() throws DataTypeMismatchException {
        if (this.valueType != DataType.STRING) throw new DataTypeMismatchException();
        return srcValue;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject object = new JSONObject();
        // Writes the key's numeric code, not its enum name, so DataKey.fromCode can recover the
        // key and, through it, the value type.
        object.put("key", key.code);
        object.put("src_value", srcValue);
        object.put("priority", priority);
        object.put("provider", provider);
        object.put("is_persistence", isPersistent);

        return object;
    }


    public static class DataTypeMismatchException extends Exception {
    }
}
