/*
 * Mirrors the screen into an ImageReader through a VirtualDisplay and matches templates against
 * each frame with TemplateMatcher. The controller sends a sync payload of smart-key rules and
 * recoil profiles that name their templates by hash. sync attaches the bitmaps already held and
 * asks for the rest with a need_templates event; addTemplate stores each bitmap that arrives and
 * attaches again. Each new frame, sync or template triggers scan, which emits a match or no-match
 * event per smart-key rule plus one recoil result, and posts indicator updates. start, stop and
 * release run on the main thread, while the template store, the tasks and the last frame are
 * touched only on the scan thread.
 */
package com.galvivex.overlay;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Mirrors the screen into an ImageReader and matches the synced templates on each frame. Templates,
 * tasks and the last frame belong to the scan thread; view calls are posted to the main thread.
 */
final class ScreenScanner {
    private final OverlayView view;
    private final Handler mainHandler;
    private final Consumer<String> events;
    /**
     * Started in the constructor. Its looper runs frame callbacks, syncs and template additions
     * one at a time, in the order they were posted.
     */
    private final HandlerThread thread = new HandlerThread("overlay-scan");
    private final Handler handler;

    /**
     * Keyed by hash and never cleared, so a later sync reuses templates without asking for them
     * again.
     */
    private final Map<String, Bitmap> templates = new HashMap<>();
    /**
     * Each sync replaces it whole, and attachTemplates fills the templateBitmap fields of its
     * entries.
     */
    private ScanProtocol.SyncPayload tasks = new ScanProtocol.SyncPayload();
    /**
     * Kept so that scan can run again when tasks or templates change between frames.
     */
    private Bitmap lastFrame;
    /**
     * Volatile because the link thread sets it and match reads it on the scan thread.
     */
    private volatile boolean debug;

    /**
     * Non-null exactly while capture runs; stop uses it as its running flag.
     */
    private MediaProjection projection;
    private ImageReader reader;
    private VirtualDisplay display;

