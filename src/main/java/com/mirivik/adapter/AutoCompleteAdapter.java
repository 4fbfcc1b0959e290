package com.mirivik.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Suggestions for the chat input's keywords, one line each. ArrayAdapter's own filter matches the
 * typed word against the start of any word of a suggestion.
 */
public class AutoCompleteAdapter<T> extends ArrayAdapter<T> {

    public AutoCompleteAdapter(Context context, List<T> items) {
        super(context, android.R.layout.simple_dropdown_item_1line, items);
    }
}
