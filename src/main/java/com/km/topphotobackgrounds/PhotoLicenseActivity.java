package com.km.topphotobackgrounds;

import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.TextView;

/**
 * Shows the licence text of a photo, given as extra "license"; web addresses in it are links.
 */
public class PhotoLicenseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setAutoLinkMask(Linkify.WEB_URLS);
        text.setText(getIntent().getStringExtra("license"));
        setContentView(text);
    }
}
