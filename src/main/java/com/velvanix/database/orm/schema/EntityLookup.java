package com.velvanix.database.orm.schema;

import com.velvanix.database.orm.Entity;
import com.velvanix.database.orm.mapping.EntityDescription;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Looks up, once per entity class, a default instance of it and its description.
 */
public final class EntityLookup {
    private static final Map<Class<?>, Entity> INSTANCES = new HashMap<>();
    private static final Map<Class<?>, EntityDescription<?>> DESCRIPTIONS = new HashMap<>();

    private EntityLookup() {
    }

    /**
     * An instance made with the class's no-argument constructor (which may be private), holding the
     * fields' default values; null when the class has no such constructor or it throws. It is
     * shared: read it, don't change it.
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T extends Entity> T getInstance(Class<T> entityClass) {
        if (!INSTANCES.containsKey(entityClass)) {
            T instance = null;
            try {
                Constructor<T> constructor = entityClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                instance = constructor.newInstance();
            } catch (ReflectiveOperationException ignored) {
            }
            INSTANCES.put(entityClass, instance);
        }
        return (T) INSTANCES.get(entityClass);
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T extends Entity> EntityDescription<T> getDescription(Class<T> entityClass) {
        EntityDescription<T> description = (EntityDescription<T>) DESCRIPTIONS.get(entityClass);
        if (description == null) {
            description = new EntityDescription<>(entityClass);
            DESCRIPTIONS.put(entityClass, description);
        }
        return description;
    }
}
