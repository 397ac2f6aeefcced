package com.velvanix.database.orm.access.write;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Operations to write one entity, run in order in one transaction: those added before, the
 * entity's own, then those added after.
 */
public class SqlOperationQueue {
    private final boolean update;
    private final List<SqlOperation> before = new ArrayList<>();
    private final List<SqlOperation> operations = new ArrayList<>();
    private final List<SqlOperation> after = new ArrayList<>();

    /**
     * @param update true when the queue updates an entity that is already stored, false when it
     *               inserts one
     */
    public SqlOperationQueue(boolean update) {
        this.update = update;
    }

    public boolean isUpdate() {
        return update;
    }

    public void addBefore(SqlOperation operation) {
        before.add(operation);
    }

    public void add(SqlOperation operation) {
        operations.add(operation);
    }

    public void addAfter(SqlOperation operation) {
        after.add(operation);
    }

    public boolean isEmpty() {
        return before.isEmpty() && operations.isEmpty() && after.isEmpty();
    }

    /**
     * Runs every operation on db in one transaction, then empties the queue. If one throws, the
     * transaction is rolled back and the queue is kept.
     */
    public void execute(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            for (SqlOperation operation : before) operation.execute(db);
            for (SqlOperation operation : operations) operation.execute(db);
            for (SqlOperation operation : after) operation.execute(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        before.clear();
        operations.clear();
        after.clear();
    }

    /**
     * One write; its name says what it does.
     */
    public abstract static class SqlOperation {
        private final String name;

        public SqlOperation(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        protected abstract void execute(SQLiteDatabase db);

        @Override
        public String toString() {
            return name;
        }
    }
}
