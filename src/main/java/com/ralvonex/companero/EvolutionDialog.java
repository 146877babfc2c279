/*
 * Shows a fullscreen scene in which the previous form fades out while the new one grows in over
 * 5.6 seconds. Afterwards it shows the new name and a Continue button. The animator in onStart
 * drives the progress value of the Stage view, and Stage redraws itself from that value alone.
 * reveal ends the scene and can be triggered three ways: the skip button, the animation reaching
 * 1, or the system having animations disabled. onStop cancels the animator and recycles the Stage
 * bitmap.
 */
package com.ralvonex.companero;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class EvolutionDialog extends Dialog {
    /**
     * Every view is built with activity as its context. Here replay marks a re-shown memory rather
     * than a new evolution, and detail replaces the replay caption when it is not empty.
     */
    private final Activity activity; private final String id, from, to, name, detail; private final boolean replay;
    private Stage stage; private TextView title, caption; private Button skip, done;
    private ValueAnimator animator;

    EvolutionDialog(Activity activity, String id, String from, String to, String name, boolean replay, String detail) {
        super(activity, android.R.style.Theme_Material_NoActionBar_Fullscreen);
        this.activity = activity; this.id = id; this.from = from; this.to = to; this.name = name; this.replay = replay; this.detail = detail;
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved); requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER); root.setPadding(dp(20),dp(14),dp(20),dp(14));
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF092234, 0xFF123E48, 0xFF07131F}));
        skip = button("Omitir animación", this::reveal);
        root.addView(skip, new LinearLayout.LayoutParams(-2, dp(44)));
        root.addView(text(replay?"RECUERDO DE TU EVOLUCIÓN":"EVOLUCIÓN GUARDADA", 14, 0xFF83F5D5));
        title = text("El vínculo despierta", 25, Color.WHITE); root.addView(title);
        // Height 0 with weight 1 gives the stage all the vertical space left over by the texts and
        // buttons.
        stage = new Stage(); root.addView(stage, new LinearLayout.LayoutParams(-1, 0, 1));
        caption = text("Una nueva forma está naciendo.", 16, 0xFFC6E4E8); root.addView(caption);
        if(replay) root.addView(text(detail.isEmpty()?"Recreación de tu evolución · no modifica tu progreso":detail, 14, 0xFFB7CFDA));
        // Continue stays hidden until reveal, and touching outside does not cancel, so the dialog
        // can only be closed through this button.
        done = button("Continuar", () -> dismiss()); done.setVisibility(View.GONE); root.addView(done, new LinearLayout.LayoutParams(dp(210), dp(48)));
        setContentView(root); setCanceledOnTouchOutside(false);
    }

    @Override protected void onStart() {
        super.onStart(); Window w = getWindow();
        // The transparent window background lets the gradient of the root layout fill the screen,
        // and the immersive flags hide the system bars.
        if(w != null) { w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); w.setLayout(-1,-1); w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY); }
        // Animations disabled in system settings: show the result directly.
        float durationScale = Settings.Global.getFloat(activity.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
        // An animator duration scale of 0 would finish instantly. Jumping straight to the final
        // frame gives the same end state without running the timeline.
        if(durationScale == 0f) { reveal(); return; }
        animator = ValueAnimator.ofFloat(0f,1f); animator.setDuration(5600); animator.setInterpolator(new LinearInterpolator());
        // Progress rises linearly from 0 to 1 over 5600 ms. The frame that reaches 1 calls reveal,
        // which swaps the texts and buttons.
        animator.addUpdateListener(a -> { stage.progress=(Float)a.getAnimatedValue(); stage.invalidate(); if(stage.progress>=1f) reveal(); });
        animator.start();
    }

    void reveal() {
        // Forcing progress to 1 lets the skip path draw the same final frame as a completed
        // animation, with only the new form fully shown.
        if(animator!=null) animator.cancel(); stage.progress=1f; stage.invalidate();
        // The caption depends on whether the atlas has its own cell for the target form. Otherwise
        // Stage draws the species picture for that form as well.
        title.setText(name); caption.setText(EvolutionArt.has(id,to) ? "Una nueva silueta. El mismo vínculo." : "Faceta guardada. Este linaje conserva su ilustración de especie.");
        skip.setVisibility(View.GONE); done.setVisibility(View.VISIBLE); done.requestFocus();
    }

    /**
     * The bitmap is recycled here; after that, creature returns without drawing because it checks
     * isRecycled.
     */
    @Override protected void onStop() { if(animator!=null){animator.cancel();animator.removeAllUpdateListeners();} if(stage!=null)stage.release(); super.onStop(); }

    private TextView text(String value,int sizeSp,int color){TextView t=new TextView(activity);t.setText(value);t.setTextSize(sizeSp);t.setTextColor(color);t.setGravity(Gravity.CENTER);t.setPadding(0,dp(3),0,dp(3));return t;}
    private Button button(String value, Runnable onClick){Button b=new Button(activity);b.setText(value);b.setTextSize(15);b.setAllCaps(false);b.setTextColor(0xFF092234);GradientDrawable d=new GradientDrawable();d.setColor(0xFF78F3D1);d.setCornerRadius(dp(16));b.setBackground(d);b.setOnClickListener(v->onClick.run());return b;}
    /**
     * Converts dp to pixels with rounding, for example 44 dp at density 2.75 gives 121 px.
     */
    private int dp(int n){return Math.round(n*activity.getResources().getDisplayMetrics().density);}

    private final class Stage extends View {
        private final Bitmap base; private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG); float progress;
        /**
         * An expansion species uses the catalog's 2x2 portrait sheet. Otherwise a per-species turn
         * drawable is decoded at half resolution (inSampleSize 2), and any id other than muru,
         * trasto or nimbo uses the bisel image.
         */
        Stage(){super(activity); int res="muru".equals(id)?R.drawable.noemon_turn_muru:"trasto".equals(id)?R.drawable.noemon_turn_trasto:"nimbo".equals(id)?R.drawable.noemon_turn_nimbo:R.drawable.noemon_turn_bisel; BitmapFactory.Options o=new BitmapFactory.Options();o.inScaled=false;o.inSampleSize=2;
            base=ExpansionCatalog.find(id)!=null ? ExpansionCatalog.portraitSheet(activity,id) : BitmapFactory.decodeResource(getResources(),res,o);
            setContentDescription("Transformación de "+EvolutionArt.name(id,from)+" a "+EvolutionDialog.this.name);}
        void release(){if(base!=null&&!base.isRecycled())base.recycle();}
        void creature(Canvas g,String form,float alpha,float scale,boolean glow){
            // The square side is the smaller of 88% of the width and 93% of the height, times
            // scale. With glow on, SRC_ATOP tints only the opaque pixels, which turns the sprite
            // into a pale silhouette.
            if(alpha<=0)return; float side=Math.min(getWidth()*.88f,getHeight()*.93f)*scale; paint.setAlpha((int)(255*Math.min(1f,alpha))); paint.setColorFilter(glow?new PorterDuffColorFilter(0xFFD8FFF3,PorterDuff.Mode.SRC_ATOP):null);
            Bitmap src = EvolutionArt.has(id,form)?EvolutionArt.atlas(activity):base; if(src==null||src.isRecycled())return;
            // Without an atlas cell, the top-left quarter of the base image is drawn, which is one
            // quadrant of a 2x2 sheet.
            Rect srcRect=EvolutionArt.has(id,form)?EvolutionArt.source(id,form):new Rect(0,0,src.getWidth()/2,src.getHeight()/2);
            RectF box=new RectF((getWidth()-side)/2,(getHeight()-side)/2,(getWidth()+side)/2,(getHeight()+side)/2);
            // The paint is shared with onDraw, so the filter and alpha are reset for the next
            // call.
            g.drawBitmap(src,srcRect,box,paint); paint.setColorFilter(null); paint.setAlpha(255);
        }
        @Override protected void onDraw(Canvas g){
            // The halo radius is 42% of the shorter side. A view with no size yet gives 0, and
            // nothing is drawn.
            float w=getWidth(),h=getHeight(),maxR=Math.min(w,h)*.42f; if(maxR<=0f)return; float t=progress;
            paint.setShader(new RadialGradient(w/2,h/2,maxR,new int[]{0x8878F3D1,0},null,Shader.TileMode.CLAMP));g.drawCircle(w/2,h/2,maxR,paint);paint.setShader(null);
            // Three ellipses turn once over the run, in alternating directions and 60 degrees
            // apart. Their alpha follows 180·sin(πt), so they fade in and back out, peaking at t =
            // 0.5.
            if(t<1f){paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(dp(2));for(int i=0;i<3;i++){g.save();g.rotate(360f*t*(i%2==0?1:-1)+i*60,w/2,h/2);paint.setColor(i==1?0xFFF8D693:0xFF78EEDC);paint.setAlpha((int)(180*Math.sin(t*Math.PI)));g.drawOval(w/2-maxR,h/2-maxR*.35f,w/2+maxR,h/2+maxR*.35f,paint);g.restore();}paint.setStyle(Paint.Style.FILL);paint.setAlpha(255);}
            // The old form stays opaque until t = 0.30 and glows from then on. It fades out by t =
            // 0.54 while growing from scale 0.88 to 1.06. At t = 0.5 its alpha is 1 − 0.20/0.24 ≈
            // 0.17.
            creature(g,from,t<.30f?1f:Math.max(0f,1f-(t-.30f)/.24f),.88f+t*.18f,t>.30f);
            // The new form appears at t = 0.43 and is fully opaque at t = 0.71. It grows from
            // scale 0.5 to 1.0 by t = 0.82 and glows until t = 0.72. At t = 0.5 its alpha is 0.25
            // and its scale is about 0.80.
            creature(g,to,t<.43f?0f:Math.min(1f,(t-.43f)/.28f),.50f+Math.min(1f,t/.82f)*.50f,t<.72f);
        }
    }
}
