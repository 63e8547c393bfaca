/*
 * Base class for list adapters that builds one layout inflater from the given context for
 * subclasses to make rows with, and reports each row's position as its id.
 */
package com.aldevex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

/**
 * Base of the list adapters for rows loaded from the MLS APIs; gives them an inflater. Item ids
 * are the positions.
 */
public abstract class BaseApiAdapter extends BaseAdapter {

    protected LayoutInflater inflater;

    public BaseApiAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public long getItemId(int position) {
        // Ids follow positions, so an item's id changes when rows before it are added or removed.
        return position;
    }
}
