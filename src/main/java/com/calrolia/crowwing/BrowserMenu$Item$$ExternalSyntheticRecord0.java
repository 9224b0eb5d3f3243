package com.calrolia.crowwing;

import java.util.Objects;

public final /* synthetic */ class BrowserMenu$Item$$ExternalSyntheticRecord0 {
    /**
     * Folds one field into a running hash: 31 times the previous value plus the field's hash, null
     * as 0; k 1 with hash 5 gives 36.
     */
    public static /* synthetic */ int hash(int k, Object obj) {
        return (k * 31) + Objects.hashCode(obj);
    }

    /**
     * Field names are semicolon-separated and paired with values by index, giving "Item[label=…,
     * action=…]"; no names gives "Item[]".
     */
    public static /* synthetic */ String describe(Object[] values, Class cls, String str) {
        String[] split;
        if (str.length() == 0) {
            split = new String[0];
        } else {
            split = str.split(";");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(cls.getSimpleName()).append("[");
        for (int i = 0; i < split.length; i++) {
            sb.append(split[i]).append("=").append(values[i]);
            if (i != split.length - 1) {
                sb.append(", ");
            }
        }
        return sb.append("]").toString();
    }
}
