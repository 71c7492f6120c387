/*
 * Stand-in for the phone that hosts the app, run under Robolectric (not part of the plain test
 * run): `mvn -q test -Dtest=OverlayLauncher -Dscreen=PNG -Dseconds=N`. It grants the overlay
 * permission, launches MainActivity, answers its capture request as the system's consent screen
 * does, starts the OverlayService that MainActivity asked for with PNG as the screen, runs the main
 * thread for N seconds, writes target/overlay.png (the overlay window drawn at the display size),
 * prints its path and destroys the service.
 */
package com.galvivex.overlay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class OverlayLauncher {

    /** The phone's part: permission, MainActivity, capture consent with the given answer, the service. */
    static ServiceController<OverlayService> launch(Bitmap screen, int captureResult) {
        ScreenShadow.screen = screen;
        ShadowSettings.setCanDrawOverlays(true);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Bundle token = new Bundle();
        token.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder());
        shadowOf(activity).receiveResult(request.intent, captureResult, new Intent().putExtras(token));
        Intent service = shadowOf(activity).getNextStartedService();
        return Robolectric.buildService(OverlayService.class, service).create().startCommand(0, 1);
    }

    /** The overlay window that the service added. */
    static OverlayView overlayView() {
        return (OverlayView) WindowManagerGlobal.getInstance().getWindowViews().stream()
                .filter(v -> v instanceof OverlayView).findFirst().get();
    }

    /** The overlay window drawn at its laid-out size. */
    static Bitmap render() {
        View view = overlayView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Runs the main thread's queued work until the condition holds or the seconds run out. */
    static boolean idleUntil(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    @Test
    public void run() throws Exception {
        byte[] screen = Files.readAllBytes(Path.of(System.getProperty("screen")));
        ServiceController<OverlayService> service =
                launch(BitmapFactory.decodeByteArray(screen, 0, screen.length), Activity.RESULT_OK);
        idleUntil(() -> false, Integer.getInteger("seconds", 30));
        File file = new File("target/overlay.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            render().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(file.getAbsolutePath());
        service.destroy();
    }
}
