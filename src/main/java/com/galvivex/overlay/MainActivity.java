package com.galvivex.overlay;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Launcher: gets the overlay permission, asks for screen capture and starts OverlayService with
 * the answer. It has no layout and ends as soon as the service is started.
 */
public class MainActivity extends Activity {
    private static final int REQUEST_CAPTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
            finish();
            return;
        }
        MediaProjectionManager manager = getSystemService(MediaProjectionManager.class);
        startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent service = new Intent(this, OverlayService.class)
                .putExtra(OverlayService.EXTRA_RESULT_CODE, resultCode)
                .putExtra(OverlayService.EXTRA_RESULT_DATA, data);
        // Only a granted capture may run as a mediaProjection foreground service.
        if (resultCode == RESULT_OK) {
            startForegroundService(service);
        } else {
            startService(service);
        }
        finish();
    }
}
