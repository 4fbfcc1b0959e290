/*
 * Binds a list of FeedItem portfolio entries to list rows, filling in title, price range, relative
 * upload time, description, website and image for each one. Tapping the image opens
 * PortfolioPreview with the entry's image path and title. The delete button is shown only when the
 * entry's user id equals the businessID passed in. After a confirmation, delete removes the
 * entry's "Portfolio" database node, then its stored image if it has one. The adapter keeps the
 * caller's list, so removing an entry from it and calling notifyDataSetChanged changes both the
 * list and the screen.
 */
package com.mirivik.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.mirivik.FeedImageView;
import com.mirivik.PortfolioPreview;
import com.mirivik.R;
import com.mirivik.app.AppController;
import com.mirivik.data.FeedItem;

import java.sql.Timestamp;
import java.util.List;

public class PortfolioAdapter extends BaseAdapter {
	private Activity activity;
	private LayoutInflater inflater;
	private List<FeedItem> feedItems;
	/**
	 * Taken from AppController when the adapter is built; getView fetches it again if it is still
	 * null.
	 */
	ImageLoader imageLoader = AppController.getInstance().getImageLoader();
	String APPURL;
	/**
	 * Overwritten by every getView call, so it only holds the most recently bound row; the click
	 * handlers read feedItems by position instead.
	 */
	FeedItem item;
	/**
	 * Compared with each entry's user id to decide whether that row's delete button is visible.
	 */
	private String businessID;


	public PortfolioAdapter(Activity activity, List<FeedItem> feedItems, String businessID) {
		this.activity = activity;
		this.feedItems = feedItems;
		this.businessID = businessID;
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
		// The id is just the position, so it does not stay with an entry once rows are removed.
		return position;
	}

