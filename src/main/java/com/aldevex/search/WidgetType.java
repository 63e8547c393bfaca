package com.aldevex.search;

/**
 * The control the filter screen uses for a search field, named by the field's "widgetType" entry
 * or, without one, following from its field type.
 */
public enum WidgetType {
    CHECKBOX,
    DATE_PICKER,
    RANGE_PICKER,
    SLIDER,
    OPTION_PICKER,
    UNKNOWN;

    /**
     * The widget named by widgetType (matched like SearchFieldType.fromString, e.g. "Slider" or
     * "DATE_PICKER"); when that is missing or unknown, the field type's usual widget: a checkbox, a
     * date picker, a range picker for the range types, an option picker for an option list, and
     * UNKNOWN for an unknown field type.
     */
    public static WidgetType getFieldWidgetType(String widgetType, SearchFieldType fieldType) {
        if (widgetType != null) {
            String key = widgetType.replace("_", "");
            for (WidgetType type : values()) {
                if (type != UNKNOWN && type.name().replace("_", "").equalsIgnoreCase(key)) {
                    return type;
                }
            }
        }
        switch (fieldType) {
            case CHECKBOX:
                return CHECKBOX;
            case DATE:
                return DATE_PICKER;
            case MIN_RANGE:
            case MAX_RANGE:
            case MIN_MAX_RANGE:
                return RANGE_PICKER;
            case OPTION_LIST:
                return OPTION_PICKER;
            default:
                return UNKNOWN;
        }
    }
}
