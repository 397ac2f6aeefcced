package com.velvanix.database.orm.schema.sql;

import android.text.TextUtils;

import com.velvanix.database.orm.access.query.ValueFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Conditions that must all hold: "a = ? AND b = ?", with their values as the bound arguments.
 */
public class ConditionSet {
    private final Set<ValueFactory.Condition> conditions;

    /**
     * @param conditions the set that holds the conditions; it decides their order
     */
    public ConditionSet(Set<ValueFactory.Condition> conditions) {
        this.conditions = conditions;
    }

    public void add(ValueFactory.Condition condition) {
        conditions.add(condition);
    }

    public Set<ValueFactory.Condition> getConditions() {
        return conditions;
    }

    public ValueFactory.Condition[] asArray() {
        return conditions.toArray(new ValueFactory.Condition[conditions.size()]);
    }

    /**
     * The conditions joined by AND, with a "?" for each value; with where, preceded by "WHERE".
     * No conditions give "".
     */
    public String toSql(boolean where) {
        if (conditions.isEmpty()) return "";
        List<String> parts = new ArrayList<>();
        for (ValueFactory.Condition condition : conditions) parts.add(condition.toSql());
        return (where ? "WHERE " : "") + TextUtils.join(" AND ", parts);
    }

    /**
     * The values to bind to toSql's placeholders, in the same order.
     */
    public String[] getArguments() {
        List<String> arguments = new ArrayList<>();
        for (ValueFactory.Condition condition : conditions) arguments.add(condition.getValue());
        return arguments.toArray(new String[arguments.size()]);
    }
}