    ScreenScanner(OverlayView view, Handler mainHandler, Consumer<String> events) {
        this.view = view;
        this.mainHandler = mainHandler;
        this.events = events;
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /** Main thread: mirrors the display at its real size until the projection stops. */
    void start(MediaProjection projection, DisplayMetrics metrics) {
        this.projection = projection;
        // Capture throws on SDK 34+ unless a callback is registered first.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                stop();
            }
        }, mainHandler);
        // The real metrics include the system bars, so frame pixels line up with the whole screen.
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // RGBA_8888 bytes copy directly into an ARGB_8888 Bitmap, which has the same byte layout
        // in memory. maxImages 2 lets one image be read while the next is queued.
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        // The display width is captured here so that onFrame can trim row padding off each frame.
        reader.setOnImageAvailableListener(r -> onFrame(r, width), handler);
        display = projection.createVirtualDisplay("overlay-scan", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, null);
        view.setScanServiceActive(true);
    }

    /** Main thread: releases the capture and clears the scan indicators. */
    void stop() {
        // A second call returns here, for example release after onStop has already stopped
        // capture.
        if (projection == null) {
            return;
        }
        // Cleared before stopped.stop(), because that stop triggers onStop, which calls this
        // method again and returns at the null check.
        MediaProjection stopped = projection;
        projection = null;
        display.release();
        stopped.stop();
        // Closed on the scan thread, so no frame is being read from it; a stale frame is not scanned.
        ImageReader closed = reader;
        handler.post(() -> {
            closed.close();
            lastFrame = null;
        });
        view.clearScanIndicators();
    }

    /** Main thread, when the service ends. */
    void release() {
        // stop posts the reader close first, and quitSafely still runs messages already queued, so
        // the close happens.
        stop();
        thread.quitSafely();
    }

    void setDebug(boolean on) {
        debug = on;
        // Turning debug off clears the preview at once; turning it on shows a preview only at the
        // next match.
        if (!on) {
            mainHandler.post(() -> view.setDebugPreview(null, null, null));
        }
    }

    /** Asks once for the templates not yet held, then scans the last frame again. */
    void sync(ScanProtocol.SyncPayload payload) {
        // The whole payload replaces the old tasks on the scan thread, so scan never sees a
        // half-updated task list.
        handler.post(() -> {
            tasks = payload;
            List<String> missing = attachTemplates();
            if (!missing.isEmpty()) {
                // Sent only from sync, and only when at least one hash is missing.
                events.accept(ScanProtocol.buildNeedTemplates(missing));
            }
            // Rescans the last frame right away rather than waiting for a new one; it returns if
            // no frame has arrived yet.
            scan();
        });
    }

    void addTemplate(ScanProtocol.TemplateData template) {
        // A template without a bitmap is dropped, and its hash stays missing until the next sync
        // asks for it again.
        if (template.bitmap == null) {
            return;
        }
        handler.post(() -> {
            templates.put(template.hash, template.bitmap);
            // The missing list is ignored here; only sync sends a request for templates.
            attachTemplates();
            scan();
        });
    }

    /** Gives every task its template from the store; returns the distinct hashes still missing. */
    private List<String> attachTemplates() {
        // Insertion order and de-duplication: the service test expects [fire, ghost, gun, scope],
        // walking rules, then profiles, then attachments, with ghost listed once.
        Set<String> missing = new LinkedHashSet<>();
        for (ScanProtocol.SmartKeyTask smartKey : tasks.smartkeys) {
            for (ScanProtocol.ScanRule rule : smartKey.rules) {
                rule.templateBitmap = lookup(rule.templateHash, missing);
            }
        }
        for (ScanProtocol.RecoilTask profile : tasks.recoils) {
            profile.templateBitmap = lookup(profile.templateHash, missing);
            for (ScanProtocol.AttachmentTask attachment : profile.attachments) {
                attachment.templateBitmap = lookup(attachment.templateHash, missing);
            }
        }
        return new ArrayList<>(missing);
    }

    private Bitmap lookup(String hash, Set<String> missing) {
        Bitmap bitmap = templates.get(hash);
        // An empty hash means the entry has no template, so it stays null and is never requested.
        if (bitmap == null && !hash.isEmpty()) {
            missing.add(hash);
        }
        return bitmap;
    }

    private void onFrame(ImageReader reader, int width) {
        // Returns null when no new image is queued.
        Image image = reader.acquireNextImage();
        if (image == null) {
            return;
        }
        Image.Plane plane = image.getPlanes()[0];
        // Rows may be padded, so the bitmap is made rowStride / pixelStride pixels wide to let the
        // buffer copy line up row by row. For example, a 4352-byte stride at 4 bytes per pixel
        // gives 1088-pixel rows for a 1080-wide screen.
        Bitmap padded = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), image.getHeight(),
                Bitmap.Config.ARGB_8888);
        padded.copyPixelsFromBuffer(plane.getBuffer());
        // Closing right after the copy frees one of the reader's two image slots.
        image.close();
        // Cropping to the display width drops the padding columns.
        lastFrame = Bitmap.createBitmap(padded, 0, 0, width, padded.getHeight());
        scan();
    }

    private void scan() {
        Bitmap frame = lastFrame;
        if (frame == null) {
            return;
        }
        for (ScanProtocol.SmartKeyTask smartKey : tasks.smartkeys) {
            for (ScanProtocol.ScanRule rule : smartKey.rules) {
                // A rule whose template has not arrived yet produces no event at all.
                if (rule.templateBitmap == null) {
                    continue;
                }
                TemplateMatcher.MatchResult match = match(frame, rule.searchArea, rule.templateBitmap,
                        rule.threshold, smartKey.keyName);
                // One indicator per binding and rule; for example, bindIdx 3 and rule 0 give
                // "smartkey_3_0".
                String id = "smartkey_" + smartKey.bindIdx + "_" + rule.ruleIdx;
                if (match.found) {
                    events.accept(ScanProtocol.buildSmartKeyMatch(smartKey.bindIdx, rule.ruleIdx, match.x, match.y,
                            match.confidence));
                    indicate(id, "device_smartmatch", smartKey.keyName, match.x, match.y);
                } else {
                    // A no-match event is sent on every scan that misses, not only when the result
                    // changes.
                    events.accept(ScanProtocol.buildSmartKeyNoMatch(smartKey.bindIdx, rule.ruleIdx));
                    indicate(id, "device_smartmatch", smartKey.keyName, -1, -1);
                }
            }
        }
        scanRecoil(frame);
    }

    /** The found profile with the highest confidence, then its attachments. */
    private void scanRecoil(Bitmap frame) {
        ScanProtocol.RecoilTask best = null;
        TemplateMatcher.MatchResult bestMatch = null;
        // Stays false when no profile has its template yet. In that case nothing is sent, so a
        // template that is merely missing is never reported as a no-match.
        boolean scanned = false;
        for (ScanProtocol.RecoilTask profile : tasks.recoils) {
            if (profile.templateBitmap == null) {
                continue;
            }
            scanned = true;
            TemplateMatcher.MatchResult match = match(frame, profile.searchArea, profile.templateBitmap,
                    profile.threshold, profile.name);
            // The comparison is strict, so on equal confidence the earlier profile stays best.
            if (match.found && (bestMatch == null || match.confidence > bestMatch.confidence)) {
                best = profile;
                bestMatch = match;
            }
        }
        if (!scanned) {
            return;
        }
        if (best == null) {
            events.accept(ScanProtocol.buildRecoilNoMatch());
            indicate("recoil", "device_recoilmatch", "", -1, -1);
            return;
        }
        List<ScanProtocol.AttachmentResult> results = new ArrayList<>();
        // Only the best profile's attachments are checked. An attachment without a template is
        // left out of the results rather than being reported as unmatched.
        for (ScanProtocol.AttachmentTask attachment : best.attachments) {
            if (attachment.templateBitmap == null) {
                continue;
            }
            TemplateMatcher.MatchResult match = match(frame, attachment.searchArea, attachment.templateBitmap,
                    attachment.threshold, attachment.name);
            ScanProtocol.AttachmentResult result = new ScanProtocol.AttachmentResult();
            result.idx = attachment.idx;
            result.matched = match.found;
            result.conf = match.confidence;
            results.add(result);
        }
        // Nothing synced tells the phone how to see aiming down sights.
        events.accept(ScanProtocol.buildRecoilMatch(best.profileIdx, bestMatch.confidence, false, results));
        indicate("recoil", "device_recoilmatch", best.name, bestMatch.x, bestMatch.y);
    }

    /** TemplateMatcher.match, and with debug on, a preview of the search area and the template. */
    private TemplateMatcher.MatchResult match(Bitmap frame, RectF area, Bitmap template, float threshold,
                                              String label) {
        TemplateMatcher.MatchResult match = TemplateMatcher.match(frame, area, template, threshold);
        if (debug) {
            // The same region that TemplateMatcher searched; an empty region skips the preview.
            Rect region = TemplateMatcher.searchRegion(area, frame.getWidth(), frame.getHeight());
            int w = region.width();
            int h = region.height();
            if (w > 0 && h > 0) {
                // A copy: the view recycles the crop it replaces.
                int[] pixels = new int[w * h];
                frame.getPixels(pixels, 0, w, region.left, region.top, w, h);
                Bitmap crop = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
                // Locale.ROOT keeps a decimal point regardless of locale, as in "gun 0.93".
                String text = label + String.format(Locale.ROOT, " %.2f", match.confidence);
                mainHandler.post(() -> view.setDebugPreview(crop, template, text));
            }
        }
        return match;
    }

    private void indicate(String id, String kind, String label, float x, float y) {
        // Every indicator change reaches the view through a post to the main thread.
        mainHandler.post(() -> view.setScanIndicator(id, kind, label, x, y));
    }
}
