/*
 * Checks the snapshot parser, and how each parsed snapshot decides OverlayView's visibility.
 */
package com.galvivex.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OverlayModelsTest {

    @Test
    public void snapshotMessageDecidesViewVisibility() throws Exception {
        OverlayView view = new OverlayView(RuntimeEnvironment.getApplication());
        view.setSnapshot(OverlayModels.parseSnapshot("{\"cmd\":\"snapshot\",\"screenWidth\":1080,\"overlayVisible\":true}"));
        assertEquals(View.VISIBLE, view.getVisibility());
        // A screenWidth of 0 hides the view even when overlayVisible is true.
        view.setSnapshot(OverlayModels.parseSnapshot("{\"cmd\":\"snapshot\",\"screenWidth\":0,\"overlayVisible\":true}"));
        assertEquals(View.GONE, view.getVisibility());
        // pointerVisible alone is enough to show the view.
        view.setSnapshot(OverlayModels.parseSnapshot("{\"cmd\":\"snapshot\",\"screenWidth\":1080,\"pointerVisible\":true}"));
        assertEquals(View.VISIBLE, view.getVisibility());
        // The empty snapshot that the service posts when a controller leaves hides the view.
        view.setSnapshot(new OverlayModels.OverlaySnapshot());
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    public void controlVisibleDefaultsToTrue() throws Exception {
        // Control a omits both visible and active; control b sets visible to false.
        OverlayModels.OverlaySnapshot snapshot = OverlayModels.parseSnapshot(
                "{\"controls\":[{\"id\":\"a\",\"kind\":\"button\",\"x\":0.5},{\"id\":\"b\",\"visible\":false}]}");
        OverlayModels.OverlayControl shown = snapshot.controls.get(0);
        assertTrue(shown.visible);
        // A delta of 0 works because 0.5 is exact as a float.
        assertEquals(0.5f, shown.x, 0f);
        assertFalse(shown.active);
        assertFalse(snapshot.controls.get(1).visible);
    }
}
