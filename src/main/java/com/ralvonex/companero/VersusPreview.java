/*
 * Draws an animated face-off between the player's companion and a rival. The constructor loads the
 * player's frame 0 from BattleSprites and the rival's sheet and crop from ResidentCatalog. onDraw
 * paints a gradient, five floor ellipses, both bobbing sprites, two rings and the VS text. It then
 * requests another frame in 40 ms, about 25 frames a second, but only while the view is shown and
 * its window is visible. A rival with no sheet is simply not drawn.
 */
package com.ralvonex.companero;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import org.json.JSONObject;

final class VersusPreview extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Start time for the bobbing animation; onDraw turns the elapsed milliseconds into seconds.
     */
    private final long began = SystemClock.uptimeMillis();
    private final Bitmap own;
    private final Rect ownCrop;
    private final Bitmap opponent;
    private final Rect otherCrop;

    VersusPreview(Context context, String companionId, String form, String selfName, JSONObject rival) {
        super(context);
        own = BattleSprites.atlas(context, companionId, form);
        ownCrop = BattleSprites.source(companionId, form, 0);
        opponent = ResidentCatalog.sheet(context, rival);
        // An empty Rect stands in when the rival has no sheet; that side is never drawn.
        otherCrop = opponent == null ? new Rect() : ResidentCatalog.crop(rival, opponent);
        setContentDescription(selfName + " contra " + rival.optString("name") + ". Listos para combatir.");
    }

    @Override protected void onDraw(Canvas canvas) {
        float width = getWidth(); float height = getHeight();
        float moment = (SystemClock.uptimeMillis() - began) / 1_000f;
        paint.setShader(new LinearGradient(0, 0, width, height,
            new int[]{0xFF132F43, 0xFF102939, 0xFF091B2B}, null, Shader.TileMode.CLAMP));
        // The shader is cleared right away so later fills use plain colors.
        canvas.drawRect(0, 0, width, height, paint); paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1); paint.setColor(0x30398C9D);
        // Each ring shrinks 9% of width per side and rises. With width 1000 and height 400, ring 0
        // spans x −200..1200, y 324..480, and ring 4 spans x 160..840, y 364..432.
        for (int index = 0; index < 5; index++) canvas.drawOval(-width * .2f + index * width * .09f,
            height * (.81f + index * .025f), width * 1.2f - index * width * .09f,
            height * 1.2f - index * height * .03f, paint);
        paint.setStyle(Paint.Style.FILL);
        // sin(2t) repeats every π seconds with an amplitude of 1.5% of height, about 6 px at 400
        // px high. The rival is shifted by one radian so the two bob out of step.
        draw(canvas, own, ownCrop, width * .24f, height * .52f + (float) Math.sin(moment * 2) * height * .015f,
            height * .90f, false);
        if (opponent != null) draw(canvas, opponent, otherCrop, width * .77f,
            height * .52f + (float) Math.sin(moment * 2 + 1) * height * .015f, height * .90f, true);
        paint.setStyle(Paint.Style.STROKE); paint.setColor(0x9977625F); paint.setStrokeWidth(1.5f);
        canvas.drawCircle(width * .5f, height * .51f, height * .17f, paint);
        paint.setColor(0x665FD1DF); canvas.drawCircle(width * .5f, height * .51f, height * .125f, paint);
        paint.setStyle(Paint.Style.FILL); paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(height * .075f); paint.setColor(0xFFEDF6FF); canvas.drawText("VS", width * .5f, height * .54f, paint);
        paint.setTextSize(height * .045f); paint.setTypeface(Typeface.DEFAULT); paint.setColor(0xFFA4BCCA);
        canvas.drawText("LISTOS", width * .5f, height * .76f, paint);
        if (isShown() && getWindowVisibility() == VISIBLE) postInvalidateDelayed(40);
    }

    private void draw(Canvas canvas, Bitmap bitmap, Rect source, float x, float y, float size, boolean flip) {
        // Width keeps the crop's aspect ratio; max(1, …) avoids dividing by zero for an empty
        // crop. A 64×80 crop drawn 360 tall is 288 wide.
        float drawWidth = size * source.width() / Math.max(1, source.height()); canvas.save(); canvas.translate(x, y);
        // Opaque white resets the shared paint's alpha, left translucent by the ring strokes, so
        // the bitmap draws fully opaque. Flipping after the translate mirrors about the sprite's
        // centre so the rival faces left; restore undoes both.
        if (flip) canvas.scale(-1, 1); paint.setColor(0xFFFFFFFF); canvas.drawBitmap(bitmap, source,
            new RectF(-drawWidth / 2, -size / 2, drawWidth / 2, size / 2), paint); canvas.restore();
    }
}
