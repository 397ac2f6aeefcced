/*
 * Wraps a SharedPreferences with an in-memory map of local values and routes every write through
 * the same gate. Writes from putValue, the persist methods, putStringSet2 and CachingEditor first
 * pass through change handlers, which are registered per exact key or per regex and may replace
 * the value or abort. The value is then checked by the restriction that the policies snapshot
 * gives for the key, and only then reaches the backing store. getValue returns a local entry only
 * while forceLocal is set, otherwise the stored one, and decodes through the key's Transcoder when
 * one is registered. Editors stage their changes and copy them into the local map on apply or
 * commit.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.prefs.util.PrefsBase;
import app.prefs.util.Transcoder;
import app.prefs.util.ValueTypes;

import preferences.restriction.PreferenceRestriction;
import preferences.restriction.RestrictionRegistry;
import preferences.restriction.RestrictionType;

import persistence.ChangeHandler;
import persistence.ChangeResult;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Extension of {@link PrefsBase} that keeps local (in-memory) preference values alongside a backing {@link SharedPreferences}.
 * Values can be stored through {@link Transcoder}s, altered or rejected by {@link ChangeHandler}s, and validated by restrictions
 * taken from a {@link RestrictionRegistry} snapshot.
 */
public abstract class CachingSharedPreferences extends PrefsBase
{
    /**
     * Filled by putValue and by editor apply or commit. getValue reads it only while forceLocal is
     * true, but getInt and getStringSet read it unconditionally.
     */
    private final HashMap<String, Object> localValues = new HashMap<>();
    private SharedPreferences prefs;
    /**
     * Records every key passed to getValue or putValue.
     */
    private Set<String> accessedKeys = new HashSet<>();
    /**
     * Holds at most one Transcoder per exact key. When a key has one, getValue decodes a stored
     * String, putValue stores the encoded String, and resolveValueType reports SERIALIZED.
     */
    private Map<String, Transcoder<?>> serializers = new HashMap<>();
    /**
     * Stays null until setPolicies is called. While null, getValidator returns null, so isWritable
     * accepts every value.
     */
    private RestrictionRegistry.RestrictionsSnapshot policies = null;
    private Map<String, Set<ChangeHandler>> keyInterceptors = new HashMap<>();
    /**
     * Iteration follows insertion order, but getInterceptors merges the matches into a HashSet, so
     * handlers do not run in registration order.
     */
    private Map<Pattern, Set<ChangeHandler>> patternInterceptors = new LinkedHashMap<>();

    private ValueObserver observer;
    /**
     * Typed getters call onRead with the type they expect before reading. Writers call onWrite
     * just before writing, after handlers and the restriction have passed; remove reports ANY.
     */
    public interface ValueObserver {
        void onRead(String key, RestrictionType type);
        void onWrite(String key, Object value, RestrictionType type);
    }

    private boolean debug;
    /**
     * While false, getValue ignores localValues entirely, and getAllValues leaves them out.
     */
    private boolean forceLocal = false;

    public CachingSharedPreferences(SharedPreferences p)
    {
        this.prefs = p;
    }


    /**
     * Every call in this class passes persist as false, so only the restriction decides. A null
     * value skips the type check even when persist is true.
     */
    private boolean isWritable(String key, Object val, boolean persist) {
        PreferenceRestriction r = getValidator(key);
        boolean valid = r == null || r.validate(this, key, val);
        return valid && (val == null || !persist || canPersist(key, val, true));
    }

    /**
     * Covers the value kinds that SharedPreferences stores natively; canPersist uses it to accept
     * a value without a transcoder.
     */
    public static boolean isSupportedType(Object val) {
        return ValueTypes.isString(val)
            || ValueTypes.isInteger(val)
            || ValueTypes.isLong(val)
            || ValueTypes.isFloat(val)
            || ValueTypes.isSet(val)
            || ValueTypes.isBoolean(val);
    }

