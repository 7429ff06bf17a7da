package com.zenralix.sticker;

import android.text.TextUtils;

/**
 * Joins SQL where-clauses with AND. Each clause keeps its own "?" placeholders, so the
 * selection arguments are given in the order of the clauses.
 */
public class SelectionBuilder {

    /**
     * Empty or null clauses are skipped; null when none is left.
     */
    public static String build(String... clauses) {
        StringBuilder selection = new StringBuilder();
        for (String clause : clauses) {
            if (TextUtils.isEmpty(clause)) {
                continue;
            }
            if (selection.length() > 0) {
                selection.append(" AND ");
            }
            selection.append('(').append(clause).append(')');
        }
        return selection.length() > 0 ? selection.toString() : null;
    }

    public static String combineSelection(String first, String second) {
        return build(first, second);
    }
}
