/*
 * Draws an animated creature: a radial glow, a ground shadow, a body oval with two triangular ears
 * in a colour picked by seed, eyes with highlights, a smile arc and three orbiting dots. Each
 * frame reads the current time for the vertical bob and the dot positions, then posts another
 * invalidate after 32 ms, so the view keeps redrawing itself for as long as it is drawn.
 */
package com.ralvonex.companero;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

class CompanionView extends View {
  private final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG); private long t0=System.currentTimeMillis();
  private final int seed;
  /**
   * Software rendering is set so the shadow layer on the body oval is drawn.
   */
  CompanionView(Context c,int seed){super(c);this.seed=seed;setLayerType(LAYER_TYPE_SOFTWARE,null);}
  @Override
  protected void onDraw(Canvas c){super.onDraw(c);float w=getWidth(),h=getHeight(),bob=(float)Math.sin((System.currentTimeMillis()-t0)/650.0)*h*0.012f;
    p.setShader(new RadialGradient(w/2,h*0.55f,w*0.34f,new int[]{Color.argb(95,0x51,0xee,0xd6),0},null,Shader.TileMode.CLAMP));c.drawCircle(w/2,h*0.55f,w*0.34f,p);p.setShader(null);
    p.setColor(Color.argb(60,0,0,0));c.drawOval(new RectF(w*0.29f,h*0.83f,w*0.71f,h*0.94f),p);
    // r is 24% of the smaller side and sizes every body part below.
    float cx=w/2,cy=h*0.53f+bob,r=Math.min(w,h)*0.24f;int base=palette(seed);
    p.setColor(base);p.setShadowLayer(22,0,12,Color.argb(100,0x2f,0xe8,0xd6));c.drawOval(new RectF(cx-r*.8f,cy-r,cx+r*.8f,cy+r*.95f),p);p.clearShadowLayer();
    Path ears=new Path();ears.moveTo(cx-r*.64f,cy-r*.58f);ears.lineTo(cx-r*.95f,cy-r*1.25f);ears.lineTo(cx-r*.22f,cy-r*.9f);ears.close();ears.moveTo(cx+r*.64f,cy-r*.58f);ears.lineTo(cx+r*.95f,cy-r*1.25f);ears.lineTo(cx+r*.22f,cy-r*.9f);ears.close();c.drawPath(ears,p);
    p.setColor(Color.rgb(8,27,43));c.drawCircle(cx-r*.28f,cy-r*.20f,r*.09f,p);c.drawCircle(cx+r*.28f,cy-r*.20f,r*.09f,p);
    p.setColor(Color.WHITE);c.drawCircle(cx-r*.25f,cy-r*.24f,r*.028f,p);c.drawCircle(cx+r*.31f,cy-r*.24f,r*.028f,p);
    p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(r*.055f);p.setColor(Color.rgb(15,58,68));c.drawArc(new RectF(cx-r*.25f,cy,cx+r*.25f,cy+r*.28f),15,150,false,p);p.setStyle(Paint.Style.FILL);
    // Each dot's angle advances one radian per 1200 ms, offset by 2.1 rad per dot and wrapped at
    // 6.28, tracing an ellipse of radii 1.35r and 0.8r.
    p.setColor(Color.rgb(245,199,87));for(int i=0;i<3;i++){float a=(float)((System.currentTimeMillis()/1200.0+i*2.1)%6.28);c.drawCircle(cx+(float)Math.cos(a)*r*1.35f,cy+(float)Math.sin(a)*r*.8f,r*.045f,p);}
    postInvalidateDelayed(32);}
  /**
   * floorMod keeps negative seeds in range, e.g. -1 maps to index 4 of the five colours.
   */
  static int palette(int i){int[] colors={Color.rgb(76,221,207),Color.rgb(117,142,255),Color.rgb(236,184,81),Color.rgb(133,225,118),Color.rgb(214,121,244)};return colors[Math.floorMod(i,colors.length)];}
}
