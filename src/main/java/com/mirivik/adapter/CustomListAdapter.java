package com.mirivik.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.mirivik.R;
import com.mirivik.app.AppController;
import com.mirivik.data.FeedItem;

import java.util.List;

/**
 * Menu and list rows: an icon, the name and a count. getProfilePic holds either the name of a
 * drawable (the menus) or a picture URL (the chat list); getCountHype holds the count.
 */
public class CustomListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Activity activity;
    private List<FeedItem> feedItems;

    ImageLoader imageLoader = AppController.getInstance().getImageLoader();

    public CustomListAdapter(Activity activity, List<FeedItem> feedItems) {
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
            convertView = inflater.inflate(R.layout.list_row, null);

        NetworkImageView icon = convertView.findViewById(R.id.icon);
        TextView name = convertView.findViewById(R.id.title);
        TextView count = convertView.findViewById(R.id.count);

        FeedItem item = feedItems.get(position);

        name.setText(item.getName());

        // A null or empty count hides the view, e.g. on the completed row of the requests menu.
        if (!TextUtils.isEmpty(item.getCountHype())) {
            count.setVisibility(View.VISIBLE);
            count.setText(item.getCountHype());
        } else
            count.setVisibility(View.GONE);

        // A drawable of that name is shown as the default image, which NetworkImageView keeps while
        // it has no URL. Otherwise the value is loaded as a URL; an empty one leaves no image.
        int iconId = activity.getResources().getIdentifier(item.getProfilePic(), "drawable", activity.getPackageName());
        icon.setDefaultImageResId(iconId);
        icon.setImageUrl(iconId != 0 ? null : item.getProfilePic(), imageLoader);

        return convertView;
    }
}
