/*
 * Describes one search criterion row: a key, an optional value and a row type. A position, an
 * enabled flag, option strings and a Bundle of extras can be set after construction.
 */
package com.aldevex.models;

import android.os.Bundle;

import com.aldevex.search.SearchCriteriaRowType;

public class SearchCriteria {

	private String key;
	private String value;
	private SearchCriteriaRowType rowType;
	/**
	 * Until the setters run, index is 0, enabled is false, and options and extras are null.
	 */
	private int index;
	private boolean enabled;
	private String[] options;
	private Bundle extras;

	/**
	 * The value stays null with this constructor.
	 */
	public SearchCriteria(String label, SearchCriteriaRowType rowType) {
		this.key = label;
		this.rowType = rowType;
	}

	public SearchCriteria(String label, String value, SearchCriteriaRowType rowType) {
		this.key = label;
		this.value = value;
		this.rowType = rowType;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public SearchCriteriaRowType getRowType() {
		return rowType;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String[] getOptions() {
		return options;
	}

	public void setOptions(String[] options) {
		// The array itself is stored, so later changes by the caller show through getOptions.
		this.options = options;
	}

	public Bundle getExtras() {
		return extras;
	}

	public void setExtras(Bundle extras) {
		this.extras = extras;
	}
}
