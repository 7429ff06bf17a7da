package com.zenralix.sticker.utility;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's key-value settings, kept in one SharedPreferences file. A key with no stored value
 * reads as its default from {@link ConfigFactory}; every put or remove is reported to the added
 * listeners on the calling thread.
 */
public class PrefsStore {

	private static final String PREFS_NAME = "prefs_store";

	private static volatile PrefsStore instance;

	private final SharedPreferences prefs;
	private final Map<String, Object> defaults = new HashMap<>();
	private final List<Listener> listeners = new CopyOnWriteArrayList<>();

	private PrefsStore(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		ConfigFactory.createDefaultConfig(context).fillDefaults(defaults);
	}

	/**
	 * Must run once, with any Context, before {@link #getInstance()}. Calling it again replaces
	 * the instance (and drops its listeners), while the stored values stay.
	 */
	public static void init(Context context) {
		// An Application's attachBaseContext has no application context yet; its base is used.
		Context appContext = context.getApplicationContext();
		instance = new PrefsStore(appContext != null ? appContext : context);
	}

	public static PrefsStore getInstance() {
		PrefsStore store = instance;
		if (store == null) {
			throw new IllegalStateException("PrefsStore.init(Context) has not been called");
		}
		return store;
	}

	/**
	 * The file behind this store, for the preference screens (see {@link PreferenceStore}).
	 */
	SharedPreferences getPreferences() {
		return prefs;
	}

	public boolean getBoolean(String key) {
		Object def = defaults.get(key);
		return getBoolean(key, def instanceof Boolean ? (Boolean) def : false);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

	public void putBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).apply();
		notifyChanged(key, value);
	}

	public String getString(String key) {
		Object def = defaults.get(key);
		return getString(key, def instanceof String ? (String) def : null);
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public void putString(String key, String value) {
		prefs.edit().putString(key, value).apply();
		notifyChanged(key, value);
	}

	public int getInt(String key) {
		Object def = defaults.get(key);
		return prefs.getInt(key, def instanceof Number ? ((Number) def).intValue() : 0);
	}

	public void putInt(String key, int value) {
		prefs.edit().putInt(key, value).apply();
		notifyChanged(key, value);
	}

	public long getLong(String key) {
		Object def = defaults.get(key);
		return getLong(key, def instanceof Number ? ((Number) def).longValue() : 0L);
	}

	public long getLong(String key, long defValue) {
		return prefs.getLong(key, defValue);
	}

	public void putLong(String key, long value) {
		prefs.edit().putLong(key, value).apply();
		notifyChanged(key, value);
	}

	/**
	 * Returns a copy, so the caller may change it and put it back; null when neither a value
	 * nor a default exists.
	 */
	@SuppressWarnings("unchecked")
	public Set<String> getStringSet(String key) {
		Object def = defaults.get(key);
		Set<String> set = prefs.getStringSet(key, def instanceof Set ? (Set<String>) def : null);
		return set == null ? null : new HashSet<>(set);
	}

	public void putStringSet(String key, Set<String> value) {
		// SharedPreferences keeps the passed set, so a copy is stored.
		Set<String> copy = value == null ? null : new HashSet<>(value);
		prefs.edit().putStringSet(key, copy).apply();
		notifyChanged(key, copy);
	}

	/**
	 * The stored value of whatever type, or else the default; the caller picks the type.
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(String key) {
		Object value = prefs.getAll().get(key);
		return (T) (value != null ? value : defaults.get(key));
	}

	public void put(String key, String value) {
		putString(key, value);
	}

	/**
	 * After this the key reads as its default again.
	 */
	public void remove(String key) {
		prefs.edit().remove(key).apply();
		notifyChanged(key, null);
	}

	public void addListener(Listener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	private void notifyChanged(String key, Object value) {
		Value<Object> setting = new Value<>(key, value);
		for (Listener listener : listeners) {
			listener.onValueChanged(setting);
		}
	}

	/**
	 * Supplies the default value of each key.
	 */
	public interface Defaults {
		void fillDefaults(Map<String, Object> defaultValues);
	}

	/**
	 * Hears every put and remove; a removed key arrives with a null value.
	 */
	public interface Listener {
		void onValueChanged(Value<?> value);
	}

	/**
	 * The same notification as {@link Listener}, delivered to onConfigChanged.
	 */
	public interface OnChangeListener extends Listener {
		void onConfigChanged(Value<?> config);

		@Override
		default void onValueChanged(Value<?> value) {
			onConfigChanged(value);
		}
	}

	/**
	 * A changed key and its new value.
	 */
	public static class Value<T> {
		private final String key;
		private final T value;

		Value(String key, T value) {
			this.key = key;
			this.value = value;
		}

		public String getKey() {
			return key;
		}

		public T getValue() {
			return value;
		}
	}
}
