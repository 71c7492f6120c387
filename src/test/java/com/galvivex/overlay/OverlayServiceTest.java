/*
 * Runs OverlayService end to end as MainActivity would start it, using the OverlayLauncher and
 * Controller helpers. Each test starts the service with a screen image or null and a capture
 * result, writes JSON lines to the loopback port and then checks either the overlay's rendered
 * pixels or the events it reads back. After each test the service is destroyed, which closes its
 * server socket and ends its link thread.
 */
package com.galvivex.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The app as MainActivity starts it, with a loopback socket as the controller. */
@RunWith(RobolectricTestRunner.class)
public class OverlayServiceTest {
    /**
     * Resolved against the test's working directory.
     */
    private static final Path SAMPLES = Path.of("stubs/samples");
    // A 320x470 display; the button at (0.8, 0.8) is drawn around (256, 376) with a radius of 19 px.
    private static final String BUTTON = "{\"cmd\":\"snapshot\",\"screenWidth\":1080,\"overlayVisible\":true,"
            + "\"controls\":[{\"id\":\"b\",\"kind\":\"button\",\"x\":0.8,\"y\":0.8,\"radius\":0.06,\"active\":true}]}";

    private ServiceController<OverlayService> service;
    private Socket socket;
    private PrintWriter out;
    private BufferedReader in;

    /**
     * RESULT_CANCELED gives an overlay with no scanner running.
     */
    private void start(Bitmap screen, int captureResult) throws Exception {
        service = OverlayLauncher.launch(screen, captureResult);
        socket = Controller.connect(10);
        // With this read timeout, await fails with an exception instead of hanging when an event
        // never arrives.
        socket.setSoTimeout(10_000);
        out = Controller.writer(socket);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    }

    @After
    public void stop() throws Exception {
        service.destroy();
        if (socket != null) socket.close();
    }

    /** Reads events until one passes the test. */
    private JSONObject await(Predicate<JSONObject> test) throws Exception {
        // Skips events that do not pass the test, such as recoil results sent before every
        // template has arrived.
        while (true) {
            JSONObject event = new JSONObject(in.readLine());
            if (test.test(event)) return event;
        }
    }

    private static Predicate<JSONObject> evt(String name) {
        return event -> name.equals(event.optString("evt"));
    }

