package com.mirivik.helper;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Sets a ListView's height to the total height of all its items plus the dividers between them.
 */
public class DynamicListScroll {

    public static void getListViewSize(ListView myListView) {
        ListAdapter myListAdapter = myListView.getAdapter();
        if (myListAdapter == null) {
           //nothing to measure
            return;
        }
        //measure every item to get the total height
        int totalHeight = 0;
        int widthSpec = View.MeasureSpec.makeMeasureSpec(myListView.getWidth(), View.MeasureSpec.AT_MOST);
        for (int size = 0; size < myListAdapter.getCount(); size++) {
            View listItem = myListAdapter.getView(size, null, myListView);
            // An UNSPECIFIED height lets each item take its natural height within the list width.
            listItem.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }
        //setting listview height to fit all items
        ViewGroup.LayoutParams params = myListView.getLayoutParams();
        // n items have n-1 dividers. For example, 3 items of 40px with 2px dividers give 124px.
        params.height = totalHeight + (myListView.getDividerHeight() * Math.max(0, myListAdapter.getCount() - 1));
        myListView.setLayoutParams(params);
       myListView.requestLayout();
    }
    
    
    public static void getListViewSizeBasedFromChildren(ListView myListView) {
        ListAdapter myListAdapter = myListView.getAdapter();
        if (myListAdapter == null) {
            //nothing to measure
            return;
        }
        //measure every item to get the total height
        int totalHeight = 0;
        View listItem=null;
        // UNSPECIFIED width lets items measure at their full natural width instead of the list's
        // width.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(myListView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        for (int size = 0; size < myListAdapter.getCount(); size++) {
        	// The previous item is passed back as convertView, the way list recycling works.
        	listItem = myListAdapter.getView(size, listItem, myListView);
            if (size == 0) {
            	listItem.setLayoutParams(new ViewGroup.LayoutParams(widthSpec, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            listItem.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }
        //setting listview height to fit all items
        ViewGroup.LayoutParams params = myListView.getLayoutParams();
        params.height = totalHeight + (myListView.getDividerHeight() * Math.max(0, myListAdapter.getCount() - 1));
        // Unlike getListViewSize, no requestLayout follows.
        myListView.setLayoutParams(params);
    }

}
