/*
 * Walks the launcher screen through its five entry buttons, following each started intent by hand.
 * Entries that need a photo first open the gallery, where the test taps the photo it wrote to
 * Pictures and forwards the gallery's result back to the launcher, which must then start the real
 * screen with that path in the expected extra. Each screen is then built and backed out of, and
 * the launcher must stay open.
 */
package com.km.topphotobackgrounds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.km.advancescreenbackground.StickerActivity;
import com.km.crazymirror.CrazyMirrorActivity;
import com.km.gallerywithstickerlibrary.gallery.GalleryTabActivity;
import com.km.smartblend.SmartBlendActivity;
import com.km.topphotobackgrounds.freecollage.StickerActivityFreeCollage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void launcherOpensEveryScreenWithAPhotoPickedFromPicturesAndBackReturnsToIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File photo = TestUtil.writePng(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "photo.png"), 80, 120, 0);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();

        // The three arrays are read by the same index: button, the screen it must end on, and the
        // extra that carries the photo path, null for entries that open without a photo.
        int[] entries = { R.id.buttonPhotoBackground, R.id.buttonTextureCollage, R.id.buttonSmartBlend, R.id.buttonCrazyMirror, R.id.buttonFreeCollage };
        Class<?>[] screens = { StickerActivity.class, StickerActivity.class, SmartBlendActivity.class, CrazyMirrorActivity.class, StickerActivityFreeCollage.class };
        String[] photoExtras = { "url", null, "url", "imgPath", null };
        for (int i = 0; i < entries.length; i++) {
            home.findViewById(entries[i]).performClick();
            Intent started = shadowOf(home).getNextStartedActivity();
            if (photoExtras[i] != null) {
                // the photo is picked in the gallery first
                assertEquals(GalleryTabActivity.class.getName(), started.getComponent().getClassName());
                GalleryTabActivity gallery = Robolectric.buildActivity(GalleryTabActivity.class, started).setup().get();
                View decor = gallery.getWindow().getDecorView();
                // Gallery thumbnails load off the main thread and carry the file path as their
                // tag, so the test waits for the tagged view to appear.
                TestUtil.waitFor(() -> decor.findViewWithTag(photo.getPath()) != null);
                decor.findViewWithTag(photo.getPath()).performClick();
                assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
                shadowOf(home).receiveResult(started, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
                started = shadowOf(home).getNextStartedActivity();
                assertEquals(photo.getPath(), started.getStringExtra(photoExtras[i]));
            } else if (i == 1) {
                assertTrue(started.getBooleanExtra("iscollage", false));
            }
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), started).setup().get();
            // Up to three presses, because a screen may close an open panel or bar before it
            // finishes.
            for (int back = 0; back < 3 && !screen.isFinishing(); back++) screen.onBackPressed();
            assertTrue(screen.isFinishing());
            assertFalse(home.isFinishing());
        }
    }
}
