/*
 * Builds one list row per FeedItem for a chat-style screen, choosing the row layout from the
 * item's file type string. getView first inflates a layout for that type. It then fills the layout
 * in a second chain of checks on the same string. Search cards get a name, availability, job
 * count, description preview and average rating, plus taps that open BusinessPageActivity. Header
 * rows get accent styling, the no-results row opens BusinessCategoryActivity, and all other rows
 * show message text and a converted timestamp. Rows are never recycled, and the card's click
 * handlers reread the list at their position when tapped.
 */
package com.mirivik.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.mirivik.BusinessCategoryActivity;
import com.mirivik.BusinessPageActivity;
import com.mirivik.CircularNetworkImageView;
import com.mirivik.R;
import com.mirivik.UtilityClass;
import com.mirivik.data.FeedItem;

import java.util.List;

public class SabiChatAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Activity activity;
    private List<FeedItem> feedItems;

    /**
     * Shared by all rows and overwritten whenever a LEFT_MSG_IMG row is bound, so it holds the
     * most recently bound card rather than any fixed row; profilePic below is reassigned the same
     * way.
     */
    FeedItem item;
    CircularNetworkImageView profilePic;

    /**
     * Keeps the caller's list reference without copying it, so getCount and getView read whatever
     * that list holds at the moment they run.
     */
    public SabiChatAdapter(Activity activity, List<FeedItem> feedItems) {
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
        // The position doubles as the row id, so an item's id changes when items before it are
        // inserted or removed.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (inflater == null)
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A fresh view is inflated on every call and convertView is ignored, so nothing from a
        // previous row carries over. LEFT_MSG_IMG matches none of these checks and gets
        // search_items, the layout whose ids the card branch below looks up.
        View form;
        if (feedItems.get(position).getFiletype().equals("LEFT_MSG"))
            form = inflater.inflate(R.layout.item_message_left, null);
        else if (feedItems.get(position).getFiletype().equals("RIGHT_MSG"))
            form = inflater.inflate(R.layout.item_message_right, null);
        else if (feedItems.get(position).getFiletype().equals("HEADER_MSG"))
            form = inflater.inflate(R.layout.business_list_header, null);
        else if (feedItems.get(position).getFiletype().equals("NO_RESULT_MSG"))
            form = inflater.inflate(R.layout.no_results_view, null);
        else
            form = inflater.inflate(R.layout.search_items, null);

        if (feedItems.get(position).getFiletype().equals("LEFT_MSG_IMG")) {
            TextView banner_label = form.findViewById(R.id.name);
            banner_label.setPaintFlags(banner_label.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            TextView view_profile = form.findViewById(R.id.viewProfile);
            view_profile.setPaintFlags(view_profile.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            TextView status = form.findViewById(R.id.txtStatusMsg);
            TextView activestatus = form.findViewById(R.id.activestatus);
            TextView points = form.findViewById(R.id.points);
            TextView incentive = form.findViewById(R.id.txtIncentive);
            RatingBar ratingBar = form.findViewById(R.id.ratingBar);
            TextView distance = form.findViewById(R.id.txtDistance);

            profilePic = form.findViewById(R.id.profilePic);
            profilePic.setVisibility(View.GONE);

            item = feedItems.get(position);

            banner_label.setText(feedItems.get(position).getName());

            // Status
            status.setText(feedItems.get(position).getStatus());

            // Points
            points.setText(feedItems.get(position).getViewCount() + " Jobs");

            String status_msg = "";
            // Only the exact string "1" counts as available; any other value shows the offline
            // label and color, and a null value throws on equals.
            if (feedItems.get(position).getShowIdentity().equals("1")) {
                status_msg = "Available";
                activestatus.setTypeface(null, Typeface.BOLD_ITALIC);
                activestatus.setTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.success_msg));
            } else {
                status_msg = "Unavailable.";
                activestatus.setTypeface(activestatus.getTypeface(), Typeface.BOLD_ITALIC);
                activestatus.setTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.offline_color));
            }
            activestatus.setText(status_msg);

            distance.setText(feedItems.get(position).getUserInterests());

            // Incentive
            String bodyContent = feedItems.get(position).getBodyContent();
            // The literal text "null" is treated the same as a missing or empty description, and
            // the view is hidden rather than left blank.
            if (bodyContent != null && !bodyContent.equals("null") && !bodyContent.equals("")) {
                incentive.setVisibility(View.VISIBLE);
                // Long descriptions are cut to their first 100 characters plus a read-more suffix:
                // a 150-character text shows characters 0 to 99 followed by "... Read more", while
                // one of exactly 100 stays whole.
                if (bodyContent.length() > 100)
                    incentive.setText(bodyContent.substring(0, 100).concat("... Read more"));
                else
                    incentive.setText(bodyContent);
            } else {
                incentive.setText("");
                incentive.setVisibility(View.GONE);
            }

            // User Ratings
            float userRating = Float.parseFloat(feedItems.get(position).getCountHype());
            // Both values arrive as strings; Float.parseFloat throws on text that is not a number,
            // so a malformed value fails the whole bind.
            float ratingCount = Float.parseFloat(feedItems.get(position).getViewCount());

            // The bar shows the hype count divided by the view count (the same value shown as
            // jobs): 18 over 4 gives 4.5 stars. A zero in either value shows 0 instead of
            // dividing.
            if (userRating != 0 && ratingCount != 0)
                ratingBar.setRating(userRating / ratingCount);
            else
                ratingBar.setRating(0);

            // Picture source is resolved but not shown; the picture view stays hidden
            if(!TextUtils.isEmpty(feedItems.get(position).getProfilePic())) {
                String picUrl = feedItems.get(position).getProfilePic();
            }else{
                String uri = "android.resource://" + activity.getResources().getString(R.string.app_link) + "/drawable/logo";
                Uri logoUri =  Uri.parse(uri);
            }

            // Each handler looks up feedItems at its captured position only when tapped, so it
            // reads whatever item sits at that index then, not necessarily the one shown when the
            // row was bound.
            banner_label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The extras carry the card's raw values: the phone extra comes from getUrl,
                    // and ratings and totalServices are the same unparsed strings used for the
                    // rating bar.
                    Intent intent = new Intent(activity.getApplicationContext(), BusinessPageActivity.class);
                    intent.putExtra("picture", feedItems.get(position).getProfilePic());
                    intent.putExtra("businessID", feedItems.get(position).getUserId());
                    intent.putExtra("companyName", feedItems.get(position).getName());
                    intent.putExtra("companyPhone", feedItems.get(position).getUrl());
                    intent.putExtra("ratings", feedItems.get(position).getCountHype());
                    intent.putExtra("totalServices", feedItems.get(position).getViewCount());

                    activity.startActivity(intent);
                }
            });

            // Same target and extras as the name tap, so either link opens the same page; a change
            // to one listener needs the same change here.
            view_profile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity.getApplicationContext(), BusinessPageActivity.class);
                    intent.putExtra("picture", feedItems.get(position).getProfilePic());
                    intent.putExtra("businessID", feedItems.get(position).getUserId());
                    intent.putExtra("companyName", feedItems.get(position).getName());
                    intent.putExtra("companyPhone", feedItems.get(position).getUrl());
                    intent.putExtra("ratings", feedItems.get(position).getCountHype());
                    intent.putExtra("totalServices", feedItems.get(position).getViewCount());

                    activity.startActivity(intent);
                }
            });
        } else if (feedItems.get(position).getFiletype().equals("HEADER_MSG")) {
            // Header rows reuse the description field as their title text, colored from the accent
            // and white resources.
            LinearLayout layout = form.findViewById(R.id.search_header_parent);
            layout.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorAccent));
            TextView txt = form.findViewById(R.id.search_header);
            txt.setText(feedItems.get(position).getBodyContent());
            txt.setTextColor(ContextCompat.getColor(activity, R.color.colorWhite));
        } else if (feedItems.get(position).getFiletype().equals("NO_RESULT_MSG")) {
            // Only the card gets a click handler; the underlined link text is styled but has no
            // listener of its own.
            CardView button = form.findViewById(R.id.txtCategoryList);
            TextView txt_apply = form.findViewById(R.id.noResultsLink);
            txt_apply.setPaintFlags(txt_apply.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            txt_apply.setTextColor(ContextCompat.getColor(activity, R.color.bg_slider_screen3));

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity.getApplicationContext(), BusinessCategoryActivity.class);
                    activity.startActivity(intent);
                }
            });
        } else {
            // Reached by LEFT_MSG, RIGHT_MSG and any type not handled above; the text comes from
            // the description field and the time from the item's join-date value.
            TextView tv = form.findViewById(R.id.txtMessage);
            tv.setText(feedItems.get(position).getBodyContent());

            TextView timestamp = form.findViewById(R.id.timestamp);
            timestamp.setText(UtilityClass.convertTimestamp(feedItems.get(position).getDateJoined()));
        }
        // Returns the view for a specific item on the list
        return form;
    }
}