	/**
	 * Both fields are reassigned on every getView call, and the delete callback reads storage when
	 * it runs.
	 */
	FirebaseStorage storage;
	StorageReference storageReference;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {


		// The inflater is looked up once and reused for later rows.
		if (inflater == null)
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Recycled rows keep their earlier state, so every visibility below is set in both
		// branches rather than only when showing a view.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.portfolio_items, null);

		if (imageLoader == null)
			imageLoader = AppController.getInstance().getImageLoader();

		APPURL = activity.getResources().getString(R.string.base_url);

		final TextView profileName = convertView.findViewById(R.id.name);
		final TextView priceRange = convertView.findViewById(R.id.price);
		final TextView timestamp = convertView.findViewById(R.id.timestamp);
		final TextView websiteURL = convertView.findViewById(R.id.website);
		final TextView statusMsg = convertView.findViewById(R.id.txtDescription);
		final Button delete = convertView.findViewById(R.id.delete);
		final FeedImageView feedImageView = convertView
				.findViewById(R.id.feedImage1);

		storage = FirebaseStorage.getInstance();
		storageReference = storage.getReference();
		item = feedItems.get(position);


		String dateJoined = feedItems.get(position).getDateJoined();
		// Timestamp.valueOf accepts only the JDBC form yyyy-mm-dd hh:mm:ss[.fffffffff] and throws
		// IllegalArgumentException for any other text.
		Timestamp stamp = Timestamp.valueOf(dateJoined);
		long uploadedTime = stamp.getTime();

        long now = System.currentTimeMillis();
        profileName.setText((feedItems.get(position).getStatus()));

        // Gives a phrase such as "5 minutes ago" measured back from now; with second resolution,
        // ages under a minute are shown in seconds.
        CharSequence timeAgo =  DateUtils.getRelativeTimeSpanString(uploadedTime, now, DateUtils.SECOND_IN_MILLIS);
		priceRange.setText("Price Range: " + feedItems.get(position).getPostTags());
		timestamp.setText("Uploaded: " + timeAgo.toString());

		// An empty description hides the text view so the row takes no space for it.
		if(!(feedItems.get(position).getDescription()).equals("")) {

			statusMsg.setVisibility(View.VISIBLE);
			statusMsg.setText(feedItems.get(position).getDescription());

		}else{

			statusMsg.setVisibility(View.GONE);

		}

		if(!(feedItems.get(position).getUrl()).equals("")) {

			websiteURL.setVisibility(View.VISIBLE);
			websiteURL.setText(feedItems.get(position).getUrl());

		}else{

			websiteURL.setVisibility(View.GONE);

		}

		String image = feedItems.get(position).getProfilePic();

		// An empty image URL hides the image view, but the click listener below is still attached.
		if (!image.equals("")) {

			feedImageView.setVisibility(View.VISIBLE);
			feedImageView.setImageUrl(image, imageLoader);

		} else {

			feedImageView.setVisibility(View.GONE);

		}
		// The entry is read by position when the click happens, not when the row was bound.
		feedImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

					Intent preview = new Intent(activity.getApplicationContext(), PortfolioPreview.class);
					preview.putExtra("path",feedItems.get(position).getProfilePic());
					preview.putExtra("title",feedItems.get(position).getStatus());
					activity.startActivity(preview);



			}
		});


		// Only the business that owns an entry can see its delete button.
		if(!feedItems.get(position).getUserId().equals(businessID)){

			delete.setVisibility(View.GONE);

		}else{

			delete.setVisibility(View.VISIBLE);

		}

		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {


				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("Delete Record")
						.setMessage("Delete "+feedItems.get(position).getStatus()+"?")
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								// Shown for the whole asynchronous delete and dismissed in every
								// completion branch.
								final ProgressDialog progressDialog = new ProgressDialog(activity);
								progressDialog.setTitle("Deleting...");
								progressDialog.show();
								// The entry object is captured now, so the later remove works on
								// that object even if positions shift before the callbacks run.
								final FeedItem entry = feedItems.get(position);
								// Writing null to Portfolio/<bodyContent> deletes that node; the
								// listener gets a non-null error only if the write failed.
								DatabaseReference path = FirebaseDatabase.getInstance().getReference();
								// The image is deleted and the local row removed only after the
								// database removal succeeded.
								path.child("Portfolio").child(feedItems.get(position).getBodyContent()).setValue(null, new DatabaseReference.CompletionListener() {
									@Override
									public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
										// On a database error the list and the stored image are
										// both left as they were.
										if (databaseError != null) {
											progressDialog.dismiss();
											Toast.makeText(activity, "Something went wrong: " + databaseError.getMessage(), Toast.LENGTH_SHORT).show();
											return;
										}
										if(!TextUtils.isEmpty(entry.getProfilePic())) {

											// The saved image URL is turned back into a storage
											// reference, so this path relies on it being a
											// Firebase Storage URL.
											StorageReference storageReference = storage.
													getReferenceFromUrl(entry.getProfilePic());
											storageReference.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
												@Override
												public void onSuccess(Void aVoid) {
													progressDialog.dismiss();
													Toast.makeText(activity, "Record was deleted successfully", Toast.LENGTH_SHORT).show();
													feedItems.remove(entry);
													notifyDataSetChanged();

												}
											}).addOnFailureListener(new OnFailureListener() {

												@Override
												public void onFailure(@NonNull Exception exception) {
													progressDialog.dismiss();
													Toast.makeText(activity, "Something went wrong: " + exception.getMessage(), Toast.LENGTH_SHORT).show();
													// The record is already gone, so its row goes too.
													feedItems.remove(entry);
													notifyDataSetChanged();
												}
											});

										}else{


											// With no image there is nothing more to delete, so
											// the row is removed at once.
											progressDialog.dismiss();
											Toast.makeText(activity, "Record was deleted successfully", Toast.LENGTH_SHORT).show();
											feedItems.remove(entry);
											notifyDataSetChanged();

										}
									}
								});

							}
						})
						.setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								// Closes the dialog without deleting anything.
								dialog.cancel();

							}
						});
// Create the AlertDialog object and show it
				builder.create().show();



			}
		});



		return convertView;

	}

}
