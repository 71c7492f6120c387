/*
 * Uses Robolectric to check MainActivity's two launch paths. Without overlay permission, the
 * activity opens the system permission screen for its own package and finishes. With permission,
 * it requests capture consent, and a granted answer starts OverlayService with the result code and
 * the consent Intent attached.
 */
package com.galvivex.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void withoutOverlayPermissionOpensPermissionScreen() {
        // The permission state is set explicitly in each test rather than relying on a default.
        ShadowSettings.setCanDrawOverlays(false);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.getAction());
        // The expected URI is "package:" followed by the test app's own package name.
        assertEquals(Uri.parse("package:com.galvivex.overlay"), started.getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantedCaptureStartsServiceWithTheAnswer() {
        ShadowSettings.setCanDrawOverlays(true);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Compared by component because each call builds a new Intent, and Intent does not
        // override equals.
        Intent consent = activity.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent();
        assertEquals(consent.getComponent(), request.intent.getComponent());

        Bundle token = new Bundle();
        // The consent result carries a binder under EXTRA_MEDIA_PROJECTION, which the test later
        // expects to find in the service intent.
        token.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtras(token));

        // The RESULT_OK path uses startForegroundService, and the shadow also records that call as
        // a started service.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(OverlayService.class.getName(), service.getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, service.getIntExtra(OverlayService.EXTRA_RESULT_CODE, 0));
        Intent data = service.getParcelableExtra(OverlayService.EXTRA_RESULT_DATA);
        assertTrue(data.hasExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION));
        assertTrue(activity.isFinishing());
    }
}
