/*
 * Renders the shared battle on one View. onDraw reads the caller-set frame and localHost to decide
 * which side is attacking, then draws the scenery, both fighters through drawFighter, the attack
 * through SharedAttackEffects and a life panel per side through hud and bar. setPeople has to run
 * before any fighter appears, since drawFighter skips a null atlas. Every helper draws with the
 * one shared Paint, so a colour, alpha, style or text setting left by one carries into the next
 * unless it is set again.
 */
package com.ralvonex.companero;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import org.json.JSONObject;

/**
 * Shared battle scene: scenery, both fighters, the current attack effect and two life panels. The
 * left fighter is drawn from the first side setPeople gets, which SharedBattleActivity makes this
 * device's side, and the right one from the other side.
 */
final class SharedArenaView extends View {
    /**
     * frame and localHost are assigned from outside and read on each onDraw. spriteKey records the
     * last companion and form pairs, so setPeople can skip reloading atlases. moveX and moveY
     * nudge only the local fighter.
     */
    private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); private Bitmap own,other; private final ArenaScenery scenery; private final int aura; SharedMatch.Frame frame; boolean localHost; private String spriteKey="",ownId="bisel",otherId="bisel",ownForm="base",otherForm="base",ownName="Tu Noemon",otherName="Rival"; private float moveX,moveY;
    /**
     * The aura colour is read once here and later tints the ring drawn under the left fighter.
     */
    SharedArenaView(Context c){super(c);scenery=new ArenaScenery(c);aura=MissionsActivity.aura(c);setContentDescription("Arena compartida: ataques de ambos Elegidos sincronizados con la sala.");}
    /**
     * Names and forms are refreshed on every call, but the atlases reload only when the key
     * changes, e.g. from "muru:base:bisel:base" to "muru:fuga:bisel:base". A side with no
     * companion object reads as "bisel" in "base" form, because SharedMatch.companion returns an
     * empty object. setMove is scaled in onDraw by w*.018 and h*.014, so moveX=1 on a 1000 px wide
     * view shifts the fighter 18 px, and invalidate schedules the redraw.
     */
    void setPeople(JSONObject ownSide,JSONObject otherSide){ownName=SharedMatch.name(ownSide);otherName=SharedMatch.name(otherSide);String ownCompanion=SharedMatch.companion(ownSide).optString("companionId","bisel"),otherCompanion=SharedMatch.companion(otherSide).optString("companionId","bisel");ownForm=SharedMatch.companion(ownSide).optString("form","base");otherForm=SharedMatch.companion(otherSide).optString("form","base");String key=ownCompanion+":"+ownForm+":"+otherCompanion+":"+otherForm;if(key.equals(spriteKey))return;spriteKey=key;ownId=ownCompanion;otherId=otherCompanion;own=BattleSprites.atlas(getContext(),ownCompanion,ownForm);other=BattleSprites.atlas(getContext(),otherCompanion,otherForm);}    void setMove(float x,float y){moveX=x;moveY=y;invalidate();}
    private Bitmap sprite(String id){BitmapFactory.Options o=new BitmapFactory.Options();o.inSampleSize=2;return BitmapFactory.decodeResource(getResources(),"muru".equals(id)?R.drawable.noemon_turn_muru:"trasto".equals(id)?R.drawable.noemon_turn_trasto:"nimbo".equals(id)?R.drawable.noemon_turn_nimbo:R.drawable.noemon_turn_bisel,o);}
    /**
     * After this, drawFighter returns early for both sides until new atlases are set.
     */
    void release(){other=null;own=null;}
    /**
     * ownAttacking means the local side is attacking: the actor is "host" and this device hosts, or
     * the reverse. The impact window maps p .55–.9 onto 0–1 (p=.725 gives .5). The shake starts at
     * 3.5% and eases to none. The wind-up pulls back to -0.2 by p=.24, lunges to 1 by .58, then
     * settles to 0 at p=1. The peak shift is w*.075. The HUD shows 100 until a frame exists.
     */
    @Override protected void onDraw(Canvas c){float w=getWidth(),h=getHeight();if(w==0||h==0)return;boolean active=frame!=null&&frame.attack!=null,ownAttacking=active&&"host".equals(frame.attack.optString("actor"))==localHost;float p=active?frame.progress:0f,impact=active&&p>.55f&&p<.9f?(p-.55f)/.35f:-1;c.save();float shake=impact>=0?(1f-impact)*.035f:0;c.scale(1f+shake,1f+shake,w*.5f,h*.55f);scenery.draw(c,w,h,SystemClock.uptimeMillis()/1000f);float windup=p<.24f?-p/.24f*.2f:p<.58f?(p-.24f)/.34f:Math.max(0,1-(p-.58f)/.42f),shift=active?windup*w*.075f:0;float sz=Math.min(h*.48f,w*.2f),homeX=w*.35f,foeX=w*.63f,ownX=homeX+(ownAttacking?shift:0)+moveX*w*.018f,foeDrawX=foeX-(ownAttacking?0:shift),ownY=h*.54f+moveY*h*.014f,foeY=h*.54f;drawFighter(c,own,ownX,ownY,sz,false,active&&ownAttacking?p:0,impact>=0&&!ownAttacking?1-impact:0);drawFighter(c,other,foeDrawX,foeY,sz,true,active&&!ownAttacking?p:0,impact>=0&&ownAttacking?1-impact:0);if(active)SharedAttackEffects.draw(c,paint,frame.attack,p,ownAttacking?ownX:foeDrawX,h*.5f,ownAttacking?foeDrawX:ownX,h*.5f,h);c.restore();float dp=getResources().getDisplayMetrics().density,top=82*dp;hud(c,w*.025f,w*.34f,top,ownName,frame==null?100:(localHost?frame.hostLife:frame.guestLife),0xFF69EDC8);hud(c,w*.66f,w*.975f,top,otherName,frame==null?100:(localHost?frame.guestLife:frame.hostLife),0xFFF58476);}
    /**
     * dash is sin(attack*π)*size*.035, which lifts the sprite most at attack .5 and not at all at
     * 0 or 1. The pose is 3 while impact>0, 1 for attack below .26, 2 up to .72, and 0 otherwise,
     * so attack .5 gives pose 2. The right fighter is mirrored and knocked rightward by
     * impact*size*.06, the left one leftward. The sprite is drawn upward from the translated
     * origin at y+.5*size, with its width taken from the source rect's aspect. Breathing swaps up
     * to 0.6% between the x and y scale on a sine over uptimeMillis/580.
     */
    private void drawFighter(Canvas c,Bitmap s,float x,float y,float size,boolean right,float attack,float impact){if(s==null)return;float dash=(float)Math.sin(attack*Math.PI)*size*.035f;ArenaScenery.shadow(c,paint,x,y+size*.48f,size,dash);if(!right){paint.setColor(aura);paint.setAlpha(70);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(2);c.drawOval(x-.29f*size,y+.43f*size,x+.29f*size,y+.53f*size,paint);paint.setStyle(Paint.Style.FILL);paint.setAlpha(255);}paint.setColor(Color.WHITE);c.save();c.translate(x+(right?1:-1)*impact*size*.06f,y+.5f*size-dash);if(right)c.scale(-1,1);float breath=(float)Math.sin(SystemClock.uptimeMillis()/580.0)*.006f;c.scale(1+breath,1-breath);c.rotate((float)Math.sin(attack*Math.PI)*-6+10*impact);String id=right?otherId:ownId,form=right?otherForm:ownForm;int pose=impact>0?3:attack<=0?0:attack<.26f?1:attack<.72f?2:0;Rect r=BattleSprites.groundedSource(s,BattleSprites.source(id,form,pose));float dw=size*r.width()/r.height();c.drawBitmap(s,r,new RectF(-dw/2,-size,dw/2,0),paint);c.restore();}
    /**
     * hp is read as a percentage, so the fill width is (r-l)*hp/100: hp 50 on a 200 px track fills
     * 100 px. The bar height and corner radius are raw pixels, not dp.
     */
    private void bar(Canvas c,float l,float r,float y,int hp,int color){paint.setColor(Color.rgb(5,25,37));c.drawRoundRect(l,y,r,y+10,5,5,paint);paint.setColor(color);c.drawRoundRect(l,y,l+(r-l)*hp/100f,y+10,5,5,paint);}
    /**
     * The panel is 46dp tall, with the name on the left and hp% on the right on a shared baseline
     * 18dp down, and the bar 28dp down. Only the typeface is restored at the end, so text size and
     * alignment stay as last set.
     */
    private void hud(Canvas c,float l,float r,float y,String name,int hp,int color){float dp=getResources().getDisplayMetrics().density;paint.setColor(0xC4051523);c.drawRoundRect(l,y,r,y+46*dp,10*dp,10*dp,paint);paint.setColor(Color.WHITE);paint.setTextSize(14*dp);paint.setTypeface(Typeface.create("sans-serif-medium",Typeface.BOLD));paint.setTextAlign(Paint.Align.LEFT);c.drawText(name,l+10*dp,y+18*dp,paint);paint.setTextAlign(Paint.Align.RIGHT);paint.setTextSize(12*dp);c.drawText(hp+"%",r-10*dp,y+18*dp,paint);paint.setTextAlign(Paint.Align.LEFT);bar(c,l+10*dp,r-10*dp,y+28*dp,hp,color);paint.setTypeface(Typeface.DEFAULT);}    private int effectColor(String element){switch(element){case"fire":return Color.rgb(255,139,65);case"nature":return Color.rgb(116,242,152);case"mist":case"shadow":return Color.rgb(183,148,248);case"metal":return Color.rgb(214,220,240);default:return Color.rgb(107,224,255);}}}
