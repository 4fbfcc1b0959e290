/*
 * Binds each FeedItem of the caller's list to one vocabulary row, adding a label in front of each
 * field. The adapter holds the caller's list rather than a copy. Changes show after the caller
 * edits that list and notifies the adapter.
 */
package com.mirivik.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mirivik.R;
import com.mirivik.data.FeedItem;

import java.util.List;

/**
 * Vocabulary rows, with the fields as LibraryWordsActivity maps them: getName is the caption,
 * getUrl the type, getPostTags the category, getDescription the response and getCountHype the
 * usage count.
 */
public class LibraryWordsAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Activity activity;
    private List<FeedItem> feedItems;

    public LibraryWordsAdapter(Activity activity, List<FeedItem> feedItems) {
        this.activity = activity;
        this.feedItems = feedItems;
    }

    @Override
    public int getCount() {
        return feedItems.size();
    }

    @Override
    public Object getItem(int i) {
        return feedItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so it does not stay with an entry when the list changes.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Fetched on the first row and reused for the rows after it.
        if (inflater == null)
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row is reused as it is; all five texts are set again below, so nothing from
        // its last entry remains.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.list_library_words, null);

        TextView caption = convertView.findViewById(R.id.caption);
        TextView type = convertView.findViewById(R.id.type);
        TextView category = convertView.findViewById(R.id.category);
        TextView response = convertView.findViewById(R.id.response);
        TextView usageCount = convertView.findViewById(R.id.usagecount);

        FeedItem item = feedItems.get(position);

        caption.setText(item.getName());
        type.setText("Type: " + item.getUrl());
        category.setText("Category: " + item.getPostTags());
        response.setText("Response: " + item.getDescription());
        // A count that was never set prints as "Used null Times".
        usageCount.setText("Used " + item.getCountHype() + " Times");

        return convertView;
    }
}
