package com.mirivik.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.mirivik.R;
import com.mirivik.UtilityClass;
import com.mirivik.data.FeedItem;

import java.util.List;

/**
 * Review rows, with the fields as CustomerReviewActivity maps them: getName is the customer name,
 * getDescription the review, getCountHype the rating and getDateJoined the completion time in
 * milliseconds.
 */
public class CustomerReviewAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Activity activity;
    private List<FeedItem> feedItems;

    public CustomerReviewAdapter(Activity activity, List<FeedItem> feedItems) {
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
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (inflater == null)
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null)
            convertView = inflater.inflate(R.layout.list_customer_review, null);

        TextView name = convertView.findViewById(R.id.name);
        TextView review = convertView.findViewById(R.id.review);
        RatingBar ratingBar = convertView.findViewById(R.id.ratingBar);
        TextView timestamp = convertView.findViewById(R.id.timestamp);

        FeedItem item = feedItems.get(position);

        name.setText(item.getName());
        review.setText(item.getDescription());
        // The rating is a whole number of stars stored as a string, e.g. "4".
        ratingBar.setRating(Float.parseFloat(item.getCountHype()));
        timestamp.setText(UtilityClass.convertTimestamp(item.getDateJoined()));

        return convertView;
    }
}
