/*
 * Adapts an Android SharedPreferences instance to the backend contract, reading through to it on
 * every call and writing each batch through one Editor. Its version and its stored version are
 * both 1, so the load started in the constructor finishes without calling onUpgrade(). Types are
 * not stored separately; getType() infers them from the boxed class of the stored value.
 */
package app.prefs.backend;

import android.content.SharedPreferences;

import preferences.restriction.RestrictionType;

import java.util.Map;
import java.util.Set;

public class SharedPreferencesBackend extends PreferenceBackend {

    private final SharedPreferences prefs;

    public SharedPreferencesBackend(SharedPreferences prefs) {
        super(1);
        this.prefs = prefs;

        load();
    }

    @Override
    public boolean contains(String key) {
        return prefs.contains(key);
    }

    @Override
    public Object get(String key, Object defValue, RestrictionType type) {
        // The requested type is ignored. Whatever object is stored is returned, and the default is
        // returned only when the key is absent or maps to null.
        Object obj = prefs.getAll().get(key);
        if (obj != null) {
            defValue = obj;
        }
        return defValue;
    }

    @Override
    public Map<String, Object> getAll() {
        return (Map<String, Object>) prefs.getAll();
    }

    @Override
    public RestrictionType getType(String key) {
        Object obj = prefs.getAll().get(key);

        // Maps boxed classes back to restriction types; for example, a stored 5L yields LONG. An
        // absent key gives null, which falls through to ANY.
        if (obj instanceof Float) {
            return RestrictionType.FLOAT;
        } else if (obj instanceof String) {
            return RestrictionType.STRING;
        } else if (obj instanceof Integer) {
            return RestrictionType.INTEGER;
        } else if (obj instanceof Set) {
            return RestrictionType.STRINGSET;
        } else if (obj instanceof Boolean) {
            return RestrictionType.BOOLEAN;
        } else if (obj instanceof Long) {
            return RestrictionType.LONG;
        } else {
            return RestrictionType.ANY;
        }
    }

    @Override
    public int getStoredVersion() {
        return 1;
    }

    @Override
    public boolean commit(Set<Commit> changes) {
        // All changes go into one editor. Each value must already be the boxed class its type
        // names, or the cast throws ClassCastException.
        SharedPreferences.Editor editor    = prefs.edit();
        boolean       ok        = true;
        for (Commit change : changes) {
            if (change.getType() == RestrictionType.INTEGER) {
                editor.putInt(change.getKey(), (Integer) change.getValue());
            } else if (change.getType() == RestrictionType.STRING) {
                editor.putString(change.getKey(), (String) change.getValue());
            } else if (change.getType() == RestrictionType.FLOAT) {
                editor.putFloat(change.getKey(), (Float) change.getValue());
            } else if (change.getType() == RestrictionType.STRINGSET) {
                editor.putStringSet(change.getKey(), (Set<String>) change.getValue());
            } else if (change.getType() == RestrictionType.BOOLEAN) {
                editor.putBoolean(change.getKey(), (Boolean) change.getValue());
            } else if (change.getType() == RestrictionType.LONG) {
                editor.putLong(change.getKey(), (Long) change.getValue());
            } else {
                // A change of any other type, such as ANY, makes ok false. Because of the
                // short-circuit below, the editor is then never committed, so none of the batch is
                // saved and false is returned.
                ok = false;
            }
        }

        return ok && editor.commit();
    }

    @Override
    public void clear() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    @Override
    public boolean remove(Set<String> changes) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : changes) {
            editor.remove(key);
        }

        return editor.commit();
    }

    @Override
    public void onUpgrade(int oldVersion, int newVersion) {
        // Not reached from load() in this class, since getStoredVersion() returns 1, which matches
        // the version of 1 given to the constructor.
        throw new IllegalStateException("I should not be called!");
    }

}