    public static SharedPreferences getDefaultPrefs(Context context)
    {
        // Prefers the application context and falls back to the given context when
        // getApplicationContext returns null.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    /**
     * The branches are tested in order and the first match wins. The Long exclusion sends a Long
     * on to LONG even if isInteger accepts it, and null or any unrecognised value stays ANY.
     */
    public static RestrictionType typeOf(Object value) {
        RestrictionType type = RestrictionType.ANY;
        if (ValueTypes.isString(value)) {
            type = RestrictionType.STRING;
        } else if (ValueTypes.isInteger(value) && !(value instanceof Long)) {
            type = RestrictionType.INTEGER;
        } else if (ValueTypes.isLong(value)) {
            type = RestrictionType.LONG;
        } else if (ValueTypes.isFloat(value)) {
            type = RestrictionType.FLOAT;
        } else if (ValueTypes.isSet(value)) {
            type = RestrictionType.STRINGSET;
        } else if (ValueTypes.isBoolean(value)) {
            type = RestrictionType.BOOLEAN;
        }
        return type;
    }

    /**
     * Writes straight to the backing store through a new editor and leaves localValues alone. When
     * putValue reaches it, the handlers and the restriction run a second time on the value that
     * was already changed.
     */
    public void putStringSet2(String key, Set<String> value)
    {
        ChangeResult changes = runInterceptors(key, value);
        if (changes.getAction() == ChangeResult.PersistAction.ABORT_PERSIST) return;
        Set<String> values = (Set<String>) changes.getValue();
        if (!isWritable(key, values, false)) return;
        if (observer != null) observer.onWrite(key, values, RestrictionType.STRINGSET);
        prefs.edit().putStringSet(key, values).apply();
    }

    public void setPolicies(RestrictionRegistry.RestrictionsSnapshot policies) {
        this.policies = policies;
    }

    public void addInterceptor(String key, ChangeHandler handler) {
        // The set is created on first use, and each set holds a given handler only once per key.
        if (!keyInterceptors.containsKey(key)) keyInterceptors.put(key, new HashSet<ChangeHandler>());
        keyInterceptors.get(key).add(handler);
    }

    public void addInterceptor(Pattern pattern, ChangeHandler handler) {
        if (!patternInterceptors.containsKey(pattern)) patternInterceptors.put(pattern, new HashSet<ChangeHandler>());
        patternInterceptors.get(pattern).add(handler);
    }

    public void setSerializer(String key, Transcoder<?> serializer) {
        serializers.put(key, serializer);
    }

    public void setObserver(ValueObserver observer) {
        this.observer = observer;
    }

    public void setForceLocal(boolean forceLocal) {
        this.forceLocal = forceLocal;
    }

    /**
     * Chains the handlers: each one receives the value returned by the one before it. For example,
     * if A returns 5 with CONTINUE, B gets 5. The first ABORT_PERSIST stops the chain and is
     * returned. With no handlers, the original value comes back with CONTINUE_PERSIST.
     */
    public ChangeResult runInterceptors(String key, Object value) {
        ChangeResult modified = null;
        for (ChangeHandler handler : getInterceptors(key)) {
            modified = handler.onChange(key, modified == null ? value : modified.getValue());
            if (modified.getAction() == ChangeResult.PersistAction.ABORT_PERSIST) return modified;
        }
        return modified == null ? new ChangeResult(value, ChangeResult.PersistAction.CONTINUE_PERSIST) : modified;
    }

    /**
     * Looks only at the backing store; local-only values are not reported.
     */
    @Override public boolean contains(String key) { return hasKey(key, false); }

    /**
     * With checkTranscoders true, any value is accepted for a key that has a serializer, whatever
     * its type.
     */
    public boolean canPersist(String key, Object value, boolean checkTranscoders) {
        return isSupportedType(value) || (checkTranscoders && serializers.containsKey(key));
    }

    public void clearLocal() { localValues.clear(); }

    /**
     * Checks the backing store first and consults localValues only when includeLocal is set and
     * the store lacks the key.
     */
    public boolean hasKey(String key, boolean includeLocal) {
        boolean result = prefs.getAll().containsKey(key);
        if (!result && includeLocal) result = localValues.containsKey(key);
        return result;
    }

    @Override public boolean getBoolean(String key, boolean defValue)
    {
        if (observer != null) observer.onRead(key, RestrictionType.BOOLEAN);
        // The result of getValue is unboxed here, so the stored value must already be a Boolean.
        return getValue(key, defValue);
    }

    @Override public float getFloat(String key, float defValue)
    {
        if (observer != null) observer.onRead(key, RestrictionType.FLOAT);
        return getValue(key, defValue);
    }

    @Override public int getInt(String key, int defValue)
    {
        // Any local entry is returned regardless of forceLocal, and the observer is not notified.
        // The local value is kept as it was put, so it is converted like a persisted one.
        return localValues.containsKey(key) ? ValueTypes.toInt(localValues.get(key)) : prefs.getInt(key, defValue);
    }

    /**
     * Local entries are added first and stored entries second, so the stored value wins on a
     * shared key. For example, local a=1 and stored a=2 yield a=2.
     */
    @Override public Map<String, ?> getAll()
    {
        Map<String,Object> values = new HashMap<>();
        for (Map.Entry<String,Object> s : localValues.entrySet())
            values.put(s.getKey(), s.getValue());
        for (Map.Entry<String,?> s : prefs.getAll().entrySet())
            values.put(s.getKey(), s.getValue());
        return values;

    }

    @Override public long getLong(String key, long defValue)
    {
        if (observer != null) observer.onRead(key, RestrictionType.LONG);
        return getValue(key, defValue);
    }

    @Override public String getString(String key, String defValue) {
        if (observer != null) observer.onRead(key, RestrictionType.STRING);
        Object val = getValue(key, defValue);
        // Turns a null from getValue into null; any other value is returned through toString.
        return val == null ? null : val.toString();
    }

    /**
     * Returns a local entry whatever forceLocal is, without decoding and without notifying the
     * observer.
     */
    @Override public Set<String> getStringSet(String key, Set<String> defValue)
    {
        return localValues.containsKey(key) ? (Set<String>) localValues.get(key) : prefs.getStringSet(key, defValue);
    }

    /**
     * Each call wraps a new backing editor in a new CachingEditor, so staged changes are not
     * shared between editors.
     */
    @Override public CachingEditor edit() { return new CachingEditor(prefs.edit()); }

    /**
     * Each put forwards the value to the backing editor and records it in pendingChanges, where
     * null marks a removal. localValues only changes when apply or commit runs.
     */
    public class CachingEditor implements SharedPreferences.Editor {
        private SharedPreferences.Editor delegate;
        private Map<String, Object> pendingChanges = new HashMap<>();

        CachingEditor(SharedPreferences.Editor e) {
            this.delegate = e;
        }

        /**
         * A null entry removes the key from localValues; any other entry overwrites it.
         */
        private void applyPending() {
            for (Map.Entry<String, Object> entry : pendingChanges.entrySet()) {
                if (entry.getValue() == null) localValues.remove(entry.getKey());
                else localValues.put(entry.getKey(), entry.getValue());
            }
        }

        @Override public void apply() {
            // The backing apply is asynchronous, but the local map is updated right away on the
            // calling thread.
            delegate.apply();
            applyPending();
        }

        @Override public SharedPreferences.Editor clear() {
            delegate.clear();
            // Marks every staged key and every existing local key for removal, so applyPending
            // empties localValues. A put made later in the same editor replaces its null marker
            // and survives.
            for (String key : pendingChanges.keySet())
                pendingChanges.put(key, null);
            for (String key : localValues.keySet())
                pendingChanges.put(key, null);
            return this;
        }

        @Override public boolean commit() {
            // The local map is updated before the backing commit, so it changes even when commit
            // returns false.
            applyPending();
            return delegate.commit();
        }

        @Override public SharedPreferences.Editor putBoolean(String key, boolean value)
        {
            // Every put method follows the same steps: handlers, restriction, observer, then the
            // backing editor and pendingChanges. An aborted or rejected write changes nothing but
            // still returns this, so a chained call carries on.
            ChangeResult result = runInterceptors(key, value);
            if (result.getAction() == ChangeResult.PersistAction.ABORT_PERSIST) return this;
            // A handler must return a Boolean here; a null value fails on unboxing.
            Boolean val = (boolean) result.getValue();
            if (!isWritable(key, val, false)) return this;
            if (observer != null) observer.onWrite(key, val, RestrictionType.BOOLEAN);
            delegate.putBoolean(key, val);
            pendingChanges.put(key, val);
            return this;

        }

        @Override public SharedPreferences.Editor putFloat(String key, float value)
        {

            ChangeResult result = runInterceptors(key, value);
            if (result.getAction() == ChangeResult.PersistAction.ABORT_PERSIST) return this;
            // The cast requires the handler to return a Float; any other boxed type throws
            // ClassCastException.
            float val = (Float) result.getValue();
            if (!isWritable(key, val, false)) return this;
            if (observer != null) observer.onWrite(key, val, RestrictionType.FLOAT);
            delegate.putFloat(key, val);
            pendingChanges.put(key, val);
            return this;

        }

        @Override public SharedPreferences.Editor putInt(String key, int value)
        {

            ChangeResult result = runInterceptors(key, value);
            if (result.getAction() == ChangeResult.PersistAction.ABORT_PERSIST) return this;
            int val = (Integer) result.getValue();
            if (!isWritable(key, val, false)) return this;
            if (observer != null) observer.onWrite(key, val, RestrictionType.INTEGER);
            delegate.putInt(key, val);
            pendingChanges.put(key, val);
            return this;

        }

        @Override public SharedPreferences.Editor putLong(String key, long value)
        {

            ChangeResult result = runInterceptors(key, value);
            if (result.getAction() == ChangeResult.PersistAction.ABORT_PERSIST) return this;
            long val = (Long) result.getValue();
            if (!isWritable(key, val, false)) return this;
            if (observer != null) observer.onWrite(key, val, RestrictionType.LONG);
            delegate.putLong(key, val);
            pendingChanges.put(key, val);
            return this;

        }

        @Override public SharedPreferences.Editor putString(String key, String value)
        {

            ChangeResult result = runInterceptors(key, value);
            if (result.getAction() == ChangeResult.PersistAction.ABORT_PERSIST) return this;
            String val = (String) result.getValue();
            if (!isWritable(key, val, false)) return this;
            if (observer != null) observer.onWrite(key, val, RestrictionType.STRING);
            delegate.putString(key, val);
            pendingChanges.put(key, val);
            return this;

        }

        @Override public SharedPreferences.Editor putStringSet(String key, Set<String> value)
        {

            ChangeResult result = runInterceptors(key, value);
            if (result.getAction() == ChangeResult.PersistAction.ABORT_PERSIST) return this;
            Set<String> val = (Set<String>) result.getValue();
            if (!isWritable(key, val, false)) return this;
            if (observer != null) observer.onWrite(key, val, RestrictionType.STRINGSET);
            delegate.putStringSet(key, val);
            pendingChanges.put(key, val);
            return this;

        }

        @Override public SharedPreferences.Editor remove(String key)
        {

            // Handlers receive null as the value. The key is removed even if a handler returns
            // something else, and the observer is sent that returned value.
            ChangeResult result = runInterceptors(key, null);
            if (result.getAction() == ChangeResult.PersistAction.ABORT_PERSIST) return this;
            Object val = result.getValue();
            if (!isWritable(key, val, false)) return this;
            if (observer != null) observer.onWrite(key, val, RestrictionType.ANY);
            delegate.remove(key);
            pendingChanges.put(key, null);
            return this;

        }
    }

    /**
     * Synchronized with getAllValues and putValue on this instance. When a serializer exists, the
     * raw entry, local or stored, is cast to String before decode, so it must hold the encoded
     * form.
     */
    public synchronized <V extends Object> V getValue(String key, V defValue)
    {
        accessedKeys.add(key);
        if (debug) System.out.println("Local contains '" + key + "': " + localValues.containsKey(key) + ", forcing prefs: " + forceLocal);
        if (debug) System.out.println("Local value of '" + key + "': " + localValues.get(key));
        if (localValues.containsKey(key) && forceLocal) {
            return (V) (serializers.containsKey(key) ? serializers.get(key).decode(key, (String) localValues.get(key)) : localValues.get(key));
        } else if(prefs.contains(key)) {
            return  (V) (serializers.containsKey(key) ? serializers.get(key).decode(key, (String) prefs.getAll().get(key)) : prefs.getAll().get(key));
        } else {
            return defValue;
        }
    }

    /**
     * With forceLocal false, returns stored values only. With forceLocal true and localOnly set,
     * returns local values only. With forceLocal true and localOnly clear, returns local values
     * with stored ones filling keys missing locally.
     */
    public synchronized Map<String, Object> getAllValues(boolean localOnly) {
        Map<String, Object> values = new HashMap<>();
        if (forceLocal) for (Map.Entry<String, Object> entry : localValues.entrySet()) values.put(entry.getKey(), entry.getValue());
        if (!forceLocal || !localOnly) {
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                if (!values.containsKey(entry.getKey())) values.put(entry.getKey(), entry.getValue());
            }
        }
        return values;
    }

