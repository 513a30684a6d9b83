/*
 * Routes the start screen's button taps to the feature screens. The two collage buttons open their
 * screens at once. Every other button opens the gallery for a single picture, using the button's
 * view id as request code. onActivityResult then uses that code to send the chosen path to the
 * matching screen.
 */
package com.km.topphotobackgrounds;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.km.advancescreenbackground.StickerActivity;
import com.km.crazymirror.CrazyMirrorActivity;
import com.km.gallerywithstickerlibrary.gallery.GalleryExtras;
import com.km.gallerywithstickerlibrary.gallery.GalleryTabActivity;
import com.km.smartblend.SmartBlendActivity;
import com.km.topphotobackgrounds.freecollage.StickerActivityFreeCollage;

/**
 * The start: one entry per feature screen. Those that work on a photo pick it in the gallery
 * first; the entry's id is the request code.
 */
public class HomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
    }

    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.buttonTextureCollage:
            // Opens the same sticker screen, with the flag telling it to start as a texture
            // collage without a photo.
            startActivity(new Intent(this, StickerActivity.class).putExtra("iscollage", true));
            break;
        case R.id.buttonFreeCollage:
            startActivity(new Intent(this, StickerActivityFreeCollage.class));
            break;
        default:
            Intent intent = new Intent(this, GalleryTabActivity.class);
            intent.putExtra(GalleryExtras.EXTRA_TITLE, getString(R.string.select_image));
            intent.putExtra(GalleryExtras.EXTRA_SINGLE_SELECTION, true);
            // The view id comes back as requestCode in onActivityResult.
            startActivityForResult(intent, view.getId());
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result without a path, starts nothing; a request code not listed
        // below does nothing either.
        if (resultCode != RESULT_OK || data == null || data.getStringExtra("path") == null) return;
        String path = data.getStringExtra("path");
        switch (requestCode) {
        case R.id.buttonPhotoBackground:
            startActivity(new Intent(this, StickerActivity.class).putExtra("url", path));
            break;
        case R.id.buttonSmartBlend:
            startActivity(new Intent(this, SmartBlendActivity.class).putExtra("url", path));
            break;
        case R.id.buttonCrazyMirror:
            // This screen takes the path under a different extra name than the two screens above.
            startActivity(new Intent(this, CrazyMirrorActivity.class).putExtra("imgPath", path));
            break;
        }
    }
}
