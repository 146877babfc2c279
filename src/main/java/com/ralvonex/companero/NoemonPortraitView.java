/*
 * Shows one of four turnaround poses cut from a 2×2 portrait sheet over a soft mint glow, moving
 * to another pose on each tap or horizontal swipe. The sheet comes from EvolutionArt when it has
 * art for this companion and form. Otherwise it comes from ExpansionCatalog for expansion
 * companions, or from a bundled drawable chosen by id. A form other than "base" that has no art of
 * its own gets a colored ring drawn around the figure instead.
 */
package com.ralvonex.companero;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

class NoemonPortraitView extends View {
    private final Bitmap sheet;
    private final boolean evolvedArt;
    private final String form;
    private final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    private float downX;
    /**
     * Unbounded counter; floorMod turns it into a quadrant 0..3 even when it goes negative.
     */
    private int angle;

    NoemonPortraitView(Context context,String companionId,String form){this(context,companionId,form,1);}
    NoemonPortraitView(Context context,String companionId,String form,int sampleSize){
        super(context);
        this.form=form;
        evolvedArt=EvolutionArt.has(companionId,form);
        int fallback="muru".equals(companionId)?R.drawable.noemon_turn_muru:
                "trasto".equals(companionId)?R.drawable.noemon_turn_trasto:
                        "nimbo".equals(companionId)?R.drawable.noemon_turn_nimbo:R.drawable.noemon_turn_bisel;
        BitmapFactory.Options options=new BitmapFactory.Options();
        // The sample size affects only the bundled fallback decode and is clamped to at least 1.
        options.inSampleSize=Math.max(1,sampleSize);
        options.inScaled=false;
        sheet=evolvedArt?EvolutionArt.portraitSheet(context,companionId,form):
                ExpansionCatalog.find(companionId)!=null?
                        ExpansionCatalog.portraitSheet(context,companionId):
                        BitmapFactory.decodeResource(getResources(),fallback,options);
        // Shadow layers on bitmaps and shapes are drawn under hardware acceleration only on newer
        // API levels, so a software layer keeps the glows visible.
        setLayerType(LAYER_TYPE_SOFTWARE,null);
    }
    @Override protected void onDraw(Canvas c){
        float w=getWidth(),h=getHeight();
        p.setShader(new RadialGradient(w*.5f,h*.5f,w*.45f,
                new int[]{Color.argb(70,0x78,0xf3,0xd1),Color.TRANSPARENT},null,Shader.TileMode.CLAMP));
        c.drawCircle(w*.5f,h*.52f,w*.44f,p); p.setShader(null);
        // Quadrant 0 is top-left, 1 top-right, 2 bottom-left and 3 bottom-right.
        int sw=sheet.getWidth()/2,sh=sheet.getHeight()/2, quadrant=Math.floorMod(angle,4);
        Rect src=quadrant==0?new Rect(0,0,sw,sh):quadrant==1?new Rect(sw,0,sheet.getWidth(),sh):
                quadrant==2?new Rect(0,sh,sw,sheet.getHeight()):
                        new Rect(sw,sh,sheet.getWidth(),sheet.getHeight());
        // A centered square that fits within 94% of the width and 98% of the height.
        float size=Math.min(w*.94f,h*.98f);
        RectF dst=new RectF((w-size)/2,(h-size)/2,(w+size)/2,(h+size)/2);
        p.setShadowLayer(24,0,10,Color.argb(110,0x2c,0xdc,0xca));
        c.drawBitmap(sheet,src,dst,p); p.clearShadowLayer();
        if(!"base".equals(form)&&!evolvedArt){
            // "legend" gets gold, "fuga" coral, and any other non-base form blue.
            int color="legend".equals(form)?Color.rgb(246,198,83):
                    "fuga".equals(form)?Color.rgb(255,145,135):Color.rgb(108,210,255);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(4); p.setColor(color);
            p.setShadowLayer(14,0,0,color); c.drawCircle(w*.5f,h*.52f,size*.39f,p);
            p.clearShadowLayer(); p.setStyle(Paint.Style.FILL);
        }
    }
    @Override public boolean onTouchEvent(MotionEvent e){
        if(e.getAction()==MotionEvent.ACTION_DOWN){downX=e.getX();return true;}
        if(e.getAction()==MotionEvent.ACTION_UP){
            float dx=e.getX()-downX;
            // A tap (|dx| < 24) or a leftward swipe advances the pose and a rightward swipe goes
            // back; e.g. dx=-40 gives +1 and dx=30 gives -1.
            angle+=Math.abs(dx)<24||dx<0 ? 1 : -1;
            invalidate();
            performClick();
            return true;
        }
        // Every event is consumed so the view keeps receiving the rest of the gesture after
        // ACTION_DOWN.
        return true;
    }
    @Override public boolean performClick(){super.performClick();return true;}
}
