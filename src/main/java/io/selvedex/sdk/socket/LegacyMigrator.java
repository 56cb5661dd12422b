/*
 * Copies user properties from a JSON object into the UserPropertyStore, within the configured
 * maximum number of properties. Both methods first truncate and type-prefix the input through
 * CommonUtils. They then queue set operations on a fresh UserProperty and apply them all at once
 * through applyUserProperties, which validates and persists them. addNewUserProperties skips keys
 * already stored; setUserProperties overwrites them.
 */
package io.selvedex.sdk.socket;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.config.S3ConfigHandler;
import io.selvedex.sdk.dataregistry.DataRegistry;
import io.selvedex.sdk.domain.model.UserProfile;
import io.selvedex.sdk.domain.model.UserProperty;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LegacyMigrator {

    public EventDbHelper databaseHelper;
    public DataRegistry preferences;
    public EventQueueManager event;
    public UserPropertyStore userProperties;

    public LegacyMigrator(DataRegistry preferences, UserPropertyStore userProperties, EventDbHelper databaseHelper, EventQueueManager event) {
        this.preferences = preferences;
        this.userProperties = userProperties;
        this.databaseHelper = databaseHelper;
        this.event = event;
    }

    public final void addNewUserProperties(JSONObject param) {
        try {
            final UserProperty property = new UserProperty();
            final UserProfile profile = userProperties.provide();
            param = CommonUtils.parseValueWithDataType(CommonUtils.truncate(param), CommonUtils.FixType.PREFIX);

            final Iterator<String> keys = param.keys();
            // The count starts at the number already stored, so the limit covers existing plus
            // added keys. With a maximum of 100, 98 stored keys and three new ones, two are queued
            // and the loop breaks before the third.
            int count = profile.properties.size();

            while (keys.hasNext()) {
                String key = keys.next();

                if (count >= S3ConfigHandler.Holder.instance.propertyMaxSize) {
                    AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " + S3ConfigHandler.Holder.instance.propertyMaxSize, true);
                    break;
                }
                // Keys already stored are neither queued nor counted.
                if (!profile.properties.containsKey(key)) {
                    property.set(key, param.get(key));
                    count++;
                }
            }
            // Operations queued before the limit was reached are still applied. A JSONException
            // skips applying entirely.
            userProperties.applyUserProperties(property);

        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
    }

    public final void setUserProperties(JSONObject param) {
        try {
            final UserProperty property = new UserProperty();
            final UserProfile profile = userProperties.provide();
            param = CommonUtils.parseValueWithDataType(CommonUtils.truncate(param), CommonUtils.FixType.PREFIX);
            final Iterator<String> keys = param.keys();

            int count = profile.properties.size();

            while (keys.hasNext()) {
                String key = keys.next();
                // Every key counts here, including keys already stored. With 100 stored and a
                // maximum of 100, nothing is set, not even updates to existing keys.
                if (count >= S3ConfigHandler.Holder.instance.propertyMaxSize) {
                    AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " + S3ConfigHandler.Holder.instance.propertyMaxSize, true);
                    break;
                }
                property.set(key, param.get(key));
                count++;
            }
            userProperties.applyUserProperties(property);

        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
    }
}
