/*
 * Shows the static SME loans layout and has no behaviour of its own.
 */
package com.mirivik;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SMELoansActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smeloans);
    }
}
