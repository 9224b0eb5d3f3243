package com.calrolia.crowwing;

import java.util.Objects;

public final class RecordMethods {
    /**
     * Folds one field into a running hash: 31 times the previous value plus the field's hash, null
     * as 0; previous 1 with hash 5 gives 36.
     */
    public static int hash(int previous, Object field) {
        return (previous * 31) + Objects.hashCode(field);
    }

    /**
     * Field names are semicolon-separated and paired with values by index, giving "Item[label=…,
     * action=…]"; no names gives "Item[]".
     */
    public static String describe(Object[] values, Class<?> type, String names) {
        String[] split;
        if (names.length() == 0) {
            split = new String[0];
        } else {
            split = names.split(";");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(type.getSimpleName()).append("[");
        for (int i = 0; i < split.length; i++) {
            sb.append(split[i]).append("=").append(values[i]);
            if (i != split.length - 1) {
                sb.append(", ");
            }
        }
        return sb.append("]").toString();
    }
}
