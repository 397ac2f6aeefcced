package com.velvanix.database.orm.schema.constraint.table;

import android.text.TextUtils;

import com.velvanix.database.orm.access.query.Column;
import com.velvanix.database.orm.schema.constraint.ColumnSpec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A key over a list of columns: no two rows hold the same values in all of them (UNIQUE).
 */
public class ColumnListConstraint<C extends Column> implements ColumnSpec {
    private final Set<C> columns;

    public ColumnListConstraint(Set<? extends C> columns) {
        this.columns = Collections.unmodifiableSet(new LinkedHashSet<C>(columns));
    }

    public Set<C> getColumns() {
        return columns;
    }

    @Override
    public String toSql() {
        List<String> names = new ArrayList<>();
        for (C column : columns) names.add(column.getColumnName());
        return "UNIQUE (" + TextUtils.join(", ", names) + ")";
    }
}