    @Test
    public void snapshotDrawsControlsUntilControllerLeaves() throws Exception {
        start(null, Activity.RESULT_CANCELED);
        // The service must ignore this line and keep the connection open, so the snapshot after it
        // still applies.
        out.println("not json");
        out.println("{\"cmd\":\"snapshot\",\"screenWidth\":1080,\"overlayVisible\":true,\"controls\":["
                + "{\"id\":\"b\",\"kind\":\"button\",\"x\":0.8,\"y\":0.8,\"radius\":0.06,\"active\":true},"
                + "{\"id\":\"j\",\"kind\":\"joystick\",\"x\":0.2,\"y\":0.5,\"radius\":0.1},"
                + "{\"id\":\"w\",\"kind\":\"button\",\"x\":0.5,\"y\":0.2,\"label\":\"Switch weapon\"}]}");
        assertTrue(OverlayLauncher.idleUntil(() -> {
            // The point (256, 366) lies 10 px above the button centre, well inside its 19 px
            // radius.
            int button = OverlayLauncher.render().getPixel(256, 366);
            return Color.alpha(button) > 0 && Color.red(button) > Color.blue(button);
        }, 10));
        OverlayView view = OverlayLauncher.overlayView();
        assertEquals(View.VISIBLE, view.getVisibility());
        Bitmap drawn = OverlayLauncher.render();
        // Joystick centre is (0.2 × 320, 0.5 × 470) = (64, 235), and its radius is 0.1 × 320 = 32,
        // so (96, 235) lies on its ring.
        int joystickRing = drawn.getPixel(64 + 32, 235);
        assertTrue(Color.alpha(joystickRing) > 0 && Color.blue(joystickRing) > Color.red(joystickRing));
        // This point lies away from every control, so it must be fully transparent.
        assertEquals(0, Color.alpha(drawn.getPixel(160, 400)));
        // A label too wide for its button at any size is drawn at the 7dp floor (7 px here).
        float[] labelSize = new float[1];
        // A Canvas subclass records the text size used for the label without drawing anything.
        view.draw(new Canvas(drawn) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                if (text.equals("Switch weapon")) labelSize[0] = paint.getTextSize();
            }
        });
        assertEquals(7f, labelSize[0], 0.01f);

        // Closing the socket ends the service's read loop, and the empty snapshot it then posts
        // hides the view.
        socket.close();
        assertTrue(OverlayLauncher.idleUntil(() -> view.getVisibility() == View.GONE, 10));
    }

    @Test
    public void compactSettingDrawsDotInsteadOfRing() throws Exception {
        start(null, Activity.RESULT_CANCELED);
        out.println(BUTTON);
        out.println("{\"cmd\":\"settings\",\"compact\":true}");
        assertTrue(OverlayLauncher.idleUntil(() -> {
            Bitmap drawn = OverlayLauncher.render();
            // In compact mode, 10 px above the centre is now empty while the centre itself is
            // drawn.
            return Color.alpha(drawn.getPixel(256, 366)) == 0 && Color.alpha(drawn.getPixel(256, 376)) > 0;
        }, 10));
    }

    @Test
    public void scansSyncedTemplatesOnTheScreen() throws Exception {
        byte[] screen = Files.readAllBytes(SAMPLES.resolve("screen.png"));
        start(BitmapFactory.decodeByteArray(screen, 0, screen.length), Activity.RESULT_OK);
        out.println("{\"cmd\":\"snapshot\",\"screenWidth\":320,\"overlayVisible\":true}");
        // Rule 1 and the ghost profile have no searchArea. The hash ghost is named three times,
        // yet it is requested only once.
        out.println("{\"cmd\":\"sync_templates\",\"bindings\":["
                + "{\"type\":\"smartkey\",\"id\":3,\"keyName\":\"F\",\"rules\":["
                + "{\"ruleIdx\":0,\"searchArea\":[0,0.5,0.5,0.5],\"templateHash\":\"fire\"},{\"ruleIdx\":1,\"templateHash\":\"ghost\"}]},"
                + "{\"type\":\"recoil\",\"profiles\":[{\"profileIdx\":0,\"name\":\"ghost\",\"templateHash\":\"ghost\"},"
                + "{\"profileIdx\":1,\"name\":\"gun\",\"searchArea\":[0.5,0,0.5,0.5],\"templateHash\":\"gun\",\"attachments\":["
                + "{\"idx\":0,\"templateHash\":\"scope\"},{\"idx\":1,\"templateHash\":\"ghost\"}]}]}]}");
        JSONArray hashes = await(evt("need_templates")).getJSONArray("hashes");
        assertEquals("[\"fire\",\"ghost\",\"gun\",\"scope\"]", hashes.toString());
        for (int i = 0; i < hashes.length(); i++) {
            String hash = hashes.getString(i);
            // Each template is answered in the order it was requested.
            out.println(Controller.template(hash, Files.readAllBytes(SAMPLES.resolve("templates/" + hash + ".png"))));
        }

        // fire.png stands at (40, 299) on the screen, 24 px square.
        JSONObject match = await(evt("smartkey_match"));
        assertEquals(3, match.getInt("bindIdx"));
        assertEquals(0, match.getInt("ruleIdx"));
        // Reported as the centre, as a fraction of the screen: (40 + 12) / 320 and (299 + 12) /
        // 470.
        assertEquals(52 / 320.0, match.getDouble("x"), 1e-4);
        assertEquals(311 / 470.0, match.getDouble("y"), 1e-4);
        assertEquals(1, await(evt("smartkey_nomatch")).getInt("ruleIdx"));
        // Earlier recoil events can arrive before both attachment templates are in, so the test
        // waits for one that has two results.
        JSONObject recoil = await(evt("recoil_match").and(event -> event.optJSONArray("attachments") != null
                && event.optJSONArray("attachments").length() == 2));
        assertEquals(1, recoil.getInt("profileIdx"));
        // scanRecoil always sends false here.
        assertFalse(recoil.getBoolean("adsDetected"));
        JSONArray attachments = recoil.getJSONArray("attachments");
        assertTrue(attachments.getJSONObject(0).getBoolean("matched"));
        assertFalse(attachments.getJSONObject(1).getBoolean("matched"));

        // The device_smartmatch ring, 14 px around the match.
        assertTrue(OverlayLauncher.idleUntil(() -> {
            // The point 14 px to the right of the match centre lies on the ring.
            int ring = OverlayLauncher.render().getPixel(52 + 14, 311);
            return Color.alpha(ring) > 0 && Color.blue(ring) > Color.red(ring);
        }, 10));

        // Debug on: the search area (here the whole screen) is shown in a cyan frame from (10, 40).
        out.println("{\"cmd\":\"settings\",\"debug\":true}");
        // A resync with only the ghost profile, which has no search area and does not match,
        // triggers a debug preview of the whole screen.
        out.println("{\"cmd\":\"sync_templates\",\"bindings\":[{\"type\":\"recoil\",\"profiles\":["
                + "{\"profileIdx\":0,\"templateHash\":\"ghost\"}]}]}");
        await(evt("recoil_nomatch"));
        assertTrue(OverlayLauncher.idleUntil(() -> OverlayLauncher.render().getPixel(10, 200) == Color.CYAN, 10));
        out.println("{\"cmd\":\"settings\",\"debug\":false}");
        // Turning debug off clears the preview, so the frame pixel becomes transparent again.
        assertTrue(OverlayLauncher.idleUntil(() -> Color.alpha(OverlayLauncher.render().getPixel(10, 200)) == 0, 10));
    }
}
