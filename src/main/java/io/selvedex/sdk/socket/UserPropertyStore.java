/*
 * Keeps user properties in memory and mirrors them to KeyValueStorage under LAST_USER_PROPERTY.
 * The constructor reloads the saved JSON. applyUserProperties drains queued set and unset
 * operations, validating and normalizing each key, and persists the map. provide returns a copy of
 * the map together with the snapshot id. Whenever a batch changes anything, a new random snapshot
 * id is stored in preferences.
 */
package io.selvedex.sdk.socket;

import io.selvedex.sdk.dataregistry.DataRegistry;
import io.selvedex.sdk.domain.model.UserProfile;
import io.selvedex.sdk.domain.model.UserProperty;
import io.selvedex.sdk.storage.KeyValueStorage;
import io.selvedex.sdk.store.DataEntry;
import io.selvedex.sdk.store.DataKey;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Queue;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPropertyStore implements PayloadProvider {
    public HashMap<String, Object> properties = new HashMap<>();
    public KeyValueStorage storage;
    public Logger logger;
    public DataRegistry preferences;

    public UserPropertyStore(KeyValueStorage storage, Logger logger, DataRegistry preferences) {
        this.storage = storage;
        this.logger = logger;
        this.preferences = preferences;

        final String rawJson = storage.get("LAST_USER_PROPERTY");
        // When nothing was saved, the map starts empty. If the saved JSON is corrupt, the error is
        // logged and any keys read before the failure stay loaded.
        if (rawJson != null) {
            try {
                final JSONObject jsonObject = new JSONObject(rawJson);
                Iterator it = jsonObject.keys();
                while (it.hasNext()) {
                    String key = it.next().toString();
                    properties.put(key, jsonObject.get(key));
                }

            } catch (Exception e) {
                logger.error(e.toString());
            }
        }
    }

    public Boolean applyUserProperties(UserProperty userProperties) {
        Boolean isNew = false;
        // Polling drains the caller's queue, so applying the same UserProperty a second time does
        // nothing.
        final Queue<UserProperty.Operation> queue = userProperties.queue;

        while (!queue.isEmpty()) {
            final UserProperty.Operation operation = queue.poll();

            boolean validated = true;

            if (CommonUtils.isNullOrEmpty(operation.key)) {
                logger.warn(String.format("UserProperty Key 에는 빈값이나 null을 사용할 수 없습니다. 호출은 무시됩니다. Input key : %s", operation.key));
                validated = false;
            }

            if (validated) {
                // This changes the operation's own key before the length and pattern checks, so
                // "user-id" is stored as "user_id".
                if (operation.key.contains("-")) {
                    logger.warn(String.format("UserProperty Key 에는 \"-\"를 사용할 수 없습니다. \"_\"으로 대체하여 저장하겠습니다. Input key : %s", operation.key));
                    operation.key = operation.key.replace('-', '_');
                }
                // The limit applies after the replacement; a 51-character key is rejected.
                if (operation.key.length() > 50) {
                    logger.warn(String.format("UserProperty Key 는 50자를 넘을 수 없습니다. 호출은 무시됩니다. Input key : %s", operation.key));
                    validated = false;
                }

                // Only lowercase letters, digits, underscore and colon are allowed, so prefixed
                // keys such as "long:age" pass. Uppercase keys are rejected, not lowercased.
                if (validated && !Pattern.matches("^[a-z0-9_:]*$", operation.key)) {
                    logger.warn(String.format("UserProperty Key 는 소문자 알파벳과 숫자만 사용할 수 있습니다. 호출은 무시됩니다. Input key : %s", operation.key));
                    validated = false;
                }
            }

            if (validated) {
                // Ordinal 0 sets and ordinal 1 removes; any other ordinal is ignored. Setting a
                // key to a value equal under Objects.equals does not count as a change.
                switch (operation.type.ordinal()) {
                    case 0:
                        if (properties.containsKey(operation.key) && java.util.Objects.equals(properties.get(operation.key), operation.value)) {
                        } else {
                            isNew = true;
                            properties.put(operation.key, operation.value);
                        }
                        break;
                    case 1:
                        // Removing a key that is not present does not count as a change.
                        if (properties.containsKey(operation.key)) {
                            properties.remove(operation.key);
                            isNew = true;
                        }
                        break;
                }
            }
            try {
                // The whole map is written after every operation, including rejected ones.
                storage.put("LAST_USER_PROPERTY", provide().getJson().toString());
            } catch (JSONException e) {
                logger.error(e.toString());
            }
        }

        // Each call that changes anything creates one new id, however many changes it made.
        if (isNew) {
            preferences.putEntry(new DataEntry(DataKey.STRING_USER_SNAPSHOT_ID,
                    UUID.randomUUID().toString(),
                    5,
                    UserPropertyStore.class.getName(),
                    true
            ));
        }

        return isNew;
    }

    @Override
    public UserProfile provide() {
        // Because the profile gets a separate map, changes a caller makes to that map do not reach
        // properties.
        final HashMap<String, Object> copy = new HashMap<>();
        for (String key : properties.keySet()) {
            copy.put(key, properties.get(key));
        }
        return new UserProfile(preferences.getString(DataKey.STRING_USER_SNAPSHOT_ID, null), copy);
    }
}
