/*
 * Draws an on-screen stick and turns touches into an offset vector no longer than 1. The listener
 * gets that vector on every move, and gets (0, 0) on release, cancel or when the view is disabled.
 * onTouchEvent follows one pointer id and stores the offset in x and y, and onDraw reads those
 * fields to place the knob.
 */
package com.ralvonex.companero;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

final class Joystick extends View {
    interface Listener { void onMove(float x, float y); }

    Listener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Id of the finger being followed; -1 means none, so findPointerIndex fails and moves are
     * ignored until the next press.
     */
    private int pointer = -1;
    private float x;
    private float y;

    Joystick(Activity context) {
        super(context);
        setContentDescription("Palanca de movimiento");
    }

    void reset() {
        pointer = -1;
        x = 0;
        y = 0;
        if (listener != null) listener.onMove(0, 0);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Uses the same radius formula as onTouchEvent, so a full-length offset puts the knob 58%
        // of the radius from the centre.
        float radius = Math.min(cx, cy) * 0.82f;
        paint.setColor(Color.argb(isEnabled() ? 115 : 45, 4, 20, 33));
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
        paint.setColor(Color.argb(115, 111, 236, 219));
        canvas.drawCircle(cx, cy, radius, paint);
        // Style goes back to FILL so the next onDraw starts its background circle filled.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(isEnabled() ? 210 : 70, 94, 235, 214));
        canvas.drawCircle(cx + x * radius * .58f, cy + y * radius * .58f, radius * .34f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) { reset(); return false; }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            pointer = event.getPointerId(0);
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Only the followed finger lifting ends the gesture; a second finger lifting leaves it
        // running.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                || (action == MotionEvent.ACTION_POINTER_UP && event.getPointerId(event.getActionIndex()) == pointer)) {
            reset();
            return true;
        }
        int index = event.findPointerIndex(pointer);
        if (index < 0) return true;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) * .82f;
        // Offset is measured in radii. In a 200×200 view cx is 100 and radius 82, so a touch at
        // (264, 100) gives x = 2, which the clamp below cuts to (1, 0).
        x = (event.getX(index) - cx) / radius;
        y = (event.getY(index) - cy) / radius;
        float length = (float) Math.hypot(x, y);
        if (length > 1f) { x /= length; y /= length; }
        if (listener != null) listener.onMove(x, y);
        invalidate();
        return true;
    }
}
