/*
 * Adapts a list of FeedItem search results to card rows, where an entry whose userId is
 * NO_RESULTS_ID stands for an empty result. getView inflates either the no-results layout or a
 * search card. It fills a card with name, status, availability, job count, interests, a shortened
 * description and an average rating. It also adds a profile picture fetched through the shared
 * Volley ImageLoader or, when none is given, a bundled default avatar. Rows are inflated afresh on
 * every call.
 */
package com.mirivik.adapter;

import android.app.Activity;
import android.content.Context;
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
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.mirivik.CircularNetworkImageView;
import com.mirivik.R;
import com.mirivik.app.AppController;
import com.mirivik.data.FeedItem;

import java.util.List;

public class SearchListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Activity activity;
    private List<FeedItem> feedItems;

    FeedItem item;
    /**
     * Taken from the AppController singleton when the adapter is created; getView fetches it again
     * if it was null then.
     */
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    CircularNetworkImageView profilePic;
    String APPURL;

    public SearchListAdapter(Activity activity, List<FeedItem> feedItems) {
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (inflater == null)
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View form;
        // A userId of exactly "NO_RESULTS_ID" marks the placeholder row; the same test picks the
        // fill-in branch below, so the two checks must stay in step.
        if(feedItems.get(position).getUserId().equals("NO_RESULTS_ID"))
            form = inflater.inflate(R.layout.no_results_view, null);
        else
            form = inflater.inflate(R.layout.search_items, null);

        if (imageLoader == null)
            imageLoader = AppController.getInstance().getImageLoader();

        APPURL=activity.getResources().getString(R.string.base_url);

        // The placeholder row only gets its link styled; no click handler is attached here.
        if(feedItems.get(position).getUserId().equals("NO_RESULTS_ID")) {
            CardView button = form.findViewById(R.id.txtCategoryList);
            TextView txt_apply = form.findViewById(R.id.noResultsLink);
            txt_apply.setPaintFlags(txt_apply.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            txt_apply.setTextColor(ContextCompat.getColor(activity, R.color.bg_slider_screen3));
        } else {
            TextView banner_label = form.findViewById(R.id.name);
            banner_label.setPaintFlags(banner_label.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            TextView view_profile = form.findViewById(R.id.viewProfile);
            view_profile.setPaintFlags(view_profile.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            TextView status =form.findViewById(R.id.txtStatusMsg);
            TextView activeStatus = form.findViewById(R.id.activestatus);
            TextView points = form.findViewById(R.id.points);
            TextView txtIncentive = form.findViewById(R.id.txtIncentive);
            RatingBar ratingBar = form.findViewById(R.id.ratingBar);
            TextView txtdistance = form.findViewById(R.id.txtDistance);

            profilePic = form.findViewById(R.id.profilePic);

            // item is a shared field reassigned on every card bind, and this branch reads it right
            // after assignment.
            item = feedItems.get(position);

            banner_label.setText(item.getName());

            // Status
            status.setText(item.getStatus());

            // Points
            points.setText(item.getViewCount() + " Jobs");

            String status_msg = "";
            // Available only for the exact string "1"; any other value gets the offline text and
            // color.
            if (item.getShowIdentity().equals("1")) {
                status_msg = "Available";
                activeStatus.setTypeface(null, Typeface.BOLD_ITALIC);
                activeStatus.setTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.success_msg));
            } else {
                status_msg = "Unavailable.";
                activeStatus.setTypeface(activeStatus.getTypeface(), Typeface.BOLD_ITALIC);
                activeStatus.setTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.offline_color));
            }
            activeStatus.setText(status_msg);

            // Interests go in the distance field; TextUtils.isEmpty covers both null and empty,
            // and GONE removes the view from the layout instead of leaving blank space.
            if(!TextUtils.isEmpty(item.getUserInterests())){
                txtdistance.setVisibility(View.VISIBLE);
                txtdistance.setText(item.getUserInterests());
            } else
                txtdistance.setVisibility(View.GONE);

            // Incentive
            String bodyContent = item.getBodyContent();
            if (bodyContent != null && !bodyContent.equals("null") && !bodyContent.equals("")) {
                txtIncentive.setVisibility(View.VISIBLE);
                // Over 100 characters, the text becomes the first 100 plus "... Read more": a
                // 120-character text shows 100 characters and the suffix.
                if (bodyContent.length() > 100)
                    txtIncentive.setText(bodyContent.substring(0, 100).concat("... Read more"));
                else
                    txtIncentive.setText(bodyContent);
            } else {
                txtIncentive.setText("");
                txtIncentive.setVisibility(View.GONE);
            }

            // User Ratings
            float userRating = Float.parseFloat(item.getCountHype());
            float ratingCount = Float.parseFloat(item.getViewCount());

            // Average rating is hype count divided by view count: 9 over 3 gives 3.0. Either value
            // at zero shows 0, and a non-numeric string makes Float.parseFloat throw.
            if (userRating != 0 && ratingCount != 0)
                ratingBar.setRating(userRating / ratingCount);
            else
                ratingBar.setRating(0);

            // Add Picture
            if(!TextUtils.isEmpty(item.getProfilePic())) {
                String picUrl = item.getProfilePic();
                // A non-empty picture value is treated as a URL and loaded by the network image
                // view through the shared ImageLoader.
                profilePic.setImageUrl(picUrl, imageLoader);
            }else{
                // Without a picture, the avatar comes from the bundled default_avatar drawable,
                // addressed as an android.resource URI built from the app_link string.
                String uri = "android.resource://" + activity.getResources().getString(R.string.app_link) + "/drawable/default_avatar";
                Uri avatarUri =  Uri.parse(uri);
                profilePic.setImageURI(avatarUri);
            }
        }
        return form;
    }
}