    public int getIntValue(String key, int defValue) {
        if (observer != null) observer.onRead(key, RestrictionType.INTEGER);
        // The default is boxed as Object so that getValue hands back the stored value of any type
        // for ValueTypes.toInt to convert.
        return ValueTypes.toInt(getValue(key, (Object) defValue));
    }

    /**
     * Builds a new set on each call from the exact-key handlers plus those of every pattern that
     * matches the whole key. For example, color_.* matches color_bg but not bg_color_x.
     */
    public Set<ChangeHandler> getInterceptors(String key)
    {
        Set<ChangeHandler> handlers = new HashSet<>();
        if (keyInterceptors.containsKey(key)) handlers.addAll(keyInterceptors.get(key));
        for (Map.Entry<Pattern, Set<ChangeHandler>> entry : patternInterceptors.entrySet())
            if (entry.getKey().matcher(key).matches()) handlers.addAll(entry.getValue());
        return handlers;
    }

    /**
     * A named restriction takes precedence. Otherwise the first matching pattern, in the snapshot
     * map's iteration order, is used; null means no restriction applies.
     */
    public PreferenceRestriction getValidator(String key)
    {
        PreferenceRestriction validator = null;
        if (policies == null) return null;
        if (policies.getNamedRestrictions().containsKey(key))
            validator = policies.getNamedRestrictions().get(key);
        else for (Map.Entry<Pattern, PreferenceRestriction> rule : policies.getPatternRestrictions().entrySet())
            if (rule.getKey().matcher(key).matches()) return rule.getValue();
        return validator;
    }

