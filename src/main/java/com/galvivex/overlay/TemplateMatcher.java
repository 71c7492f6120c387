package com.galvivex.overlay;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

final class TemplateMatcher {

    private TemplateMatcher() {}

    static class MatchResult {
        boolean found;
        float confidence;
        float x, y;
    }

    /**
     * Returns found=false with confidence 0 when a bitmap is null, the clipped area is smaller
     * than the template, or the template is flat. Result x and y are the match centre as fractions
     * of the screen.
     */
    static MatchResult match(Bitmap screen, RectF searchArea, Bitmap template, float threshold) {
        MatchResult result = new MatchResult();
        if (screen == null || template == null) {
            return result;
        }

        int screenWidth = screen.getWidth();
        int screenHeight = screen.getHeight();

        Rect region = searchRegion(searchArea, screenWidth, screenHeight);
        int searchX = region.left;
        int searchY = region.top;
        int searchW = region.width();
        int searchH = region.height();

        int templateWidth = template.getWidth();
        int templateHeight = template.getHeight();
        if (searchW < templateWidth || searchH < templateHeight) {
            return result;
        }

        int[] grayScreen = extractGray(screen, searchX, searchY, searchW, searchH);
        int[] grayTemplate = extractGray(template, 0, 0, templateWidth, templateHeight);

        final int templatePixels = templateWidth * templateHeight;
        double templateMean = 0;
        for (int i = 0; i < templatePixels; i++) {
            templateMean += grayTemplate[i];
        }
        templateMean /= templatePixels;

        double templateVariance = 0;
        for (int i = 0; i < templatePixels; i++) {
            double diff = grayTemplate[i] - templateMean;
            templateVariance += diff * diff;
        }
        double templateNorm = Math.sqrt(templateVariance);
        // A uniform template has no variance, and NCC would divide by zero.
        if (templateNorm < 1e-6) {
            return result;
        }

        int maxX = searchW - templateWidth;
        int maxY = searchH - templateHeight;

        // Coarse pass on a grid, then a pixel-exact pass around the best coarse hit.
        int stepCoarse = Math.max(1, Math.min(templateWidth, templateHeight) / 6);

        float bestScore = -1f;
        int bestX = 0;
        int bestY = 0;

        for (int offsetY = 0; offsetY <= maxY; offsetY += stepCoarse) {
            for (int offsetX = 0; offsetX <= maxX; offsetX += stepCoarse) {
                float score = ncc(grayScreen, searchW, offsetX, offsetY, grayTemplate, templateWidth, templateHeight, templateMean, templateNorm);
                if (score > bestScore) {
                    bestScore = score;
                    bestX = offsetX;
                    bestY = offsetY;
                }
            }
        }

        // The fine pass runs only when the coarse best exceeds 80% of the threshold; for example,
        // threshold 0.85 needs more than 0.68. It searches plus or minus one step around that hit,
        // clamped to valid offsets.
        if (stepCoarse > 1 && bestScore > threshold * 0.8f) {
            int fineXStart = Math.max(0, bestX - stepCoarse);
            int fineYStart = Math.max(0, bestY - stepCoarse);
            int fineXEnd = Math.min(maxX, bestX + stepCoarse);
            int fineYEnd = Math.min(maxY, bestY + stepCoarse);

            for (int offsetY = fineYStart; offsetY <= fineYEnd; offsetY++) {
                for (int offsetX = fineXStart; offsetX <= fineXEnd; offsetX++) {
                    float score = ncc(grayScreen, searchW, offsetX, offsetY, grayTemplate, templateWidth, templateHeight, templateMean, templateNorm);
                    if (score > bestScore) {
                        bestScore = score;
                        bestX = offsetX;
                        bestY = offsetY;
                    }
                }
            }
        }

        // maxX and maxY are at least 0, so at least one position was scored and bestScore lies in
        // [-1, 1].
        if (bestScore >= threshold) {
            result.found = true;
            result.confidence = bestScore;
            // For example, searchX 540, bestX 10 and template width 40 give (540 + 10 + 20) / 1080
            // ≈ 0.528.
            result.x = (searchX + bestX + templateWidth / 2.0f) / screenWidth;
            result.y = (searchY + bestY + templateHeight / 2.0f) / screenHeight;
        } else {
            result.confidence = bestScore;
        }
        return result;
    }

    /** The search area in pixels of the screen, clipped to it; its size may be 0 or negative. */
    static Rect searchRegion(RectF searchArea, int screenWidth, int screenHeight) {
        // For example, left 0.5 on a 1080-wide screen gives searchX 540.
        int searchX = Math.max(0, (int) (searchArea.left * screenWidth));
        int searchY = Math.max(0, (int) (searchArea.top * screenHeight));
        // The min keeps the region inside the bitmap, so an area that runs past an edge shrinks
        // instead of making getPixels throw.
        int searchW = Math.min(screenWidth - searchX, (int) (searchArea.width() * screenWidth));
        int searchH = Math.min(screenHeight - searchY, (int) (searchArea.height() * screenHeight));
        return new Rect(searchX, searchY, searchX + searchW, searchY + searchH);
    }

    // Normalized cross-correlation of the template against the region at (offsetX, offsetY).
    private static float ncc(int[] grayScreen, int searchW, int offsetX, int offsetY,
                             int[] grayTemplate, int templateWidth, int templateHeight,
                             double templateMean, double templateNorm) {
        final int templatePixels = templateWidth * templateHeight;
        double regionSum = 0;

        for (int tRow = 0; tRow < templateHeight; tRow++) {
            int screenRowStart = (offsetY + tRow) * searchW + offsetX;
            for (int tCol = 0; tCol < templateWidth; tCol++) {
                regionSum += grayScreen[screenRowStart + tCol];
            }
        }
        double regionMean = regionSum / templatePixels;

        double crossSum = 0;
        double regionVariance = 0;
        for (int tRow = 0; tRow < templateHeight; tRow++) {
            int screenRowStart = (offsetY + tRow) * searchW + offsetX;
            int templateRowStart = tRow * templateWidth;
            for (int tCol = 0; tCol < templateWidth; tCol++) {
                double regionDiff = grayScreen[screenRowStart + tCol] - regionMean;
                double templateDiff = grayTemplate[templateRowStart + tCol] - templateMean;
                crossSum += regionDiff * templateDiff;
                regionVariance += regionDiff * regionDiff;
            }
        }

        double regionNorm = Math.sqrt(regionVariance);
        // A flat screen region scores 0 and never matches a positive threshold.
        if (regionNorm < 1e-6) {
            return 0f;
        }
        // The result is in [-1, 1]. 1 means the region equals the template up to brightness and
        // contrast.
        return (float) (crossSum / (regionNorm * templateNorm));
    }

    private static int[] extractGray(Bitmap bmp, int x, int y, int w, int h) {
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, x, y, w, h);
        int[] gray = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int r = (p >> 16) & 0xFF;
            int g = (p >> 8) & 0xFF;
            int b = p & 0xFF;
            // The weights sum to 256, so the shift by 8 yields 0–255 luma. Alpha is ignored.
            gray[i] = (r * 77 + g * 150 + b * 29) >> 8;
        }
        return gray;
    }
}
