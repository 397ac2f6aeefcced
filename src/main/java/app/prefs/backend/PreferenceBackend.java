/*
 * Defines the storage contract that preference backends implement, and runs their one-time load on
 * a background thread. A subclass passes its schema version to the constructor and calls load()
 * once its own fields are ready. The load thread reads the stored version through
 * getStoredVersion() and calls onUpgrade() only when the two versions differ. Callers can poll
 * isLoaded() or block in waitForLoad() until that thread has finished.
 */
package app.prefs.backend;

import preferences.restriction.RestrictionType;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class PreferenceBackend {

    /**
     * Immutable record of one requested write: the key, the type the backend should store it as,
     * and the value. SqliteBackend treats a null value as a delete.
     */
    public static class Commit {
        private final String        key;
        private final RestrictionType type;
        private final Object        value;

        public Commit(String key, RestrictionType type, Object value) {
            this.key = key;
            this.type = type;
            this.value = value;
        }

        public RestrictionType getType() {
            return type;
        }

        public String getKey() {
            return key;
        }

        public Object getValue() {
            return value;
        }

        @Override
        public String toString() {
            return "Commit{" +
                   "key='" + key + '\'' +
                   ", expectedType=" + type +
                   ", value=" + value +
                   '}';
        }
    }

    private final int                                version;
    /**
     * Set in a finally block, so it becomes true even when getStoredVersion() or onUpgrade()
     * throws; waiters rely on that to stop polling.
     */
    private       AtomicBoolean                      loadFinished = new AtomicBoolean(false);
    private       AtomicBoolean                      loadStarted  = new AtomicBoolean(false);

    public PreferenceBackend(int version) {
        this.version = version;
    }

    public abstract boolean contains(String key);

    public abstract Object get(String key, Object defValue, RestrictionType type);

    public abstract Map<String, Object> getAll();

    public abstract RestrictionType getType(String key);

    public abstract int getStoredVersion();

    /**
     * Returns at once, because every step below runs on a new thread. Any subclass state that
     * getStoredVersion() reads must therefore be assigned before this is called.
     */
    protected void load() {
        System.out.println("BEGIN LOAD");

        new Thread("BACKEND-" + getClass().getSimpleName() + "-load") {
            @Override
            public void run() {
                loadStarted.set(true);
                try {
                    System.out.println("LOAD STARTED");
                    int storedVersion = getStoredVersion();

                    if (storedVersion != version) {
                        // Arguments are passed as (stored version, this backend's version).
                        onUpgrade(storedVersion, version);
                    }
                    System.out.println("LOAD DONE");
                } finally {
                    loadFinished.set(true);
                }
            }
        }.start();
    }

    public boolean isLoaded() {
        return loadFinished.get();
    }

    /**
     * Polls every 2 ms instead of blocking on a lock. If the thread is interrupted, the stack
     * trace is printed and the method returns, possibly before loading has finished.
     */
    public void waitForLoad() {
        try {
            while (!loadFinished.get()) {
                Thread.sleep(2);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public abstract boolean commit(Set<Commit> changes);

    public abstract void clear();

    public abstract boolean remove(Set<String> changes);

    public abstract void onUpgrade(int oldVersion, int newVersion);

}
