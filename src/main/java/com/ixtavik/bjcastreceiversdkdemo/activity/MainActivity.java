/*
 * onCreate inflates the layout and hands its LinearLayout to a ViewHelper, and onDestroy calls the
 * helper's onDestroy before the Activity's own teardown.
 */
package com.ixtavik.bjcastreceiversdkdemo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.ixtavik.bjcastreceiversdkdemo.R;
import com.ixtavik.bjcastreceiversdkdemo.util.ViewHelper;

/**
 * Shows the cast area: one view per cast, side by side.
 */
public class MainActivity extends Activity {
    /**
     * Left package-private; the tests in this package read it directly.
     */
    ViewHelper viewHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        LinearLayout castLayout = findViewById(R.id.cast_layout);
        viewHelper = new ViewHelper(this, castLayout);
    }

    @Override
    protected void onDestroy() {
        viewHelper.onDestroy();
        super.onDestroy();
    }
}
