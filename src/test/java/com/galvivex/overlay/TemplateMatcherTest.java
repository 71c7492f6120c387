/*
 * Checks TemplateMatcher.match on a synthetic grey screen with one textured 12x12 patch at its
 * right edge, covering three cases: a search area running past the edge, an area too small for the
 * template, and a flat template.
 */
package com.galvivex.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TemplateMatcherTest {

    /** A 100x100 grey screen with 12x12 random colour blocks of 4 px at (88, 40), its right edge. */
    private static Bitmap screen() {
        Bitmap screen = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        screen.eraseColor(Color.GRAY);
        // The fixed seed gives the same block colours, and so the same results, on every run.
        Random random = new Random(7);
        for (int y = 0; y < 12; y += 4) {
            for (int x = 0; x < 12; x += 4) {
                int color = Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256));
                // Here i % 4 walks x and i / 4 walks y across each 4x4 block.
                for (int i = 0; i < 16; i++) screen.setPixel(88 + x + i % 4, 40 + y + i / 4, color);
            }
        }
        return screen;
    }

    @Test
    public void areaRunningPastTheEdgeShrinksAndStillFinds() {
        Bitmap screen = screen();
        Bitmap template = Bitmap.createBitmap(screen, 88, 40, 12, 12);
        TemplateMatcher.MatchResult result = TemplateMatcher.match(screen, new RectF(0.5f, 0.2f, 1.5f, 0.8f), template, 0.9f);
        assertTrue(result.found);
        assertEquals(1f, result.confidence, 1e-4f);
        // These are the patch centre as fractions: (88 + 6) / 100 = 0.94 and (40 + 6) / 100 =
        // 0.46.
        assertEquals(0.94f, result.x, 1e-4f);
        assertEquals(0.46f, result.y, 1e-4f);
    }

    @Test
    public void areaSmallerThanTemplateFindsNothing() {
        Bitmap screen = screen();
        Bitmap template = Bitmap.createBitmap(screen, 88, 40, 12, 12);
        // The area spans 15x10 px, so the 12 px tall template cannot fit and confidence stays 0.
        TemplateMatcher.MatchResult result = TemplateMatcher.match(screen, new RectF(0.85f, 0.35f, 1f, 0.45f), template, 0.5f);
        assertFalse(result.found);
        assertEquals(0f, result.confidence, 0f);
    }

    @Test
    public void flatTemplateFindsNothing() {
        Bitmap flat = Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888);
        flat.eraseColor(Color.GRAY);
        TemplateMatcher.MatchResult result = TemplateMatcher.match(screen(), new RectF(0, 0, 1, 1), flat, 0.5f);
        // A single-colour template must report no match, even though grey fills most of the
        // screen.
        assertFalse(result.found);
        assertEquals(0f, result.confidence, 0f);
    }
}
