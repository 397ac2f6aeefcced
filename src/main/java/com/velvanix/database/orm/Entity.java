package com.velvanix.database.orm;

/**
 * Marks a class whose instances the ORM stores.
 */
public interface Entity {
}
