package com.ralvonex.companero;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * The arena behind the fighters: the coastal art cropped to fill the view and drifting slowly with
 * the time it is given, the fighters' ground shadows and one colour per element.
 */
final class ArenaScenery {
    private static Bitmap art;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF target = new RectF();

    /** The art is decoded once, unscaled, and shared by every arena. */
    ArenaScenery(Context context) {
        synchronized (ArenaScenery.class) {
            if (art == null) {
                BitmapFactory.Options options = new BitmapFactory.Options(); options.inScaled = false;
                art = BitmapFactory.decodeResource(context.getResources(), R.drawable.arena_coastal_v12, options);
            }
        }
    }

    /**
     * The art covers the view with 6% to spare and sways inside that margin: up to 2.5% of the
     * width across (about 57 s a cycle) and 1% of the height up and down (about 90 s). Without the
     * art a plain night gradient is drawn.
     */
    void draw(Canvas canvas, float w, float h, float time) {
        if (w <= 0 || h <= 0) return;
        if (art == null) {
            paint.setShader(new LinearGradient(0, 0, 0, h, new int[]{0xFF132F43, 0xFF102939, 0xFF091B2B}, null, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, paint); paint.setShader(null); return;
        }
        float scale = Math.max(w / art.getWidth(), h / art.getHeight()) * 1.06f, dw = art.getWidth() * scale, dh = art.getHeight() * scale;
        float x = (w - dw) / 2 + (float) Math.sin(time * .11f) * w * .025f, y = (h - dh) / 2 + (float) Math.sin(time * .07f + 1) * h * .01f;
        target.set(x, y, x + dw, y + dh); canvas.drawBitmap(art, null, target, paint);
    }

    /**
     * A dark oval on the ground at (x, y), half a body height across when standing. Lifting the
     * body shrinks it and fades it faster: a lift of a third of the body height halves its size and
     * leaves a quarter of its darkness. A negative lift counts as standing. The paint's colour,
     * style and shader are given back as they were.
     */
    static void shadow(Canvas canvas, Paint paint, float x, float y, float bodyHeight, float lift) {
        float size = 1f / (1f + 3f * Math.max(0, lift) / Math.max(1, bodyHeight)), rx = bodyHeight * .25f * size, ry = bodyHeight * .045f * size;
        int color = paint.getColor(); Paint.Style style = paint.getStyle(); Shader shader = paint.getShader();
        paint.setShader(null); paint.setStyle(Paint.Style.FILL); paint.setColor(Color.argb((int) (130 * size * size), 0, 8, 16));
        canvas.drawOval(x - rx, y - ry, x + rx, y + ry, paint);
        paint.setColor(color); paint.setStyle(style); paint.setShader(shader);
    }

    /** Mist and shadow share the violet; an unknown element gets the default cyan. */
    static int elementColor(String element) {
        switch (element == null ? "" : element) {
            case "fire": return Color.rgb(255, 139, 65);
            case "tide": return Color.rgb(74, 160, 255);
            case "storm": return Color.rgb(255, 226, 92);
            case "nature": return Color.rgb(116, 242, 152);
            case "mist": case "shadow": return Color.rgb(183, 148, 248);
            case "metal": return Color.rgb(214, 220, 240);
            case "air": return Color.rgb(190, 240, 236);
            case "light": return Color.rgb(255, 238, 170);
            default: return Color.rgb(107, 224, 255);
        }
    }
}
