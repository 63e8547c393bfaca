package com.aldevex.search;

/**
 * The kind of value a search field holds, named by the "fieldType" entry of a field in the
 * configured search field list.
 */
public enum SearchFieldType {
    OPTION_LIST,
    DATE,
    CHECKBOX,
    MIN_RANGE,
    MAX_RANGE,
    MIN_MAX_RANGE,
    UNKNOWN;

    /**
     * Matches the constant name ignoring case and underscores, so "MinMaxRange" and
     * "MIN_MAX_RANGE" both give MIN_MAX_RANGE. Null and unknown strings give UNKNOWN, never null.
     */
    public static SearchFieldType fromString(String str) {
        if (str != null) {
            String key = str.replace("_", "");
            for (SearchFieldType type : values()) {
                if (type.name().replace("_", "").equalsIgnoreCase(key)) {
                    return type;
                }
            }
        }
        return UNKNOWN;
    }
}
