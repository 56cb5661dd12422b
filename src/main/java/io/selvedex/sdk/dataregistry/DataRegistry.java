/*
 * Holds typed settings as DataEntry values keyed by DataKey in memory, loaded at construction from
 * JSON stored in KeyValueStorage under abx_data_registry_v1. putEntry replaces an entry only when
 * the new priority is at least the old one, notifies that key's listeners when they are enabled,
 * and marks the registry dirty for persistent entries. save writes the JSON back only while the
 * registry is dirty. The typed getters take the read lock and return the caller's default when the
 * key is absent or the type or parse fails, while getBooleanStrict reports those cases as
 * exceptions.
 */
package io.selvedex.sdk.dataregistry;

import io.selvedex.sdk.socket.Logger;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.store.DataEntry;
import io.selvedex.sdk.store.DataKey;
import io.selvedex.sdk.store.DataType;
import io.selvedex.sdk.storage.KeyValueStorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 내부 속성 등을 저장하기 위한 공간입니다.
 * 영속성이 있는 항목은 {@link #save()} 호출 시 JSON 으로 저장소에 기록됩니다.
 */
public class DataRegistry {

    public final KeyValueStorage storage;
    public final Logger logger;

    /**
     * Starts false, so putEntry notifies no listener until a caller sets it to true.
     */
    public boolean listenersEnabled = false;
    public final ReentrantReadWriteLock lock;
    public HashMap<DataKey, List<DataRegistryListener>> listeners;
    public ConcurrentHashMap<DataKey, DataEntry> entries;
    /**
     * Set by putEntry for persistent entries and cleared by save; while it is false, save writes
     * nothing.
     */
    public boolean dirty = false;

    /**
     * Will be thrown when there is no value.
     */
    public static class DataNotFoundException extends Exception {}

    public DataRegistry(KeyValueStorage storage, Logger logger) {
        entries = new ConcurrentHashMap<>();
        this.storage = storage;
        this.logger = logger;

        listeners = new HashMap<>();
        lock = new ReentrantReadWriteLock();

        // When no JSON is stored, the map stays empty and only a warning is logged; every getter
        // then returns its default.
        String json = storage.get("abx_data_registry_v1");

        if (json == null) {
            logger.w(
                    "DataRegistry 데이터가 없습니다. 앱을 최초 실행했거나, " +
                            "사용자가 데이터를 삭제할경우 발생합니다."
            );
        } else {
            loadEntries(json);
        }
    }

    public final void loadEntries(String json) {
        try {
            JSONArray jsonArray = (new JSONObject(json)).getJSONArray("dataUnits");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json2 = jsonArray.getJSONObject(i);
                String provider = null;
                String srcValue;

                // Reads src_value before provider, so a missing provider sends control to the
                // catch, which also drops the src_value already read. An entry with src_value but
                // no provider loads with both set to null.
                try {
                    srcValue = json2.getString("src_value");
                    provider = json2.getString("provider");
                } catch (JSONException e) {
                    srcValue = null;
                }

                // A failure outside the inner try, such as a missing key, priority or
                // is_persistence field, jumps to the outer catch and stops loading. Entries read
                // before that point stay in the map.
                entries.put(
                        DataKey.fromCode(json2.getInt("key")),
                        new DataEntry(
                                DataKey.fromCode(json2.getInt("key")),
                                srcValue,
                                json2.getInt("priority"),
                                provider,
                                json2.getBoolean("is_persistence")
                        )
                );
            }
        } catch (Exception e) {
            logger.e("DataRegistry에서 전체 항목을 가져오는데 실패했습니다. 원본 JSON : " + json);
        }
    }

    public final String toJsonString() throws JSONException {
        JSONObject obj = new JSONObject();

        // If iteration throws ConcurrentModificationException, dataUnits is never added, so the
        // returned string is the empty object {}.
        try {
            JSONArray array = new JSONArray();
            for (DataEntry entry: entries.values()) {
                array.put(entry.getJson());
            }
            obj.put("dataUnits", array);
        } catch (ConcurrentModificationException e) {
            String log = "DataRegistry.toJsonString exception: " + Arrays.toString(e.getStackTrace());
            AbxLog.d(log, true);
            return obj.toString();
        }

        return obj.toString();
    }

    /**
     * Mark as dirty and register when {@link #save()} is called.
     *
     * @param key Increase count for the key value.
     * @return The incremented count.
     */
    public long incrementCounter(DataKey key) {
        // Reads the current value with 0 as the default, so the first call for a key stores 1. The
        // new entry has priority 5 and is persistent, so it marks the registry dirty, but save
        // must still be called to write it. If an existing entry has a priority above 5, the
        // update is ignored and the computed count is still returned.
        long nextCount = getLong(key, 0) + 1;
        putEntry(new DataEntry(key, nextCount, 5, DataRegistry.class.getName(), true));
        return nextCount;
    }

    /**
     * It tries to find value as like {@link #getBooleanStrict(DataKey)}, and will return NULL if:
     * - The value is not exist.
     * - The value is existed, but is not BOOLEAN type.
     *
     * @param key Search boolean.
     * @return 'value' or NULL
     */
    public @Nullable Boolean getBooleanOrNull(DataKey key) {
        try {
            return getBooleanStrict(key);
        } catch (DataEntry.DataTypeMismatchException | DataNotFoundException e) {
            return null;
        }
    }

    public void save() {
        // dirty is cleared even when the JSON fails to build, so the write is not tried again on
        // the next save unless another persistent entry arrives.
        if (dirty) {
            try {
                storage.put("abx_data_registry_v1", toJsonString());
            } catch (JSONException e) {
                logger.w("DataRegistry 데이터를 저장하지 못했습니다. " +
                        "이런 경우는 발생해서는 안됩니다.");
            }

            dirty = false;
        }
    }

    public void putEntry(DataEntry entry) {
        lock.writeLock().lock();

        try {
            if (entry != null && entry.key != null) {
                DataEntry oldEntry = entries.get(entry.key);

                // Equal priority replaces and lower priority is ignored. With an entry at priority
                // 5, a new entry at 3 is dropped and one at 5 or 7 is stored.
                if (oldEntry == null || entry.priority >= oldEntry.priority) {
                    entries.put(entry.key, entry);

                    // Listeners run while the write lock is held. Each receives the previous
                    // entry, which is null for a new key.
                    if (listenersEnabled) {
                        List<DataRegistryListener> listenerList = listeners.get(entry.key);
                        if (listenerList != null) {
                            for (DataRegistryListener listener: listenerList) {
                                listener.onDataChanged(oldEntry, entry);
                            }
                        }
                    }

                    // Once set, dirty stays true until save; a non-persistent entry never clears
                    // it.
                    dirty |= entry.isPersistent;
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    public boolean getBooleanStrict(DataKey key)
            throws DataEntry.DataTypeMismatchException, DataNotFoundException {
        // Checks presence before type, so a missing key gives DataNotFoundException and a
        // non-boolean entry gives DataTypeMismatchException.
        if (!entries.containsKey(key)) {
            throw new DataNotFoundException();
        }

        DataEntry entry = entries.get(key);
        if (entry.valueType != DataType.BOOLEAN) {
            throw new DataEntry.DataTypeMismatchException();
        }

        // parseBoolean returns true only for the text "true" in any letter case; any other text,
        // including null, gives false.
        return Boolean.parseBoolean(entry.srcValue);
    }

    /**
     * Conversion is left to DataEntry.asInt; any exception it throws is logged and turned into
     * defaultValue.
     */
    public int getInt(DataKey key, int defaultValue) {
        lock.readLock().lock();

        try {
            DataEntry entry = entries.get(key);
            return entry == null ? defaultValue : entry.asInt();
        } catch(Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            return defaultValue;
        } finally {
            lock.readLock().unlock();
        }
    }

    public String getString(DataKey key, String defaultValue) {
        lock.readLock().lock();

        try {
            DataEntry entry = entries.get(key);
            return entry == null ? defaultValue : entry.asString();
        } catch(Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            return defaultValue;
        } finally {
            lock.readLock().unlock();
        }
    }

    public boolean getBoolean(DataKey key, boolean defaultValue) {
        lock.readLock().lock();

        try {
            DataEntry entry = entries.get(key);

            if (entry == null) {
                return defaultValue;
            }

            // A non-boolean entry throws here so that it lands in the catch and returns
            // defaultValue, instead of having its text parsed as a boolean.
            if (entry.valueType != DataType.BOOLEAN) {
                throw new DataEntry.DataTypeMismatchException();
            }

            return Boolean.parseBoolean(entry.srcValue);
        } catch (Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            return defaultValue;
        } finally {
            lock.readLock().unlock();
        }
    }

    public double getDouble(DataKey key, double defaultValue) {
        lock.readLock().lock();

        try {
            DataEntry entry = entries.get(key);

            if (entry == null) {
                return defaultValue;
            }

            // A non-double entry and text that cannot be parsed as a number both end in the catch
            // and return defaultValue.
            if (entry.valueType != DataType.DOUBLE) {
                throw new DataEntry.DataTypeMismatchException();
            }

            return Double.parseDouble(entry.srcValue);
        } catch (Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            return defaultValue;
        } finally {
            lock.readLock().unlock();
        }
    }

    public long getLong(DataKey key, long defaultValue) {
        lock.readLock().lock();

        try {
            DataEntry entry = entries.get(key);
            return entry == null ? defaultValue : entry.asLong();
        } catch(Exception e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            return defaultValue;
        } finally {
            lock.readLock().unlock();
        }
    }

    public void addListener(DataKey key, DataRegistryListener listener) {
        // The first listener for a key creates a mutable list and later ones are appended, so a
        // listener added twice is called twice.
        if (!listeners.containsKey(key)) {
            listeners.put(key, new ArrayList<>(Arrays.asList(listener)));
        } else {
            List<DataRegistryListener> listenerList = listeners.get(key);
            if (listenerList != null) {
                listenerList.add(listener);
            }
        }
    }

}
