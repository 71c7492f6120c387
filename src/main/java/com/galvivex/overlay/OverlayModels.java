/*
 * Turns one controller "snapshot" line into plain holders that the overlay draws from.
 * parseSnapshot reads the root keys into an OverlaySnapshot, then builds one OverlayControl for
 * each entry of the "controls" array, in array order. The holders carry no logic. OverlayService
 * parses on its link thread and posts the finished object to the main thread for
 * OverlayView.setSnapshot.
 */
package com.galvivex.overlay;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the controller's "snapshot" message tells the overlay to draw. A new OverlaySnapshot shows
 * nothing.
 */
final class OverlayModels {

    /**
     * Only static members are used; the class is never instantiated.
     */
    private OverlayModels() {}

    static class OverlaySnapshot {
        int screenWidth;
        boolean overlayVisible;
        boolean pointerVisible;
        float pointerX, pointerY;
        boolean mappingMode;
        boolean editMode;
        boolean mouseLook;
        /**
         * Starts empty and stays empty when the message has no "controls" array.
         */
        List<OverlayControl> controls = new ArrayList<>();
    }

    static class OverlayControl {
        String id;
        String kind;
        String label;
        float x, y;
        float radius;
        boolean visible;
        boolean active;
        float targetX, targetY;
    }

    /**
     * Throws on malformed JSON or when a control is not an object. A missing key takes the Java
     * default, except a control's "visible", which defaults to true.
     */
    static OverlaySnapshot parseSnapshot(String json) throws Exception {
        // A malformed line throws here, before any field is set, so the caller keeps whatever
        // snapshot it already shows.
        JSONObject root = new JSONObject(json);
        OverlaySnapshot snapshot = new OverlaySnapshot();
        snapshot.screenWidth = root.optInt("screenWidth");
        snapshot.overlayVisible = root.optBoolean("overlayVisible");
        snapshot.pointerVisible = root.optBoolean("pointerVisible");
        // The explicit 0 fallback matters because the one-argument optDouble returns NaN for a
        // missing or non-numeric key.
        snapshot.pointerX = (float) root.optDouble("pointerX", 0);
        snapshot.pointerY = (float) root.optDouble("pointerY", 0);
        snapshot.mappingMode = root.optBoolean("mappingMode");
        snapshot.editMode = root.optBoolean("editMode");
        snapshot.mouseLook = root.optBoolean("mouseLook");
        // Null when the key is absent or is not an array, and both cases leave the list empty.
        JSONArray controls = root.optJSONArray("controls");
        if (controls != null) {
            for (int i = 0; i < controls.length(); i++) {
                // Throws for a non-object element, which fails the whole snapshot rather than
                // skipping that one control.
                JSONObject controlJson = controls.getJSONObject(i);
                OverlayControl control = new OverlayControl();
                // The null fallback keeps a missing id, kind or label as null instead of an empty
                // string.
                control.id = controlJson.optString("id", null);
                control.kind = controlJson.optString("kind", null);
                control.label = controlJson.optString("label", null);
                control.x = (float) controlJson.optDouble("x", 0);
                control.y = (float) controlJson.optDouble("y", 0);
                control.radius = (float) controlJson.optDouble("radius", 0);
                // Only an explicit false hides a control; the model test checks both cases.
                control.visible = controlJson.optBoolean("visible", true);
                control.active = controlJson.optBoolean("active");
                control.targetX = (float) controlJson.optDouble("targetX", 0);
                control.targetY = (float) controlJson.optDouble("targetY", 0);
                snapshot.controls.add(control);
            }
        }
        return snapshot;
    }
}
