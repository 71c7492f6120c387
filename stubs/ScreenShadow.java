/*
 * Stand-in for the phone's screen, which Robolectric lacks: a Robolectric shadow of
 * MediaProjection whose createVirtualDisplay makes the real virtual display, then draws the bitmap
 * set in `screen` into the capture surface once, as the device's compositor would. Registered for
 * every run in src/test/resources/robolectric.properties. It does nothing more.
 */
package com.galvivex.overlay;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(MediaProjection.class)
public class ScreenShadow {
    /** What the screen shows; null draws nothing. */
    public static volatile Bitmap screen;

    @RealObject
    private MediaProjection realProjection;

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                  Surface surface, VirtualDisplay.Callback callback, Handler handler) {
        VirtualDisplay display = reflector(Projection.class, realProjection)
                .createVirtualDisplay(name, width, height, dpi, flags, surface, callback, handler);
        Bitmap shown = screen;
        if (shown != null) {
            Canvas canvas = surface.lockHardwareCanvas();
            canvas.drawBitmap(shown, 0, 0, null);
            surface.unlockCanvasAndPost(canvas);
        }
        return display;
    }

    @ForType(MediaProjection.class)
    interface Projection {
        @Direct
        VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                            Surface surface, VirtualDisplay.Callback callback, Handler handler);
    }
}
