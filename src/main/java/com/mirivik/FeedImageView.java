package com.mirivik;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * The NetworkImageView of the portfolio and promotion pictures.
 */
public class FeedImageView extends NetworkImageView {

    public FeedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
