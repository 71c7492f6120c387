/*
 * Draws a non-interactive Android overlay from a snapshot whose control positions are fractions of
 * the view size: a status line, button and joystick circles, match and scan indicators, a pointer
 * arrow and an optional enlarged debug preview of two bitmaps. setSnapshot stores the snapshot,
 * rebuilds the match indicators from the snapshot's match controls and decides visibility. onDraw
 * then reads that snapshot and draws everything inside one alpha layer, using small dots instead
 * of full shapes in compact mode. Scan indicators arrive separately through setScanIndicator and
 * survive snapshot changes. Only setSnapshot and onDraw share the view's lock.
 */
package com.galvivex.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class OverlayView extends View {
    /**
     * Bounds for drawCenteredLabel, which starts at the maximum and shrinks in 0.5 dp steps until
     * the label fits, never going below the minimum.
     */
    private static final float MIN_LABEL_TEXT_DP = 7f;
    private static final float MAX_LABEL_TEXT_DP = 13f;
    /** 收缩模式下圆点半径 (dp) */
    private static final float COMPACT_DOT_DP = 5f;

    /**
     * Shared by drawCenteredLabel, drawCompactLabel and drawSmartMatchIndicator; each sets size
     * and alignment itself because the previous caller leaves them changed.
     */
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Both button paints get a new colour from every draw method before use, so no colour carries
     * over between controls.
     */
    private final Paint buttonFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint areaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint areaFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint joystickLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint statusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint smartMatchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint smartMatchFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint recoilMatchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint recoilMatchFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Starts as an empty default snapshot, so onDraw and setSnapshot never read a null one before
     * the first update.
     */
    private OverlayModels.OverlaySnapshot snapshot = new OverlayModels.OverlaySnapshot();
    /**
     * Kept within 0.05..1 and turned into the layer alpha in onDraw, e.g. 0.5 becomes round(127.5)
     * = 128.
     */
    private float overlayAlpha = 1f;
    private boolean compactMode = false;
    /**
     * Multiplies control radii, dot radii and match-label size; the pointer and the joystick knob
     * are not scaled.
     */
    private float sizeScale = 1f;

    /**
     * Keyed by control id; updateMatchIndicators keeps it in step with the match controls of the
     * latest snapshot.
     */
    private final Map<String, MatchIndicator> matchIndicators = new HashMap<>();

    /**
     * 扫描指示器：由外部扫描结果单独设置。
     * 与 matchIndicators（快照中的匹配控件）独立存储，不会互相清空。
     * key = 调用方传入的 id，支持多个同类型指示器同时显示。
     */
    private final Map<String, MatchIndicator> scanIndicators = new HashMap<>();

    /** 扫描服务是否运行（控制空快照下的指示器显示） */
    private volatile boolean scanServiceActive = false;

    /** 调试预览：显示搜索区域和模板 */
    private volatile Bitmap debugCropBitmap;
    /**
     * The crop bitmap is owned by this view and recycled when replaced; the template bitmap is
     * never recycled here.
     */
    private volatile Bitmap debugTemplateBitmap;
    private volatile String debugLabel = "";

    public OverlayView(Context context) {
        this(context, null);
    }

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Not clickable and not focusable.
        setClickable(false);
        setFocusable(false);

        // Sizes below are converted from dp with the display density, and the black shadow keeps
        // white text readable over any background.
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(dp(12));
        textPaint.setShadowLayer(6f, 0f, 0f, Color.BLACK);

        pointerPaint.setStyle(Paint.Style.STROKE);
        pointerPaint.setStrokeWidth(dp(2));
        pointerPaint.setColor(Color.argb(240, 255, 235, 80));

        buttonPaint.setStyle(Paint.Style.STROKE);
        buttonPaint.setStrokeWidth(dp(2));

        buttonFillPaint.setStyle(Paint.Style.FILL);

        areaPaint.setStyle(Paint.Style.STROKE);
        areaPaint.setStrokeWidth(dp(2));

        areaFillPaint.setStyle(Paint.Style.FILL);

        joystickLinePaint.setStyle(Paint.Style.STROKE);
        joystickLinePaint.setStrokeWidth(dp(2));
        joystickLinePaint.setColor(Color.argb(220, 80, 200, 255));

        statusPaint.setColor(Color.WHITE);
        statusPaint.setTextSize(dp(13));
        statusPaint.setShadowLayer(6f, 0f, 0f, Color.BLACK);

        smartMatchPaint.setStyle(Paint.Style.STROKE);
        smartMatchPaint.setStrokeWidth(dp(2));
        smartMatchPaint.setColor(Color.argb(220, 80, 255, 120));

        smartMatchFillPaint.setStyle(Paint.Style.FILL);
        smartMatchFillPaint.setColor(Color.argb(70, 80, 255, 120));

        recoilMatchPaint.setStyle(Paint.Style.STROKE);
        recoilMatchPaint.setStrokeWidth(dp(2));
        recoilMatchPaint.setColor(Color.argb(220, 255, 180, 50));

        recoilMatchFillPaint.setStyle(Paint.Style.FILL);
        recoilMatchFillPaint.setColor(Color.argb(70, 255, 180, 50));
    }

    public void setOverlayAlpha(float alpha) {
        // Out-of-range values are clamped, e.g. 0 becomes 0.05, so the overlay never fully
        // vanishes through alpha alone.
        overlayAlpha = Math.max(0.05f, Math.min(1f, alpha));
        postInvalidateOnAnimation();
    }

    /** 切换收缩模式：收缩时只显示小圆点，展开时显示完整按钮 */
    public void setCompactMode(boolean compact) {
        compactMode = compact;
        postInvalidateOnAnimation();
    }

    /** 设置全局大小缩放倍率（0.3~2.0） */
    public void setSizeScale(float scale) {
        // Clamped, e.g. 2.5 becomes 2.0 and 0.1 becomes 0.3.
        sizeScale = Math.max(0.3f, Math.min(2.0f, scale));
        postInvalidateOnAnimation();
    }

    /** 更新扫描指示器位置 */
    public void setScanIndicator(String id, String kind, String label, float x, float y) {
        // A negative x deletes the entry for id and ignores the other arguments; deleting an
        // unknown id changes nothing.
        if (x < 0) {
            // x<0 表示删除指示器
            scanIndicators.remove(id);
        } else {
            // Reusing the entry keeps one indicator per id, with position, label and kind all
            // overwritten.
            MatchIndicator ind = scanIndicators.get(id);
            if (ind == null) {
                ind = new MatchIndicator();
                scanIndicators.put(id, ind);
            }
            ind.x = x;
            ind.y = y;
            ind.label = label;
            ind.kind = kind;
        }
        // 有扫描指示器时保持可见
        if (!scanIndicators.isEmpty() && getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
        }
        postInvalidateOnAnimation();
    }

    /** 清除所有扫描指示器 */
    public void clearScanIndicators() {
        // Also clears the service flag, so the next setSnapshot may hide the view if the snapshot
        // itself shows nothing.
        scanIndicators.clear();
        scanServiceActive = false;
        postInvalidateOnAnimation();
    }

    /** 设置扫描服务状态（控制空快照时是否保持可见） */
    public void setScanServiceActive(boolean active) {
        scanServiceActive = active;
        // Turning the flag off does not hide the view here; setSnapshot recomputes visibility.
        if (active && getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
        }
        postInvalidateOnAnimation();
    }

    /** 检查是否有扫描指示器需要显示 */
    public boolean hasScanIndicators() {
        return scanServiceActive || !scanIndicators.isEmpty();
    }

    /** 调试预览：显示搜索区域 + 模板，替换时回收旧的搜索区域位图 */
    public void setDebugPreview(Bitmap cropBitmap, Bitmap templateBitmap, String label) {
        Bitmap oldCrop = this.debugCropBitmap;
        // The old crop is recycled only if a different bitmap replaces it, so passing the same
        // bitmap again keeps it usable.
        if (oldCrop != null && oldCrop != cropBitmap) {
            if (!oldCrop.isRecycled()) oldCrop.recycle();
        }
        this.debugCropBitmap = cropBitmap;
        this.debugTemplateBitmap = templateBitmap;
        this.debugLabel = (label != null ? label : "");
        postInvalidateOnAnimation();
    }

    /**
     * The view is shown when scanning is active, scan indicators exist, or the snapshot shows the
     * overlay or pointer with a positive screen width. For example, overlayVisible with
     * screenWidth 0 and no scan state gives GONE. A redraw is posted only when visible.
     */
    public synchronized void setSnapshot(OverlayModels.OverlaySnapshot snapshot) {
        int oldScreenWidth = this.snapshot.screenWidth;
        this.snapshot = snapshot;
        updateMatchIndicators(snapshot);
        boolean visible = scanServiceActive || !scanIndicators.isEmpty()
                || (snapshot.overlayVisible && snapshot.screenWidth > 0)
                || (snapshot.pointerVisible && snapshot.screenWidth > 0);
        int targetVisibility = visible ? VISIBLE : GONE;
        if (getVisibility() != targetVisibility) setVisibility(targetVisibility);
        // 有扫描指示器时也触发重绘
        if (visible) postInvalidateOnAnimation();
    }

    /**
     * Walks the snapshot controls and keeps one indicator per smartmatch or recoilmatch id. A new
     * id copies the control; a known id takes the new label and kind, and only moves if the shift
     * is large enough. A repeated id in one snapshot updates the same indicator, so the later
     * control wins.
     */
    private void updateMatchIndicators(OverlayModels.OverlaySnapshot snapshot) {
        Set<String> aliveIds = new HashSet<>();
        for (OverlayModels.OverlayControl control : snapshot.controls) {
            if ("smartmatch".equals(control.kind) || "recoilmatch".equals(control.kind)) {
                aliveIds.add(control.id);
                MatchIndicator indicator = matchIndicators.get(control.id);
                if (indicator == null) {
                    indicator = new MatchIndicator();
                    indicator.x = control.x;
                    indicator.y = control.y;
                    indicator.label = control.label;
                    indicator.kind = control.kind;
                    matchIndicators.put(control.id, indicator);
                } else {
                    // 位移足够大时才更新位置，避免抖动
                    float deltaX = control.x - indicator.x;
                    float deltaY = control.y - indicator.y;
                    // The squared-distance limit equals a move of 0.005 of the view size. A shift
                    // of 0.003 on both axes gives 0.000018 and is ignored, while 0.004 on both
                    // gives 0.000032 and moves the indicator.
                    if (deltaX * deltaX + deltaY * deltaY > 0.000025f) {
                        indicator.x = control.x;
                        indicator.y = control.y;
                    }
                    indicator.label = control.label;
                    indicator.kind = control.kind;
                }
            }
        }
        // Drops indicators whose id no longer appears among the snapshot's match controls.
        matchIndicators.keySet().retainAll(aliveIds);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Prefers the canvas size and falls back to the view size; if either dimension is still
        // zero nothing is drawn.
        int width = canvas.getWidth() > 0 ? canvas.getWidth() : getWidth();
        int height = canvas.getHeight() > 0 ? canvas.getHeight() : getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }

        // Reads the field once so the whole frame uses a single snapshot.
        OverlayModels.OverlaySnapshot snapshot = this.snapshot;
        // With the overlay hidden only the pointer is drawn, outside the alpha layer, so
        // overlayAlpha does not apply; scan indicators and the debug preview are skipped too.
        if (!snapshot.overlayVisible) {
            if (snapshot.pointerVisible) {
                canvas.save();
                drawPointer(canvas, snapshot.pointerX * width, snapshot.pointerY * height);
                canvas.restore();
            }
            return;
        }

        int alpha = Math.round(overlayAlpha * 255);
        // Everything up to the matching restore is drawn into an offscreen layer and blended at
        // this alpha as a whole, so overlapping shapes do not add up their transparency.
        canvas.saveLayerAlpha(0, 0, width, height, alpha);
        drawStatus(canvas, snapshot);

        for (OverlayModels.OverlayControl control : snapshot.controls) {
            if (!shouldDrawControl(control)) {
                continue;
            }
            // Match controls are drawn from matchIndicators instead, so they use the
            // jitter-filtered positions.
            if ("smartmatch".equals(control.kind) || "recoilmatch".equals(control.kind)) {
                // 匹配类控件由下方的匹配指示器绘制
                continue;
            }
            if (compactMode) {
                drawCompactDot(canvas, control, width, height);
            } else if ("joystick".equals(control.kind)) {
                drawJoystick(canvas, control, width, height);
            } else {
                drawButtonControl(canvas, control, width, height);
            }
        }

        // 渲染匹配结果圆圈
        for (MatchIndicator indicator : matchIndicators.values()) {
            if (compactMode) {
                drawCompactMatchDot(canvas, indicator, width, height);
            } else {
                drawSmartMatchIndicator(canvas, indicator, width, height);
            }
        }

        // 渲染扫描指示器
        for (MatchIndicator indicator : scanIndicators.values()) {
            if (compactMode) {
                drawCompactMatchDot(canvas, indicator, width, height);
            } else {
                drawSmartMatchIndicator(canvas, indicator, width, height);
            }
        }

        if (snapshot.pointerVisible) {
            drawPointer(canvas, snapshot.pointerX * width, snapshot.pointerY * height);
        }
        // Closes the alpha layer; the debug preview below is drawn afterwards at full opacity.
        canvas.restore();

        // 调试预览（搜索区域 + 模板）
        Bitmap debugCropBitmap = this.debugCropBitmap;
        Bitmap debugTemplateBitmap = this.debugTemplateBitmap;
        // The crop is drawn at 3x with its top-left at (10 dp, 40 dp) and its caption baseline at
        // 36 dp. A 40x30 crop covers 120x90 px, and the template starts 10 dp to the right of it
        // at the same height and scale.
        if (debugCropBitmap != null && !debugCropBitmap.isRecycled()) {
            float scaledW = debugCropBitmap.getWidth() * 3f;
            float scaledH = debugCropBitmap.getHeight() * 3f;
            Paint debugPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            // 搜索区域
            canvas.save();
            canvas.translate(dp(10), dp(40));
            canvas.scale(3f, 3f);
            canvas.drawBitmap(debugCropBitmap, 0, 0, debugPaint);
            canvas.restore();
            Paint cropBorder = new Paint();
            cropBorder.setStyle(Paint.Style.STROKE);
            cropBorder.setColor(Color.CYAN);
            cropBorder.setStrokeWidth(2f);
            canvas.drawRect(dp(10), dp(40), dp(10) + scaledW, dp(40) + scaledH, cropBorder);
            Paint textP = new Paint(Paint.ANTI_ALIAS_FLAG);
            textP.setColor(Color.CYAN);
            textP.setTextSize(dp(11));
            canvas.drawText("搜索区域 " + debugCropBitmap.getWidth() + "x" + debugCropBitmap.getHeight()
                    + " " + debugLabel, dp(10), dp(36), textP);
            // 模板
            if (debugTemplateBitmap != null && !debugTemplateBitmap.isRecycled()) {
                float tx = dp(10) + scaledW + dp(10);
                float tw = debugTemplateBitmap.getWidth() * 3f;
                float th = debugTemplateBitmap.getHeight() * 3f;
                canvas.save();
                canvas.translate(tx, dp(40));
                canvas.scale(3f, 3f);
                canvas.drawBitmap(debugTemplateBitmap, 0, 0, debugPaint);
                canvas.restore();
                cropBorder.setColor(Color.MAGENTA);
                canvas.drawRect(tx, dp(40), tx + tw, dp(40) + th, cropBorder);
                canvas.drawText("模板 " + debugTemplateBitmap.getWidth() + "x" + debugTemplateBitmap.getHeight(), tx, dp(36), textP);
            }
        }
    }

    private void drawStatus(Canvas canvas, OverlayModels.OverlaySnapshot snapshot) {
        // Builds a single status line, e.g. mapping on plus edit mode gives "Overlay 已连接 | 映射开 |
        // 编辑中", drawn inside the alpha layer.
        StringBuilder status = new StringBuilder("Overlay 已连接");
        status.append(snapshot.mappingMode ? " | 映射开" : " | 映射关");
        if (snapshot.editMode) {
            status.append(" | 编辑中");
        }
        if (snapshot.mouseLook) {
            status.append(" | 视角锁定");
        }
        canvas.drawText(status.toString(), dp(16), dp(28), statusPaint);
    }

    private void drawPointer(Canvas canvas, float x, float y) {
        // A seven-point arrow with its tip exactly at (x, y), sized from a fixed 14 dp unit; fill
        // and outline paints are built on each call.
        float size = dp(14);
        Path arrow = new Path();
        arrow.moveTo(x, y);
        arrow.lineTo(x, y + size * 1.45f);
        arrow.lineTo(x + size * 0.40f, y + size * 1.10f);
        arrow.lineTo(x + size * 0.75f, y + size * 1.65f);
        arrow.lineTo(x + size * 1.00f, y + size * 1.45f);
        arrow.lineTo(x + size * 0.55f, y + size * 0.90f);
        arrow.lineTo(x + size * 0.95f, y + size * 0.50f);
        arrow.close();

        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(Color.WHITE);
        fill.setShadowLayer(dp(3), dp(1), dp(1), Color.argb(120, 0, 0, 0));
        canvas.drawPath(arrow, fill);

        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(dp(1));
        stroke.setColor(Color.BLACK);
        canvas.drawPath(arrow, stroke);
    }

    private void drawButtonControl(Canvas canvas, OverlayModels.OverlayControl control, int width, int height) {
        float x = control.x * width;
        float y = control.y * height;
        // Radius is the larger of 12 dp and control.radius times the view width, then scaled. At
        // density 2, width 1000, radius 0.02 and scale 1.5: max(24, 20) * 1.5 = 36 px.
        float radius = Math.max(dp(12), control.radius * width) * sizeScale;
        // Active controls are orange and idle ones blue; the fill uses the same hue at lower
        // alpha.
        int stroke = control.active ? Color.argb(255, 255, 145, 80) : Color.argb(230, 120, 210, 255);
        int fill = control.active ? Color.argb(90, 255, 145, 80) : Color.argb(55, 120, 210, 255);

        buttonPaint.setColor(stroke);
        buttonFillPaint.setColor(fill);
        canvas.drawCircle(x, y, radius, buttonFillPaint);
        canvas.drawCircle(x, y, radius, buttonPaint);
        // The label box is 1.55 by 1.20 times the radius, slightly wider than the circle's
        // width-to-height proportion.
        drawCenteredLabel(canvas, control.label, x, y, radius * 1.55f, radius * 1.20f);
    }

    private void drawSmartMatchIndicator(Canvas canvas, MatchIndicator indicator, int width, int height) {
        float x = indicator.x * width;
        float y = indicator.y * height;
        // Fixed 14 dp ring scaled by sizeScale; control.radius plays no part for match indicators.
        float radius = dp(14) * sizeScale;
        // Only the exact kinds recoilmatch and device_recoilmatch count as recoil here, and any
        // device_ prefix switches to the more opaque device colours.
        boolean isRecoil = "recoilmatch".equals(indicator.kind) || "device_recoilmatch".equals(indicator.kind);
        boolean isDevice = indicator.kind != null && indicator.kind.startsWith("device_");

        // 双层细圆环
        Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(dp(2));
        if (isDevice) {
            ringPaint.setColor(isRecoil ? Color.argb(180, 255, 100, 255) : Color.argb(180, 0, 220, 255));
        } else {
            ringPaint.setColor(isRecoil ? Color.argb(128, 255, 180, 50) : Color.argb(128, 80, 255, 120));
        }
        canvas.drawCircle(x, y, radius, ringPaint);
        // A second ring 1 dp wider, with the same paint, makes the double outline.
        canvas.drawCircle(x, y, radius + dp(1), ringPaint);

        // 小标签
        if (indicator.label != null && !indicator.label.isEmpty()) {
            textPaint.setTextSize(dp(10) * sizeScale);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setAlpha(200);
            // Adding a third of the text size to y roughly centres the label vertically; alpha is
            // restored to 255 because textPaint is shared.
            canvas.drawText(indicator.label, x, y + (dp(10) * sizeScale) / 3f, textPaint);
            textPaint.setAlpha(255);
        }
    }

    private void drawJoystick(Canvas canvas, OverlayModels.OverlayControl control, int width, int height) {
        float x = control.x * width;
        float y = control.y * height;
        // Same sizing as buttons but with an 18 dp floor.
        float radius = Math.max(dp(18), control.radius * width) * sizeScale;
        buttonPaint.setColor(Color.argb(220, 120, 200, 255));
        buttonFillPaint.setColor(Color.argb(30, 120, 200, 255));
        canvas.drawCircle(x, y, radius, buttonFillPaint);
        canvas.drawCircle(x, y, radius, buttonPaint);
        // While active, a line runs from the centre to the target position, ending in a fixed 10
        // dp knob.
        if (control.active) {
            float tx = control.targetX * width;
            float ty = control.targetY * height;
            canvas.drawLine(x, y, tx, ty, joystickLinePaint);
            canvas.drawCircle(tx, ty, dp(10), buttonFillPaint);
            canvas.drawCircle(tx, ty, dp(10), buttonPaint);
        }
        drawCenteredLabel(canvas, control.label, x, y, radius * 1.55f, radius * 1.20f);
    }

    private void drawCompactDot(Canvas canvas, OverlayModels.OverlayControl control, int width, int height) {
        float x = control.x * width;
        float y = control.y * height;
        float dotR = dp(COMPACT_DOT_DP) * sizeScale;
        boolean isJoystick = "joystick".equals(control.kind);
        // Same colour choice as full mode; the fill reuses the stroke's RGB at alpha 180.
        int dotStroke = control.active ? Color.argb(255, 255, 145, 80)
                : (isJoystick ? Color.argb(220, 120, 200, 255) : Color.argb(230, 120, 210, 255));
        int dotFill = Color.argb(180, Color.red(dotStroke), Color.green(dotStroke), Color.blue(dotStroke));
        buttonFillPaint.setColor(dotFill);
        buttonPaint.setColor(dotStroke);
        canvas.drawCircle(x, y, dotR, buttonFillPaint);
        canvas.drawCircle(x, y, dotR, buttonPaint);
        // 收缩态显示 label
        drawCompactLabel(canvas, control.label, x, y);
    }

    /** 收缩模式下渲染匹配结果标记（小圆点+标签） */
    private void drawCompactMatchDot(Canvas canvas, MatchIndicator indicator, int width, int height) {
        // Unlike drawSmartMatchIndicator, recoil is detected by substring, so any kind containing
        // "recoil" takes the recoil colour.
        float x = indicator.x * width;
        float y = indicator.y * height;
        float dotR = dp(COMPACT_DOT_DP) * sizeScale;
        boolean isDevice = indicator.kind != null && indicator.kind.startsWith("device_");
        boolean isRecoil = indicator.kind != null && indicator.kind.contains("recoil");
        int stroke;
        if (isDevice) {
            stroke = isRecoil ? Color.argb(200, 255, 100, 255) : Color.argb(200, 0, 220, 255);
        } else {
            stroke = isRecoil ? Color.argb(160, 255, 180, 50) : Color.argb(160, 80, 255, 120);
        }
        // 实心小圆点
        Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(stroke);
        canvas.drawCircle(x, y, dotR, dotPaint);
        // 细描边
        Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(dp(1));
        ringPaint.setColor(stroke);
        canvas.drawCircle(x, y, dotR, ringPaint);
        // 标签
        drawCompactLabel(canvas, indicator.label, x, y);
    }

    /** 收缩模式下在小圆点中心显示 label（固定字号） */
    private void drawCompactLabel(Canvas canvas, String label, float centerX, float centerY) {
        // The 8 dp size is fixed and not multiplied by sizeScale. Subtracting half of ascent plus
        // descent centres the glyphs: ascent -8 and descent 2 draw the baseline 3 px below centre.
        if (label == null || label.isEmpty()) {
            return;
        }
        float textSize = dp(8);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        canvas.drawText(label, centerX, centerY - (metrics.ascent + metrics.descent) / 2f, textPaint);
    }

    /**
     * Mutable holder whose x and y are fractions of the view size, like control positions.
     */
    private static class MatchIndicator {
        float x;
        float y;
        String label;
        String kind;
    }

    private boolean shouldDrawControl(OverlayModels.OverlayControl control) {
        // Hidden controls and rect controls are never drawn.
        if (!control.visible) {
            return false;
        }
        if ("rect".equals(control.kind)) {
            return false;
        }
        return true;
    }

    /**
     * Searches for the largest size that fits both box dimensions, then draws the label vertically
     * centred on the point. At density 2 the search starts at 26 px and steps down by 1 px to a 14
     * px floor.
     */
    private void drawCenteredLabel(Canvas canvas, String label, float centerX, float centerY, float maxWidth, float maxHeight) {
        if (label == null || label.isEmpty()) {
            return;
        }
        float minTextSize = dp(MIN_LABEL_TEXT_DP);
        float maxTextSize = dp(MAX_LABEL_TEXT_DP);
        float textSize = maxTextSize;
        textPaint.setTextAlign(Paint.Align.CENTER);
        // 从最大字号逐步缩小，直到文本能放进给定区域
        while (textSize > minTextSize) {
            textPaint.setTextSize(textSize);
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            float textWidth = textPaint.measureText(label);
            float textHeight = metrics.descent - metrics.ascent;
            if (textWidth <= maxWidth && textHeight <= maxHeight) {
                break;
            }
            textSize -= dp(0.5f);
        }
        // If the loop ended without fitting, the paint still holds the last size tried above the
        // floor, so the floor is applied explicitly and overlong labels spill past the box.
        if (textSize <= minTextSize) {
            textPaint.setTextSize(minTextSize);
        }
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        canvas.drawText(label, centerX, centerY - (metrics.ascent + metrics.descent) / 2f, textPaint);
    }

    private float dp(float value) {
        // Converts dp to pixels, e.g. 12 dp at density 2.0 is 24 px.
        return value * getResources().getDisplayMetrics().density;
    }
}
