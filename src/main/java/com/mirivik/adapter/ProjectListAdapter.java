/*
 * Binds FeedItem entries that describe project requests to rows of project_list_items, with labels
 * chosen by the viewer string. A viewer of "customer" sees a "Business:" name and a "Request:"
 * prefix, and any other viewer sees "Customer:" and "Wants:". Long descriptions are cut, the
 * posted date is formatted through UtilityClass, and the status label's text and colour come from
 * the item's status.
 */
package com.mirivik.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mirivik.R;
import com.mirivik.UtilityClass;
import com.mirivik.data.FeedItem;

import java.util.List;

public class ProjectListAdapter extends BaseAdapter {

	String APPURL;
	FeedItem item;
	private Activity activity;
	private LayoutInflater inflater;
	private List<FeedItem> feedItems;
	/**
	 * Only the value "customer" changes the labels; every other value gets the alternative
	 * wording.
	 */
	private String viewer;

	public ProjectListAdapter(Activity activity, List<FeedItem> feedItems, String viewer) {
		this.activity = activity;
		this.feedItems = feedItems;
		this.viewer = viewer;
	}

	@Override
	public int getCount() {
		return feedItems.size();
	}

	@Override
	public Object getItem(int location) {
		return feedItems.get(location);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (inflater == null)
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A recycled row is reused as is, and every text below is overwritten for the new
		// position.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.project_list_items, null);


		APPURL = activity.getResources().getString(R.string.base_url);

		final TextView profileName = convertView.findViewById(R.id.txtName);
		final TextView statusMsg = convertView.findViewById(R.id.txtDescription);
		final TextView budgetMsg = convertView.findViewById(R.id.txtBudget);
		final TextView deliverMsg = convertView.findViewById(R.id.txtDeliver);
		final TextView dateMsg = convertView.findViewById(R.id.txtDate);
		final TextView statusID = convertView.findViewById(R.id.txtStatus);
        final TextView requestID = convertView.findViewById(R.id.requestID);


			item = feedItems.get(position);

			// The label says request id, but the value shown is the item's user id field.
			requestID.setText("Request ID: "+item.getUserId());
			profileName.setText((viewer.equals("customer") ? "Business: ":"Customer: ")+ item.getName());
            budgetMsg.setText("Budget: " + item.getCountHype());
			deliverMsg.setText("Delivery: " + item.getTimeStamp());


        String description = item.getDescription();

        // A 250-character description becomes the prefix, then its first 200 characters, then "...
        // Read more"; a description of exactly 200 characters is kept whole.
        if (description.length()>200){

            description =((viewer.equals("customer") ? "Request: ":"Wants: ") + description.substring(0, 200).concat("... Read more"));

        }else{

            description = ((viewer.equals("customer") ? "Request: ":"Wants: ") + description);

        }

		statusMsg.setText(description);
		dateMsg.setText("Posted: " + UtilityClass.convertTimestamp(item.getDateJoined()));

        // Statuses other than these three leave the status view's text, colour and style as they
        // were on the recycled row.
        if(item.getStatus().equals("pending")) {

            statusID.setText("PENDING");
            // A null typeface means the default family in bold italic, while "active" uses the
            // description's typeface and "completed" keeps whatever style the view already has.
            statusID.setTypeface(null, Typeface.BOLD_ITALIC);
            statusID.setTextColor(ContextCompat.getColor(activity.getApplicationContext(),R.color.colorWarning));

        }else if (item.getStatus().equals("active")){

            statusID.setText("ACTIVE");
            statusID.setTypeface(statusMsg.getTypeface(), Typeface.BOLD_ITALIC);
            statusID.setTextColor(ContextCompat.getColor(activity.getApplicationContext(),R.color.colorAccent));

        }else if(item.getStatus().equals("completed")){

            statusID.setText("COMPLETED");
            statusID.setTextColor(ContextCompat.getColor(activity.getApplicationContext(),R.color.colorPrimary));

        }


		return convertView;



	}

}
