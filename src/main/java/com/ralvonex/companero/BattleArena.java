/*
 * Renders and animates a two-fighter battle scene on top of a BattleEngine that holds the fight
 * state. Each onDraw measures the elapsed time and advances the engine and the local effect
 * timers. It then paints the scenery, fighters, attacks and effects under a shake-and-zoom
 * transform, and finally the vignette and HUD without it. Input methods forward commands to the
 * engine and turn its answers into on-screen messages. The engine callbacks installed by restart
 * spawn sparks, damage labels and ripples and relay sounds and results to the host Listener.
 * Positions are logical 0..1 fractions, and horizontal ones go through screenX before use.
 */
package com.ralvonex.companero;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

final class BattleArena extends View {
    /**
     * Host callbacks. The sound keys used here are "attack", "impact" and "dodge", and the dodge
     * sound passes a null attack.
     */
    interface Listener { void sound(String key, BattleEngine.Attack attack); void outcome(boolean win); void finished(boolean won); }
    private static final int MINT=Color.rgb(83,232,207), CORAL=Color.rgb(244,111,103), GOLD=Color.rgb(247,202,83), CYAN=Color.rgb(83,190,255);
    BattleEngine engine; Listener listener;
    Runnable controlsListener;
    private final String playerName; private final JSONObject opponent; private final String companionId, companionForm; private float uiTick;
    private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    private final Bitmap playerSheet, enemySheet; private final Rect playerSource, enemySource;
    /**
     * A lastFrame of 0 makes the next frame use a delta of 0, so resuming never jumps. Each effect
     * in the three lists counts its life down in updateEffects and is removed at zero.
     */
    private long lastFrame; private boolean paused, released; private Shader vignette; private final List<Spark> sparks=new ArrayList<>(); private final List<Damage> damageLabels=new ArrayList<>(); private final List<Ripple> ripples=new ArrayList<>();
    private final NoemonApi missions=new NoemonApi(); private int auraColor; private final ArenaScenery scenery;
    /**
     * shake and flash fall by one per second of game time. The trails start at 100 and lag behind
     * the real health so the HUD can show recent damage.
     */
    private float shake, flash, playerTrail=100, enemyTrail=100; private String message="A · B · X: combo Prisma"; private float messageUntil=3;
    BattleArena(Activity activity,String companionId,String name,JSONObject enemy){
        super(activity); playerName=name; opponent=enemy; this.companionId=companionId; scenery=new ArenaScenery(activity);
        BitmapFactory.Options options=new BitmapFactory.Options(); options.inSampleSize=2; options.inScaled=false;
        int turn="muru".equals(companionId)?R.drawable.noemon_turn_muru:"trasto".equals(companionId)?R.drawable.noemon_turn_trasto:"nimbo".equals(companionId)?R.drawable.noemon_turn_nimbo:R.drawable.noemon_turn_bisel;
        // A player atlas is required, but the enemy sheet may be null; fighter then draws the
        // opponent's symbol instead, and enemySource is given a placeholder rect.
        companionForm=new CloudStateStore(activity).form(); playerSheet=BattleSprites.atlas(activity,companionId,companionForm); enemySheet=ResidentCatalog.sheet(activity,enemy);
        if(playerSheet==null) throw new IllegalStateException("Missing fighter sprites"); playerSource=BattleSprites.source(companionId,companionForm,0);
        enemySource=enemySheet==null?new Rect(0,0,100,100):ResidentCatalog.crop(enemy,enemySheet); auraColor=MissionsActivity.aura(activity);
        // Asynchronous fetch: on success it caches the missions, rereads the aura colour and
        // redraws. On error nothing changes, so the aura read just above stays in use.
        missions.request("/api/missions",null,(value,error)->{ if(value!=null){MissionsActivity.cache(activity,value); auraColor=MissionsActivity.aura(activity); invalidate();} });
        restart(); setFocusable(true); setContentDescription("Arena de batalla. Usa la palanca para moverte y los botones para atacar o esquivar.");
    }
    void restart(){
        // Builds a fresh engine using the stored difficulty (default 1) and clears every effect.
        // lastFrame is reset so the first frame of the new fight advances by zero. The listener
        // must be reinstalled because the engine object is new.
        engine=new BattleEngine(opponent.optString("signature"),ResidentCatalog.battleElement(opponent),companionId,getContext().getSharedPreferences("ralvonex_combat",Activity.MODE_PRIVATE).getInt("difficulty",1)); sparks.clear(); damageLabels.clear(); ripples.clear(); shake=flash=0; lastFrame=0; enemyTrail=playerTrail=100; message=BattleEngine.DIFFICULTIES[engine.difficulty]+" · A › B › X rompe guardia"; messageUntil=4;
        engine.listener=new BattleEngine.Listener(){
            // Only player attacks show their name, for 0.8 s of game time.
            public void attackStarted(BattleEngine.Attack attack){ if(!attack.enemy) showMessage(attack.name,.8f); if(listener!=null)listener.sound("attack",attack);}
            public void impact(BattleEngine.Attack attack,boolean missed){
                // poseCoordinate is called with attack.enemy as its player flag, so the position
                // used is the defender's. An enemy attack lands on the player and vice versa.
                float x=poseCoordinate(attack.enemy,true), y=poseCoordinate(attack.enemy,false);
                // Sparks: 10 on a miss, 36 on a special, 22 otherwise. The label starts .23 above
                // the hit point and floats upward.
                spawn(x,y-.06f,missed?MINT:color(attack),missed?10:attack.special?36:22); damageLabels.add(new Damage(x,y-.23f,missed?"ESQUIVADO":"−"+attack.damage,missed?MINT:Color.WHITE));
                // Only real hits get a ripple, a shake (.22 for specials, .12 otherwise) and a .10
                // s flash.
                if(!missed){ ripples.add(new Ripple(x,y-.04f,color(attack),attack.special)); shake=attack.special?.22f:.12f; flash=.10f; if(listener!=null)listener.sound("impact",attack);}
                else showMessage(attack.enemy?"¡Esquiva! +8 energía":"El rival esquivó. Varía tus ataques.", .8f); }
            // The final message stays up for 3 s so it can be read before the host reacts.
            public void outcome(boolean won){ showMessage(won?"¡GOLPE FINAL!":"FIN DEL COMBATE",3); if(listener!=null) listener.outcome(won); }
            public void finished(boolean won){ if(listener!=null) listener.finished(won); }
        };
        invalidate();
    }
    void setMove(float x,float y){ engine.move(x,y); }
    /**
     * Input is dropped while paused or released, so the engine never sees commands then.
     */
    void command(String key){ if(paused||released) return; BattleEngine.Input input=engine.request(key); inputFeedback(input,key); }
    /**
     * The feedback label is the combo name when a combo is given, otherwise the key for the slot.
     */
    void commandMove(int slot,JSONObject move,JSONObject combo){ if(paused||released)return; BattleEngine.Input input=engine.technique(slot,move,combo); inputFeedback(input,combo==null?BattleCatalogue.KEYS[slot]:combo.optString("name")); }
    /**
     * Maps each Input result to a short message; a started dodge also bursts 12 mint sparks at the
     * player. The controls listener runs after every result so the buttons can refresh their
     * state.
     */
    private void inputFeedback(BattleEngine.Input input,String key){ if(input==BattleEngine.Input.NO_ENERGY) showMessage("Recargando · A siempre disponible",1.1f); else if(input==BattleEngine.Input.RECOVERING) showMessage("Recuperando postura",.5f); else if(input==BattleEngine.Input.BUFFERED) showMessage("Preparado: "+key+" · al recuperar la postura",.9f); else if(input==BattleEngine.Input.STARTED&&"DODGE".equals(key)){ showMessage("Esquiva",.6f); spawn(screenX(engine.playerX),engine.playerY,MINT,12); if(listener!=null)listener.sound("dodge",null); } if(controlsListener!=null)controlsListener.run(); invalidate(); }
    /**
     * The expiry is in engine time, so messages do not run out while the game is paused and delta
     * is zero.
     */
    private void showMessage(String text,float duration){ message=text; messageUntil=engine.time+duration; }
    /**
     * Pausing zeroes lastFrame and releases held input so the fighter does not keep moving. Resume
     * invalidates to restart the frame loop, which stops posting while paused.
     */
    void pause(){paused=true; lastFrame=0; engine.releaseInput();} void resume(){paused=false; lastFrame=0; invalidate();}
    /**
     * Permanent: onDraw returns at once afterwards, commands are ignored and the missions client
     * is closed.
     */
    void release(){released=true; engine.releaseInput(); missions.close();}

