/*
 * Renders a shared village from server JSON and turns taps into callbacks. accept stores the
 * latest state and the server-minus-local clock offset. onDraw paints the background, builds one
 * Actor per visible home and person, sorts them by ground y so lower figures overlap higher ones,
 * and runs each draw closure, which also registers a tap Target. onTouchEvent checks those targets
 * front-most first, otherwise reporting a walk point; coordinates are percent of view width and
 * height.
 */
package com.ralvonex.companero;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class VillageView extends View {
    /**
     * target is the tapped home row (with its home and plot) or person object; home tells which.
     */
    interface Selection { void select(JSONObject target, boolean home); }
    /**
     * Receives the tapped point as percent of width and height, e.g. a tap at (540, 960) on a
     * 1080×1920 view gives (50, 50).
     */
    interface Move { void to(float x, float y); }
    /**
     * Circular hit area in view pixels, recorded while drawing so it matches what is on screen.
     */
    private static class Target { float x, y, r; JSONObject data; boolean home; Target(float px, float py, float pr, JSONObject d, boolean h) { x = px; y = py; r = pr; data = d; home = h; } }
    /**
     * y is the figure's ground line, used as the sort key for painter's-order drawing.
     */
    private static class Actor { float y; Runnable draw; Actor(float py, Runnable d) { y = py; draw = d; } }
    /**
     * targets is rebuilt every frame; offset is server time minus local time in ms; active gates
     * the self-scheduled redraw.
     */
    private final AvatarArt avatarArt; private final Bitmap atlas, world; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); private final Map<String, Bitmap> pets = new HashMap<>(); private final List<Target> targets = new ArrayList<>(); private JSONObject state; Selection selected; Move move; boolean active = true; long offset;
    /**
     * Scenery loads at half resolution and the four built-in pet sheets at quarter; later pets are
     * cached into the same map on demand.
     */
    VillageView(Context c) { super(c); avatarArt = new AvatarArt(c); atlas = load(c, R.drawable.settlement_v16, 2); world = load(c, R.drawable.entremarea_world_v1, 2); pets.put("bisel", load(c, R.drawable.noemon_turn_bisel, 4)); pets.put("muru", load(c, R.drawable.noemon_turn_muru, 4)); pets.put("trasto", load(c, R.drawable.noemon_turn_trasto, 4)); pets.put("nimbo", load(c, R.drawable.noemon_turn_nimbo, 4)); setFocusable(true); setContentDescription("Aldea compartida. Toca un sendero para caminar, una casa para visitar o un Elegido para desafiar."); }
    /**
     * inScaled=false skips density scaling, so the size depends only on inSampleSize s.
     */
    static Bitmap load(Context c, int id, int s) { BitmapFactory.Options o=new BitmapFactory.Options(); o.inScaled=false; o.inSampleSize=s; return BitmapFactory.decodeResource(c.getResources(), id, o); }
    /**
     * Adding offset to the local clock later approximates server time for journeys, build timers
     * and expiry.
     */
    void accept(JSONObject o) { state=o; offset=o.optLong("serverTime")-System.currentTimeMillis(); invalidate(); }
    /**
     * Ids unknown to the catalog and not muru, trasto or nimbo fall back to Biselmon.
     */
    static String petName(String id) { return ExpansionCatalog.find(id) != null ? ExpansionCatalog.name(id, "base") : "muru".equals(id)?"Murumon":"trasto".equals(id)?"Trastomon":"nimbo".equals(id)?"Nimbomon":"Biselmon"; }
    // Returns {x, y, walking, facing away} interpolated along the current journey, if any.
    private float[] pos(JSONObject p, long now) { JSONObject j=p.optJSONObject("journey"); if(j==null) return new float[]{(float)p.optDouble("x"),(float)p.optDouble("y"),0f,0f}; float f=Math.max(0,Math.min(1,(float)(now-j.optLong("start"))/Math.max(1,j.optLong("end")-j.optLong("start")))); return new float[]{(float)(j.optDouble("fromX")+(j.optDouble("x")-j.optDouble("fromX"))*f),(float)(j.optDouble("fromY")+(j.optDouble("y")-j.optDouble("fromY"))*f),f<1?1:0,j.optDouble("y")<j.optDouble("fromY")?1:0};}
    /**
     * Background is drawn even before any state arrives; targets are cleared first so stale hit
     * areas never survive a frame.
     */
    @Override protected void onDraw(Canvas canvas) {
        // The world image is center-cropped to a square and stretched over the view. The build
        // countdown rounds up, e.g. 1500 ms left gives (1500+999)/1000 = 2 s, never below 1.
        float w=getWidth(), h=getHeight(), u=Math.min(w,h); if(w==0||h==0)return; int side=Math.min(world.getWidth(),world.getHeight()); canvas.drawBitmap(world, new Rect((world.getWidth()-side)/2,(world.getHeight()-side)/2,(world.getWidth()+side)/2,(world.getHeight()+side)/2), new RectF(0,0,w,h), paint); paint.setColor(0x25082c30); canvas.drawRect(0,0,w,h,paint); targets.clear(); if(state==null||state.optJSONObject("me")==null)return; JSONObject me=state.optJSONObject("me"); long now=System.currentTimeMillis()+offset; List<Actor> actors=new ArrayList<>(); JSONArray homes=state.optJSONArray("homes"); if(homes!=null)for(int i=0;i<homes.length();i++){JSONObject r=homes.optJSONObject(i),hm=r.optJSONObject("home"); if(hm==null||(!hm.optBoolean("built")&&hm.optLong("buildingUntil")==0))continue;JSONArray pl=r.optJSONArray("plot");float x=(float)pl.optDouble(0)*w/100,y=(float)pl.optDouble(1)*h/100,hs=u*.24f;actors.add(new Actor(y,()->{boolean b=!hm.optBoolean("built")&&hm.optLong("buildingUntil")>now;sprite(canvas,hm.optInt("style"),x,y,hs,b?135:255);tag(canvas,b?"Construyendo · "+Math.max(1,(hm.optLong("buildingUntil")-now+999)/1000)+" s":hm.optString("name"),x,y+dp(7),0xfff1f7df);targets.add(new Target(x,y-hs*.4f,hs*.45f,r,true));}));}
        // Other people are kept only if not the local player and not yet expired; the local player
        // is added last. Pet sheets are looked up by companion:form when evolution art exists,
        // else by companion, with bisel as the fallback; only the sheet's top-left quarter is
        // drawn. Walking figures bob by sin(now/100)·2dp.
        JSONArray ps=state.optJSONArray("people"); List<JSONObject> people=new ArrayList<>(); if(ps!=null)for(int i=0;i<ps.length();i++){JSONObject p=ps.optJSONObject(i);if(!p.optString("id").equals(me.optString("id"))&&p.optLong("expiresAt")>now)people.add(p);} people.add(me); for(JSONObject p:people){float[]f=pos(p,now);float x=f[0]*w/100,y=f[1]*h/100,s=u*.20f;actors.add(new Actor(y,()->{boolean self=p==me;float bob=f[2]>0?(float)Math.sin(now/100.0)*dp(2):0;paint.setColor(self?0x555bffe9:0x66001f31);canvas.drawOval(x-s*.23f,y-s*.065f,x+s*.23f,y+s*.065f,paint);paint.setAlpha(255);avatarArt.draw(canvas,paint,p.optJSONObject("avatar"),x,y+bob,s,f[2]>0,f[3]>0,false,now,Settings.Global.getFloat(getContext().getContentResolver(),Settings.Global.ANIMATOR_DURATION_SCALE,1)==0f);String companion=p.optString("companionId"),form=p.optString("form","base");String key=EvolutionArt.has(companion,form)?companion+":"+form:companion;Bitmap b=pets.get(key);if(b==null&&EvolutionArt.has(companion,form)){b=EvolutionArt.portraitSheet(getContext(),companion,form);pets.put(key,b);}if(b==null&&ExpansionCatalog.find(companion)!=null){b=ExpansionCatalog.portraitSheet(getContext(),companion);pets.put(companion,b);}if(b==null)b=pets.get("bisel");float pw=s*.5f,px=x-pw*.7f,py=y+pw*.2f;canvas.drawBitmap(b,new Rect(0,0,b.getWidth()/2,b.getHeight()/2),new RectF(px-pw/2,py-pw+bob,px+pw/2,py+bob),paint);tag(canvas,self?"Tú · "+EvolutionArt.name(companion,form):p.optJSONObject("avatar")!=null&&!p.optJSONObject("avatar").optString("name").isEmpty()?p.optJSONObject("avatar").optString("name"):p.optString("name"),x,y+dp(18),self?0xff8ffff0:0xfffff5d4);targets.add(new Target(x,y-s*.35f,s*.4f,p,false));}));}
        // Redraws about every 33 ms, roughly 30 fps, while active and shown.
        actors.sort(Comparator.comparingDouble(a->a.y)); for(Actor a:actors)a.draw.run(); tag(canvas,people.size()+" en la aldea · señal cada 3 s",w/2,dp(20),0xffcaffed); if(active&&isShown())postInvalidateDelayed(33);
    }
    /**
     * Atlas cells are square, three per row; the index is clamped to 0–5, so 4 maps to column 1,
     * row 1. The sprite is anchored at its bottom center.
     */
    private void sprite(Canvas c,int i,float x,float y,float s,int a){int q=atlas.getWidth()/3;i=Math.max(0,Math.min(5,i));paint.setAlpha(a);c.drawBitmap(atlas,new Rect((i%3)*q,(i/3)*q,(i%3+1)*q,(i/3+1)*q),new RectF(x-s/2,y-s,x+s/2,y),paint);paint.setAlpha(255);}
    /**
     * Pill width caps at 160dp; the loop drops two characters and appends an ellipsis until the
     * text fits or two characters remain.
     */
    private void tag(Canvas c,String s,float x,float y,int color){paint.setTextSize(dp(10));paint.setTypeface(Typeface.DEFAULT_BOLD);float wd=Math.min(dp(160),paint.measureText(s)+dp(12));paint.setColor(0xe6071f2b);c.drawRoundRect(x-wd/2,y-dp(11),x+wd/2,y+dp(7),dp(8),dp(8),paint);paint.setColor(color);paint.setTextAlign(Paint.Align.CENTER);while(paint.measureText(s)>wd-dp(6)&&s.length()>2)s=s.substring(0,s.length()-2)+"…";c.drawText(s,x,y+dp(2),paint);}
    /**
     * DOWN must return true to receive UP. Targets are scanned last-to-first, so the figure drawn
     * on top wins.
     */
    @Override public boolean onTouchEvent(MotionEvent e){if(e.getAction()==MotionEvent.ACTION_DOWN)return true;if(e.getAction()==MotionEvent.ACTION_UP){performClick();for(int i=targets.size()-1;i>=0;i--){Target t=targets.get(i);if(Math.hypot(e.getX()-t.x,e.getY()-t.y)<t.r){if(selected!=null)selected.select(t.data,t.home);return true;}}if(move!=null)move.to(e.getX()/getWidth()*100,e.getY()/getHeight()*100);}return true;}
    /**
     * After release, onDraw must not run again since it draws the recycled bitmaps; active=false
     * stops the delayed redraws.
     */
    @Override public boolean performClick(){super.performClick();return true;} void release(){active=false;avatarArt.release();atlas.recycle();world.recycle();for(Bitmap b:pets.values())b.recycle();}
    /**
     * Converts density-independent units to pixels.
     */
    private float dp(float v){return v*getResources().getDisplayMetrics().density;}
    /**
     * Standalone preview of one atlas cell from the top row only, at column index, scaled to the
     * shorter side and centered horizontally; its own atlas copy is recycled on detach.
     */
    static class Art extends View{private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);private final Bitmap atlas;private final int index;Art(Context c,int i){super(c);index=i;atlas=VillageView.load(c,R.drawable.settlement_v16,4);}@Override protected void onDetachedFromWindow(){super.onDetachedFromWindow();atlas.recycle();}@Override protected void onDraw(Canvas c){int q=atlas.getWidth()/3;float s=Math.min(getWidth(),getHeight());c.drawBitmap(atlas,new Rect(index*q,0,(index+1)*q,q),new RectF((getWidth()-s)/2,0,(getWidth()+s)/2,s),paint);}} }
