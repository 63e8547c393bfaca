package com.aldevex.search;

/**
 * The row layout a filter screen row uses (see SearchCriteriaAdapter).
 */
public enum SearchCriteriaRowType {
    DefaultRow,
    ToggleRow,
    SpinnerRow,
    SliderRow,
    DateRow,
    CheckedRow,
    MultiSelectRow,
    AutofillTextRow
}