    /**
     * Rebuilt on every size change. The gradient is clear at the centre and darkens to alpha 0x99
     * at the edge, centred slightly below mid-height.
     */
    @Override protected void onSizeChanged(int width,int height,int oldWidth,int oldHeight){ super.onSizeChanged(width,height,oldWidth,oldHeight); if(width>0&&height>0) vignette=new RadialGradient(width*.5f,height*.52f,width*.62f, new int[]{0x0004121E,0x0804121E,0x9904121E},new float[]{0,.58f,1},Shader.TileMode.CLAMP); }
    @Override protected void onDraw(Canvas canvas){
        // Delta is zero on the first frame or while paused and capped at .08 s, so a 200 ms stall
        // advances only 80 ms. The engine and effects are advanced before any size check.
        if(released) return; long now=System.nanoTime(); float delta=lastFrame==0||paused?0:Math.min(.08f,(now-lastFrame)/1_000_000_000f); lastFrame=now; engine.advance(delta); updateEffects(delta);
        // Throttles the controls refresh to about once every tenth of a second instead of every
        // frame.
        uiTick+=delta; if(uiTick>.10f){uiTick=0; if(controlsListener!=null)controlsListener.run();}
        float width=getWidth(), height=getHeight(); if(width<=0||height<=0)return;
        // Zoom grows with shake and is capped at 4%: a shake of .12 gives 1.024, and .22 would
        // give 1.044 but is held at 1.04.
        canvas.save(); float zoom=1+Math.min(.04f,shake*.2f);
        // Pivots on the midpoint of the two logical x values scaled by the width, at the fighters'
        // height.
        canvas.scale(zoom,zoom,(engine.playerX+engine.enemyX)*width*.5f,height*.57f);
        // Jitter amplitude is 22 px horizontally and 13 px vertically per unit of shake, driven by
        // fast sines of engine time.
        if(shake>0) canvas.translate((float)Math.sin(engine.time*150)*shake*22,(float)Math.cos(engine.time*170)*shake*13);
        // Order sets the layering: the telegraph lies under the fighters, and projectiles and
        // effects go on top. restore comes before the vignette and HUD so they stay still during
        // shakes.
        drawArena(canvas,width,height); drawTelegraph(canvas,width,height); drawFighters(canvas,width,height); drawAttacks(canvas,width,height); drawEffects(canvas,width,height); canvas.restore();
        if(vignette!=null){paint.setShader(vignette);paint.setAlpha(255);canvas.drawRect(0,0,width,height,paint);paint.setShader(null);}
        // The dim overlay marks the end of the fight. The loop keeps itself going only while
        // unpaused and unfinished, so a finished fight stops redrawing.
        drawHud(canvas,width,height); if(engine.phase==BattleEngine.Phase.FINISHED){paint.setColor(Color.argb(120,0,8,17));canvas.drawRect(0,0,width,height,paint);} if(!paused&&engine.phase!=BattleEngine.Phase.FINISHED) postInvalidateOnAnimation();
    }
    private void drawArena(Canvas canvas,float width,float height){ scenery.draw(canvas,width,height,engine.time); }
    private void drawHud(Canvas canvas,float width,float height){
        // Two health panels, the player's on the left and the opponent's on the right, with text
        // no smaller than 13 px.
        float textSize=Math.max(13,height*.040f); health(canvas,width*.035f,height*.075f,width*.380f,engine.playerHp,playerTrail,playerName,MINT,textSize); health(canvas,width*.610f,height*.075f,width*.910f,engine.enemyHp,enemyTrail,opponent.optString("name"),CORAL,textSize);
        // The energy bar spans .225 of the width at 100 energy; at 50 its right edge sits at
        // .035+.1125 = .1475 of the width.
        paint.setColor(Color.argb(170,2,14,27)); canvas.drawRoundRect(width*.035f,height*.160f,width*.260f,height*.180f,8,8,paint); paint.setColor(GOLD); canvas.drawRoundRect(width*.035f,height*.160f,width*(.035f+(engine.energy/100f)*.225f),height*.180f,8,8,paint); text(canvas,"ENERGÍA "+(int)engine.energy,width*.035f,height*.220f,height*.031f,GOLD,Paint.Align.LEFT);
        text(canvas,"A gratis · seis técnicas · Guía",width*.035f,height*.258f,height*.027f,Color.rgb(193,213,220),Paint.Align.LEFT);
        // Priority of the top line: the win/loss verdict once the fight is inactive, then an
        // unexpired message, then a recovery hint while the player's attack exists, then the combo
        // hint.
        String top=engine.time<messageUntil?message:engine.playerAttack!=null?"Recuperando · puedes preparar otro ataque":"A › B › X · "+BattleMoves.name(companionId,"X",true); if(!engine.active()) top=engine.won()?"¡VICTORIA!":"DERROTA"; text(canvas,top,width*.5f,height*.270f,height*.034f,engine.active()?Color.WHITE:GOLD,Paint.Align.CENTER);
        String queue=engine.queued==null?"":"Siguiente: "+engine.queued; text(canvas,queue,width*.5f,height*.315f,height*.025f,MINT,Paint.Align.CENTER);
        // Locale.ROOT keeps the decimal separator a period whatever the device language.
        if(engine.dodgeCooldown>0&&engine.active()) text(canvas,"Esquiva "+String.format(Locale.ROOT,"%.1f s",engine.dodgeCooldown),width*.810f,height*.550f,height*.029f,MINT,Paint.Align.CENTER);
    }
    /**
     * Expects value and trail on a 0..100 scale, since bar widths are value/100 of the span.
     */
    private void health(Canvas canvas,float left,float top,float right,int value,float trail,String name,int color,float textSize){
        paint.setColor(0xD9071E2B); canvas.drawRoundRect(left-10,top-getHeight()*.055f,right+10,top+getHeight()*.079f,12,12,paint);
        // Shrinks the label to fit: a 300 px label in a 200 px bar scales the size by 2/3, though
        // text still clamps it to at least 12.
        paint.setTextSize(textSize); float measured=paint.measureText(name+"  "+value); if(measured>right-left) textSize*=(right-left)/measured; text(canvas,name+"  "+value,left,top,textSize,Color.WHITE,Paint.Align.LEFT); float height=getHeight(); paint.setColor(Color.argb(200,1,12,24)); canvas.drawRoundRect(left,top+height*.023f,right,top+height*.061f,8,8,paint);
        // The peach trail is painted first and only when it exceeds the health, so the coloured
        // bar covers all but the recently lost part.
        paint.setColor(0xFFFFCC9A); if(trail>value) canvas.drawRoundRect(left,top+height*.023f,left+(right-left)*trail/100f,top+height*.061f,8,8,paint); paint.setColor(color); if(value>0) canvas.drawRoundRect(left,top+height*.023f,left+(right-left)*value/100f,top+height*.061f,8,8,paint);
    }
    private void drawFighters(Canvas canvas,float width,float height){
        // The fighter with the smaller y (higher on screen, further back) is drawn first so the
        // nearer one overlaps it.
        if(engine.playerY<engine.enemyY){fighter(canvas,width,height,true); fighter(canvas,width,height,false);}
        else{fighter(canvas,width,height,false); fighter(canvas,width,height,true);}
        // A guard ellipse and label float above the enemy while enemyGuard is positive.
        if(engine.enemyGuard>0){float x=screenX(engine.enemyX)*width,y=engine.enemyY*height-height*.11f; paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(height*.009f); paint.setColor(0xBB75E9FF); canvas.drawOval(x-height*.085f,y-height*.15f,x+height*.085f,y+height*.08f,paint); paint.setStyle(Paint.Style.FILL); text(canvas,"GUARDIA",x,y-height*.17f,height*.027f,MINT,Paint.Align.CENTER); }
        // During an enemy wind-up, a ring at its target shrinks from a half-width of .080h to
        // .045h as the wind-up completes.
        if(engine.enemyAttack!=null&&engine.enemyAttack.age<engine.enemyAttack.windup){ BattleEngine.Attack attack=engine.enemyAttack; float ratio=attack.age/attack.windup; paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(height*.005f); paint.setColor(attack.special?0xFFFFC45C:0xFFFF9B89); canvas.drawOval(screenX(attack.targetX)*width-height*(.080f-ratio*.035f),attack.targetY*height-height*.020f,screenX(attack.targetX)*width+height*(.080f-.035f*ratio),attack.targetY*height+height*.020f,paint); paint.setStyle(Paint.Style.FILL); }
    }
    // Maps a logical arena x (0..1) to a fraction of the view width.
    private float screenX(float logicalX){ return 0.18f+logicalX*.60f; }
    /**
     * Returns x already mapped through screenX but y as a raw logical fraction. Without an attack
     * this is just the fighter's position; otherwise a swing offset is added in logical units.
     */
    private float poseCoordinate(boolean player,boolean horizontal){ float value=horizontal?(player?engine.playerX:engine.enemyX):(player?engine.playerY:engine.enemyY); BattleEngine.Attack attack=player?engine.playerAttack:engine.enemyAttack; if(attack==null) return horizontal?screenX(value):value; float swing=0;
        // During wind-up the fighter pulls back by up to .012. After it, the fighter lunges toward
        // the target by a share of the distance: .68 for "ram", .40 for "slash", .10 otherwise.
        // Push follows sin over travel and then eases back through smooth over recovery. Example:
        // a slash from .3 to .7 at full push adds .16, giving .46, which screenX maps to .456.
        if(attack.age<attack.windup) swing=(horizontal?(player?-.012f:.012f):0)*(attack.age/attack.windup);
        else{ String behavior=SharedAttackEffects.style(attack.presentation); float amount="ram".equals(behavior)?.68f:"slash".equals(behavior)?.40f:.10f; float push=attack.age<attack.windup+attack.travel?(float)Math.sin(attack.flight()*Math.PI/2):1-smooth((attack.age-attack.windup-attack.travel)/attack.recovery); swing=((horizontal?attack.targetX:attack.targetY)-(horizontal?attack.startX:attack.startY))*push*amount; }
        // The swing is added before mapping so it scales with the .60 arena width.
        value+=swing; return horizontal?screenX(value):value;
    }
    private void fighter(Canvas canvas,float width,float height,boolean player){
        float x=poseCoordinate(player,true),y=poseCoordinate(player,false); BattleEngine.Attack attack=player?engine.playerAttack:engine.enemyAttack; float hit=player?engine.playerHit:engine.enemyHit;
        // The enemy idles with a fixed move of .10 unless attacking. The bob is at most 1.3% of
        // the height. The player leans 24 degrees per unit of vx.
        float move=player?(float)Math.hypot(engine.vx,engine.vy):(attack==null?.10f:0); float motion=player?engine.walkTime:engine.time*3.5f; float step=Math.min(1f,move*5)*height*.013f*(float)Math.abs(Math.sin(motion)); float lean=player?engine.vx*24:(float)Math.sin(motion)*2; float breathe=1+(float)Math.sin(engine.time*2.7f)*.013f; float scaleX=breathe,scaleY=1,rot=lean,lift=step;
        // Wind-up squashes to 92% and tilts back up to 8 degrees. After it, the fighter tilts
        // forward up to 12 degrees, stretches up to 4% and hops by sin(qπ) times 2.4% of the
        // height.
        if(attack!=null){ if(attack.age<attack.windup){float p=attack.age/attack.windup; scaleY=1-p*.08f; rot+=(player?-8:8)*p;} else{float q=attack.flight(); float launch=attack.age<attack.windup+attack.travel?(float)Math.sin(q*Math.PI/2):1-smooth((attack.age-attack.windup-attack.travel)/attack.recovery); rot+=(player?12:-12)*launch; scaleX+=launch*.04f; lift+=(float)Math.sin(q*Math.PI)*height*.024f;}}
        // The dodge arc is normalised to DODGE_DURATION of dodgeAge.
        boolean dodge=player&&engine.dodgeAge>=0; if(dodge){float p=engine.dodgeAge/BattleEngine.DODGE_DURATION; lift+=(float)Math.sin(p*Math.PI)*height*.045f; rot-=(float)Math.sin(p*Math.PI)*22; scaleY=.92f;}
        // The recoil offset follows sin(hit/.38 × π). It is zero at 0 and at .38 and peaks at .19,
        // while the tilt grows linearly with hit.
        if(hit>0){float push=(player?-1:1)*.018f; x+=(float)Math.sin(hit/.38f*Math.PI)*push; rot+=(player?-12:12)*(hit/.38f);}
        // A fighter at zero HP topples over .75 s of endingTime: up to 72 degrees, 16% squash and
        // a 3.2% sink, eased by smooth.
        boolean dead=(player?engine.playerHp:engine.enemyHp)==0; if(dead){float fall=smooth(engine.endingTime/.75f); rot+=(player?-72:72)*fall; scaleY-=.16f*fall; lift-=height*.032f*fall;}
        // Fighters lower on screen draw larger: at y=.5 the body is .365 of the height. The shadow
        // sits .14 below y.
        float bodyHeight=height*(.34f+y*.05f); float shadowX=width*x,shadowY=height*(y+.14f); ArenaScenery.shadow(canvas,paint,shadowX,shadowY,bodyHeight,lift);
        // Only the player gets the translucent aura ring around its shadow.
        if(player){paint.setColor(auraColor);paint.setAlpha(100);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(height*.004f);canvas.drawOval(shadowX-bodyHeight*.29f,shadowY-bodyHeight*.04f,shadowX+bodyHeight*.29f,shadowY+bodyHeight*.05f,paint);paint.setStyle(Paint.Style.FILL);paint.setAlpha(255);}        
        // Dust ring: alpha is 60×hit/.38 and radius is .12 to .52 of body height, smaller as hit
        // grows.
        if(hit>0){float p=hit/.38f; float radius=bodyHeight*(.12f+.4f*(1-p)); paint.setColor(Color.argb((int)(60*p),235,212,167)); canvas.drawOval(shadowX-radius,shadowY-radius*.14f,shadowX+radius,shadowY+radius*.16f,paint);} 
        // Sprite pose: 3 when hit (overrides all), 1 for a dodge or wind-up, 2 during travel, else
        // 0.
        int pose=hit>0?3:(dodge?1:(attack!=null?(attack.age<attack.windup?1:(attack.age<attack.windup+attack.travel?2:0)):0));
        // Image width keeps the source aspect ratio at the computed body height.
        Bitmap sheet=player?playerSheet:enemySheet; Rect source=BattleSprites.groundedSource(sheet,player?BattleSprites.source(companionId,companionForm,pose):enemySource); float imageWidth=source.width()*bodyHeight/source.height();
        canvas.save(); canvas.translate(shadowX,shadowY-lift); canvas.rotate(rot); canvas.scale(scaleX,scaleY);
        // Three afterimages trail behind the dodging player; the farthest (i=3) is faintest at
        // alpha 18, then 31, then 44.
        if(dodge&&sheet!=null) for(int i=3;i>0;i--){paint.setAlpha(18+(3-i)*13); canvas.drawBitmap(sheet,source,new RectF(-imageWidth*.5f-bodyHeight*.080f*i,-bodyHeight+bodyHeight*.015f*i,imageWidth*.5f-bodyHeight*.080f*i,bodyHeight*.015f*i),paint);}        
        // For the first .16 s after a hit (hit above .22) the sprite is drawn translucent (alpha
        // 165).
        if(attack!=null&&attack.age<attack.windup){paint.setColor(Color.argb((int)(65*attack.age/attack.windup),Color.red(color(attack)),Color.green(color(attack)),Color.blue(color(attack)))); canvas.drawOval(-imageWidth*.42f,-bodyHeight*.08f,imageWidth*.42f,bodyHeight*.05f,paint);} paint.setAlpha(hit>.22f?165:255);
        // The enemy sprite is mirrored so it faces the player. Without a sheet, the opponent's
        // symbol (default ◇) is drawn. Alpha is reset for later drawing.
        if(sheet!=null){if(!player) canvas.scale(-1,1); canvas.drawBitmap(sheet,source,new RectF(-imageWidth*.5f,-bodyHeight,imageWidth*.5f,0),paint);} else{paint.setTextAlign(Paint.Align.CENTER);paint.setColor(MINT);paint.setTextSize(bodyHeight*.60f);canvas.drawText(opponent.optString("symbol","◇"),0,-bodyHeight*.20f,paint);} paint.setAlpha(255);canvas.restore();
    }
    /**
     * An ellipse on the ground under the target (.12 below targetY) brightens from alpha 80 to 200
     * over the wind-up. The warning text shows only during wind-up, and nothing is drawn once the
     * attack has landed.
     */
    private void drawTelegraph(Canvas canvas,float width,float height){ BattleEngine.Attack attack=engine.enemyAttack; if(attack==null||attack.landed) return; float ratio=Math.min(1,attack.age/attack.windup); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2+height*.005f*ratio); paint.setColor(Color.argb(80+(int)(120*ratio),244,111,103)); canvas.drawOval(screenX(attack.targetX)*width-height*.130f,(attack.targetY+.12f)*height-height*.045f,screenX(attack.targetX)*width+height*.130f,(attack.targetY+.12f)*height+height*.045f,paint); paint.setStyle(Paint.Style.FILL); if(attack.age<attack.windup) text(canvas,"¡ESQUIVA!",width*screenX(attack.targetX),height*(attack.targetY-.25f),height*.038f,CORAL,Paint.Align.CENTER);
    }
    private void drawAttacks(Canvas canvas,float width,float height){ drawAttack(canvas,width,height,engine.playerAttack); drawAttack(canvas,width,height,engine.enemyAttack); }
    /**
     * Player attacks aim at the enemy's current pose; enemy attacks aim at their fixed target.
     * Progress runs 0..0.23 through the wind-up, then .23..0.57 with flight().
     */
    private void drawAttack(Canvas canvas,float width,float height,BattleEngine.Attack attack){ if(attack==null||attack.landed) return; float startX=width*poseCoordinate(!attack.enemy,true), startY=height*(poseCoordinate(!attack.enemy,false)-.04f); float endX=screenX(attack.targetX)*width, endY=(attack.targetY-.04f)*height; if(!attack.enemy){ endX=width*poseCoordinate(false,true); endY=height*(poseCoordinate(false,false)-.04f); } float progress=attack.age<attack.windup?(attack.age*.23f/attack.windup):(.23f+attack.flight()*.34f); SharedAttackEffects.draw(canvas,paint,attack.presentation,progress,startX,startY,endX,endY,height,false); }
    private void glow(Canvas canvas,float x,float y,float radius,int color){paint.setAlpha(255);paint.setShader(new RadialGradient(x,y,radius*2.5f,new int[]{0xFFFFFFF0,color,0x00ffffff&color|0x55000000,0x00ffffff&color},new float[]{0,.24f,.48f,1},Shader.TileMode.CLAMP));canvas.drawCircle(x,y,radius*2.5f,paint);paint.setShader(null);}
    /**
     * Specials are always gold regardless of element.
     */
    private int color(BattleEngine.Attack attack){ return attack.special?GOLD:ArenaScenery.elementColor(attack.element); }
    /**
     * Trails drop 30 points per second but never below current health, so a fall from 80 to 50
     * drains in 1 s. Lists are walked backwards so removal by index skips nothing. Sparks get a
     * downward pull of .6 per second squared.
     */
    private void updateEffects(float delta){ shake=Math.max(0,shake-delta); flash=Math.max(0,flash-delta); playerTrail=Math.max(engine.playerHp,playerTrail-delta*30); enemyTrail=Math.max(engine.enemyHp,enemyTrail-delta*30); for(int i=ripples.size()-1;i>=0;i--){Ripple ripple=ripples.get(i); ripple.life-=delta; if(ripple.life<=0) ripples.remove(i);} for(int i=sparks.size()-1;i>=0;i--){Spark spark=sparks.get(i); spark.life-=delta; if(spark.life<=0){sparks.remove(i);} else{spark.x+=spark.vx*delta; spark.y+=spark.vy*delta; spark.vy+=.6f*delta;}} for(int i=damageLabels.size()-1;i>=0;i--){Damage label=damageLabels.get(i); label.life-=delta; label.y-=.055f*delta; if(label.life<=0) damageLabels.remove(i);} }
    /**
     * Ripple ratio runs 0→1 over its .45 s life, so the ring grows, thins and fades, with a ground
     * ellipse .16 below. Sparks are streaks pointing back along velocity by .045 s. A flash of .10
     * gives an overlay alpha of 24.
     */
    private void drawEffects(Canvas canvas,float width,float height){ for(Ripple ripple:ripples){float ratio=1-ripple.life/.45f; paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(height*.013f*(1-ratio)); paint.setColor(Color.argb((int)(220*(1-ratio)),Color.red(ripple.color),Color.green(ripple.color),Color.blue(ripple.color))); float r=(ripple.special?.30f:.16f)*height*ratio; canvas.drawCircle(ripple.x*width,ripple.y*height,r,paint); canvas.drawOval(ripple.x*width-r*1.5f,(ripple.y+.16f)*height-r*.22f,ripple.x*width+r*1.5f,(ripple.y+.16f)*height+r*.22f,paint); paint.setStyle(Paint.Style.FILL);} for(Spark spark:sparks){float p=spark.life/.65f; paint.setColor(Color.argb((int)(240*p),Color.red(spark.color),Color.green(spark.color),Color.blue(spark.color))); paint.setStrokeWidth(1+height*.006f*p); paint.setStrokeCap(Paint.Cap.ROUND); canvas.drawLine(width*spark.x,height*spark.y,width*(spark.x-spark.vx*.045f),height*(spark.y-spark.vy*.045f),paint); paint.setStrokeCap(Paint.Cap.BUTT);} for(Damage label:damageLabels) text(canvas,label.text,width*label.x,height*label.y,height*.058f,label.color,Paint.Align.CENTER); if(flash>0){paint.setColor(Color.argb((int)(flash*240),255,236,178));canvas.drawRect(0,0,width,height,paint);} }
    /**
     * The total is capped at 100 sparks, so bursts beyond it are cut short. Speeds range .08 to
     * .30 logical units per second in a random direction.
     */
    private void spawn(float x,float y,int color,int count){ for(int i=0;i<count&&sparks.size()<100;i++){double angle=Math.random()*Math.PI*2; float speed=(float)Math.random()*.22f+.08f; sparks.add(new Spark(x,y,(float)Math.cos(angle)*speed,(float)Math.sin(angle)*speed,color)); } }
    /**
     * Mutates the shared paint's colour, alignment, size and typeface; later drawing must set what
     * it needs.
     */
    private void text(Canvas canvas,String value,float x,float y,float size,int color,Paint.Align align){ paint.setColor(color); paint.setTextAlign(align); paint.setTextSize(Math.max(12,size)); paint.setTypeface(Typeface.DEFAULT_BOLD); canvas.drawText(value,x,y,paint); }
    /**
     * smooth clamps to 0..1 and applies the smoothstep curve: .5 maps to .5, and .25 maps to
     * .15625.
     */
    private static float mix(float a,float b,float p){return a+(b-a)*p;} private static float smooth(float x){float t=Math.max(0,Math.min(1,x));return t*t*(3-2*t);}
    /**
     * The starting life values here (.65 for sparks, .45 for ripples) are also the divisors in
     * drawEffects, so changing one needs the other changed too.
     */
    private static final class Spark { float x,y,vx,vy,life=.65f; final int color; Spark(float x,float y,float vx,float vy,int color){this.x=x;this.y=y;this.vx=vx;this.vy=vy;this.color=color;} }
    private static final class Damage { final String text; final int color; float x,y,life=.80f; Damage(float x,float y,String text,int color){this.x=x;this.y=y;this.text=text;this.color=color;} }
    private static final class Ripple { final float x,y; final int color; final boolean special; float life=.45f; Ripple(float x,float y,int color,boolean special){this.x=x;this.y=y;this.color=color;this.special=special;} }
}
