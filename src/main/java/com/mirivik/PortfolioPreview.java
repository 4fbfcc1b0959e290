/*
 * A display-only screen: onCreate hands the ImageView and the path extra to
 * UtilityClass.previewPicture, and no state is kept after that.
 */
package com.mirivik;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ImageView;

/**
 * Shows one picture full screen; "path" is the picture URL and "title" the action bar title.
 */
public class PortfolioPreview extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_portfolio_preview);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Both extras are read without checks, so the launching intent must carry them.
        Bundle extras = getIntent().getExtras();
        setTitle(extras.getString("title"));

        ImageView preview = findViewById(R.id.preview);
        UtilityClass.previewPicture(this, preview, extras.getString("path"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
