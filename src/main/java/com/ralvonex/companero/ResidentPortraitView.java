/*
 * Draws a resident's portrait in a square centered horizontally at the top of the view, cropping
 * it from a catalog sheet bitmap or, when no sheet is loaded, drawing the resident's symbol text.
 */
package com.ralvonex.companero;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.json.JSONObject;

final class ResidentPortraitView extends View {
    private final JSONObject resident;
    private final Bitmap sheet;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    ResidentPortraitView(Context context, JSONObject resident) {
        super(context);
        this.resident = resident;
        // Loaded once here; if it is null, every draw uses the text fallback.
        sheet = ResidentCatalog.sheet(context, resident);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onDraw(Canvas canvas) {
        // Side of the square; a 300 by 200 view gives 200, spanning x 50 to 250.
        float size = Math.min(getWidth(), getHeight());
        if (sheet != null) {
            canvas.drawBitmap(sheet, ResidentCatalog.crop(resident, sheet),
                new RectF((getWidth() - size) / 2f, 0, (getWidth() + size) / 2f, size), paint);
        } else {
            paint.setColor(Color.rgb(120, 243, 209));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(size * 0.65f);
            // Falls back to the diamond when the resident JSON has no symbol.
            canvas.drawText(resident.optString("symbol", "◇"), getWidth() / 2f, size * 0.72f, paint);
        }
    }
}