    public Transcoder<?> getSerializer(String key)
    {
        return serializers.get(key);
    }

    public Set<String> getStringSetValue(String key) {
        if (observer != null) observer.onRead(key, RestrictionType.STRINGSET);
        // Returns a copy, so callers can change it without touching the stored or local set; an
        // absent key gives an empty set.
        return new HashSet<String>(getValue(key, new HashSet<String>()));
    }

    public RestrictionType getValueType(String key) { return resolveValueType(key, null); }

    /**
     * Precedence is the restriction's type, then SERIALIZED, then the value's own type. A null
     * value is looked up through getValue, which also records the key as accessed. For example,
     * with no rule and no serializer, a stored 42 yields INTEGER, and an absent key yields ANY.
     */
    public RestrictionType resolveValueType(String key, Object value) {
        RestrictionType type = RestrictionType.ANY;
        PreferenceRestriction rule = getValidator(key);
        if (rule != null) {
            type = rule.getType();
        } else if (serializers.containsKey(key)) {
            type = RestrictionType.SERIALIZED;
        } else {
            if (value == null){
                value = getValue(key, null);
            }
            if (value == null) return type;
            if (ValueTypes.isString(value)) type = RestrictionType.STRING;
            else if (ValueTypes.isInteger(value) && !(value instanceof Long)) type = RestrictionType.INTEGER;
            else if (ValueTypes.isLong(value)) type = RestrictionType.LONG;
            else if (ValueTypes.isFloat(value)) type = RestrictionType.FLOAT;
            else if (ValueTypes.isSet(value)) type = RestrictionType.STRINGSET;
            else if (ValueTypes.isBoolean(value)) type = RestrictionType.BOOLEAN;
        }
        return type;
    }

    @Override public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }


    /**
     * Always persists; a non-null value is also kept in localValues.
     */
    public boolean put(String key, Object value) { return putValue(key, value, true); }

    /**
     * Returns false on abort, on rejection, on an unknown type, and whenever forcePersist is false
     * with a non-null value, even though that value has already been stored locally. A null value
     * removes the key and returns true.
     */
    public synchronized boolean putValue(String key, Object value, boolean forcePersist)
    {
        accessedKeys.add(key);
        ChangeResult r = runInterceptors(key, value);
        if (r.getAction() == ChangeResult.PersistAction.ABORT_PERSIST) return false;
        value = r.getValue();
        if (!isWritable(key, value, false)) return false;
        if (value == null) {
            if (forcePersist) prefs.edit().remove(key).apply();
            localValues.remove(key);
            return true;
        } else {
            if (debug) System.out.println("Preference Changed: '" + key + "' new value: " +value + " Type: " + getValueType(key));
            // Stored locally before any persistence step, so the entry remains even when the later
            // branches return false.
            localValues.put(key, value);
            if (forcePersist) {
                PreferenceRestriction rule = getValidator(key);
                RestrictionType type = null;
                if (rule != null) type = rule.getType();
                // ANY and ANY_SAVEABLE skip the switch. A type with no case, such as SERIALIZED,
                // falls through to the value-based branches below.
                if (type != null && type != RestrictionType.ANY && type != RestrictionType.ANY_SAVEABLE) {
                    switch (type) {
                        case INTEGER:
                            // The persist methods return nothing, so an abort or rejection during
                            // their second handler pass still yields true here.
                            persistInt(key, ValueTypes.toInt(value)); return true;
                        case LONG:
                            persistLong(key, ValueTypes.toLong(value)); return true;
                        case FLOAT:
                            persistFloat(key, ValueTypes.toFloat(value)); return true;
                        case STRING:
                            persistString(key, value.toString()); return true;
                        case STRINGSET:
                            putStringSet2(key, (Set<String>) value); return true;
                        case BOOLEAN:
                            persistBoolean(key, ValueTypes.toBoolean(value)); return true;
                    }
                }

                // A serializer takes precedence over the value's own type, and the encoded String
                // is what getValue later decodes.
                if (serializers.containsKey(key)) {
                    persistString(key, serializers.get(key).encode(key, value));
                } else if (ValueTypes.isString(value)) {
                    persistString(key, value.toString());
                } else if (ValueTypes.isInteger(value) && !(value instanceof Long)) {
                    persistInt(key, ValueTypes.toInt(value));
                } else if (ValueTypes.isLong(value)) {
                    persistLong(key, ValueTypes.toLong(value));
                } else if (ValueTypes.isFloat(value)) {
                    persistFloat(key, ValueTypes.toFloat(value));
                } else if (ValueTypes.isSet(value)) {
                    putStringSet2(key, (Set<String>) value);
                } else if (ValueTypes.isBoolean(value)) {
                    persistBoolean(key, ValueTypes.toBoolean(value));
                } else {
                    if (debug) System.out.println("UNKNOWN TYPE. CLASS: " + value.getClass() + " VAL: " + value +  "  KEY: " + key);
                    return false;
                }
                return true;
            } else {
                return false;
            }
        }
    }

    @Override public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Every persist method writes to the backing store through a new editor with apply and leaves
     * localValues unchanged.
     */
    public void persistBoolean(String key, boolean value) {
        ChangeResult r = runInterceptors(key, value);
        if (r.getAction() == ChangeResult.PersistAction.ABORT_PERSIST) return;
        boolean val = (boolean) r.getValue();
        if (!isWritable(key, val, false)) return;
        if (observer != null)
            observer.onWrite(key, val, RestrictionType.BOOLEAN);
        prefs.edit().putBoolean(key, val).apply();
    }

    public void persistFloat(String key, float value) {
        ChangeResult r = runInterceptors(key, value);
        if (r.getAction() == ChangeResult.PersistAction.ABORT_PERSIST) return;
        float val = (float) r.getValue();
        if (!isWritable(key, val, false)) return;
        if (observer != null) observer.onWrite(key, val, RestrictionType.FLOAT);
        prefs.edit().putFloat(key, val).apply();
    }

    public void persistInt(String key, int value) {
        ChangeResult r = runInterceptors(key, value);
        if (r.getAction() == ChangeResult.PersistAction.ABORT_PERSIST) return;
        int val = (int) r.getValue();
        if (!isWritable(key, val, false)) return;
        if (observer != null) observer.onWrite(key, val, RestrictionType.INTEGER);
        prefs.edit().putInt(key, val).apply();
    }

    public void persistLong(String key, long value) {
        ChangeResult r = runInterceptors(key, value);
        if (r.getAction() == ChangeResult.PersistAction.ABORT_PERSIST) return;
        long val = (long) r.getValue();
        if (!isWritable(key, val, false)) return;
        if (observer != null)  observer.onWrite(key, val, RestrictionType.LONG);
        prefs.edit().putLong(key, val).apply();
    }

    public void persistString(String key, String value) {
        ChangeResult r = runInterceptors(key, value);
        if (r.getAction() == ChangeResult.PersistAction.ABORT_PERSIST) return;
        String val = (String) r.getValue();
        if (!isWritable(key, val, false)) return;
        if (observer != null)  observer.onWrite(key, val, RestrictionType.STRING);
        prefs.edit().putString(key, val).apply();
    }


}
