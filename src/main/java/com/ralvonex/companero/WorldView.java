/*
 * Draws an animated map of six regions over a shared landscape bitmap, with a marker for the
 * companion and one for each resident. The constructor builds the layers once. A 50 ms loop
 * advances elapsed time and calls positionMarkers, which places markers in a fixed order: path
 * wander, separation, the life state (journey, home, pack), clamping, then the thought bubble and
 * duel badge, so later steps can override earlier ones. The loop runs only while the view is
 * attached, its window is visible, it is in the foreground and it is not paused. The owner
 * receives taps through the Listener, RegionListener and Destination callbacks.
 */
package com.ralvonex.companero;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Child views are added in the constructor in drawing order: background, atmosphere, region nodes,
 * markers, home marker, clash badge, thought bubble, HUD, hint and pause button, so each later one
 * draws above the earlier ones.
 */
final class WorldView extends FrameLayout {
  /**
   * Centre of each region button as fractions of width and height, indexed like REGIONS; onLayout
   * subtracts 19 dp, half of the 38 dp button, to centre it.
   */
  private static final float[][] NODES = {{.37f,.46f},{.92f,.83f},{.06f,.18f},{.83f,.15f},{.53f,.89f},{.94f,.42f}};
  /**
   * Eight waypoints per region, indexed like REGIONS, in percent of view width and height; markers
   * walk them in a loop.
   */
  private static final float[][][] PATHS = {
    {{31,45},{37,53},{44,46},{50,54},{46,63},{34,61},{54,43},{40,39}},
    {{70,66},{77,73},{84,66},{91,73},{94,62},{80,58},{88,55},{72,79}},
    {{7,19},{13,29},{20,22},{27,34},{10,40},{31,20},{23,42},{17,36}},
    {{64,20},{70,29},{77,20},{84,14},{91,23},{86,33},{73,37},{94,35}},
    {{43,76},{50,83},{58,76},{66,70},{73,62},{62,86},{78,79},{55,67}},
    {{72,42},{78,48},{84,40},{91,47},{88,36},{75,34},{94,39},{81,31}}
  };
  private final CloudStateStore store;
  private final Listener listener;
  private final ImageView background;
  private final View atmosphere;
  private final TextView regionLabel, thought, clash;
  private final Button pause;
  private final List<Marker> markers = new ArrayList<>();
  private final List<Button> nodes = new ArrayList<>();
  /**
   * elapsed is animation seconds, advanced by at most 0.1 per frame; lastFrame is the uptime of
   * the previous frame, with 0 meaning the next frame adds no time.
   */
  private int[] slotsPerRegion = new int[6]; private float elapsed, touchX, touchY; private long lastFrame; private boolean running, foreground = true, paused; private String region;
  /**
   * lifeReceived is the local elapsedRealtime when setLife ran, so server time can be extrapolated
   * later as lifeServerTime plus the time since then.
   */
  private JSONObject life; private long lifeServerTime, lifeReceived;
  /**
   * Repositions at once so the new life state shows without waiting for the next frame.
   */
  void setLife(JSONObject value, long serverTime) { life = value; lifeServerTime = serverTime; lifeReceived = SystemClock.elapsedRealtime(); positionMarkers(); }
  /**
   * While destination is non-null, taps on the map itself report a target point instead of falling
   * through; goHome is run by the home marker.
   */
  Destination destination; Runnable goHome; private Button homeMarker;
  /**
   * ACTION_DOWN must return true or the view would not receive the matching ACTION_UP.
   */
  @Override public boolean onTouchEvent(MotionEvent e) {
    if (destination == null) return super.onTouchEvent(e);
    if (e.getAction() == MotionEvent.ACTION_DOWN) { touchX = e.getX(); touchY = e.getY(); return true; }
    if (e.getAction() == MotionEvent.ACTION_UP) {
      // Only a near-stationary tap (under 10 dp of travel) counts, reported as percent of the
      // view, e.g. x 540 on a 1080 px wide view gives 50.
      if (Math.hypot(e.getX()-touchX, e.getY()-touchY) < dp(10)) destination.selected(e.getX()/getWidth()*100, e.getY()/getHeight()*100);
      performClick();
    }
    return true;
  }
  @Override public boolean performClick() { super.performClick(); return true; }

  WorldView(Context context, CloudStateStore store, Listener listener) {
    super(context); this.store = store; this.listener = listener; region = ResidentCatalog.playerRegion(store);
    setBackground(surface(0xFF153C37, 18, 0xFF629C9F)); setClipToOutline(true);
    setContentDescription("Mundo ilustrado de la Entremarea. Toca un Noemon para interactuar.");

    // The bitmap is static, so it is decoded once per process and shared; inScaled false keeps its
    // pixel size independent of screen density.
    if (landscape == null) {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inScaled = false;
      landscape = BitmapFactory.decodeResource(getResources(), R.drawable.entremarea_world_v1, options);
    }
    background = new ImageView(context); background.setImageBitmap(landscape);
    background.setScaleType(ImageView.ScaleType.CENTER_CROP); background.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    addView(background, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    // The gradient darkens the top and bottom edges. 24 dots sit at fixed x positions spread by
    // (i*71)%997, e.g. i=3 gives 213/997, about 0.21 of the width; each y drifts down 1.1% of the
    // height per elapsed second and wraps.
    atmosphere = new View(context) { final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); @Override protected void onDraw(Canvas c) { float w=getWidth(), h=getHeight(); p.setShader(new LinearGradient(0,0,0,h,new int[]{0x65041218,0x00041218,0x00041218,0x90020C14},new float[]{0,.23f,.68f,1},Shader.TileMode.CLAMP)); c.drawRect(0,0,w,h,p); p.setShader(null); for (int i=0;i<24;i++){float x=((i*71)%997)/997f*w;float y=((i*.143f+elapsed*.011f)%1)*h;p.setColor(i%2==0?0x8878F3D1:0x88B9DFFF);c.drawCircle(x,y,dp(1),p);} }}; atmosphere.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); addView(atmosphere,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
    String[] symbols = {"◉","⌁","♧","△","≈","○"};
    // symbols and the nodes list follow REGIONS order, which onLayout and showRegion rely on; a
    // click switches the shown region before notifying regionListener.
    for (int i=0;i<REGIONS.length;i++) {
      final String id=REGIONS[i]; Button b=new Button(context); b.setText(symbols[i]); b.setStateListAnimator(null); b.setElevation(0); b.setAllCaps(false); b.setTextSize(17); b.setTextColor(0xFF91E9ED); b.setPadding(0,0,0,0); b.setMinWidth(0);b.setMinimumWidth(0); b.setContentDescription("Explorar "+ResidentCatalog.regionName(id));b.setTag("region-"+id);b.setBackground(surface(0xBA031019,25,0x779EDCD4));b.setOnClickListener(v->{showRegion(id);if(regionListener!=null)regionListener.selected(id);});nodes.add(b);addView(b,new LayoutParams(dp(38),dp(38)));
    }
    // The companion marker exists only when the store has state; the id "companion" is treated
    // specially throughout placement and labels.
    if (store.hasState()) addMarker("companion", store.companionName(), ResidentCatalog.playerRegion(store), new NoemonPortraitView(context, store.companionId(), store.form(), 4));
    for (JSONObject r:ResidentCatalog.all(context)) addMarker(r.optString("id"), r.optString("name"), ResidentCatalog.region(store, r), new ResidentPortraitView(context, r));
    // Hidden until life reports home.built; positionMarkers toggles it.
    homeMarker=new Button(context);homeMarker.setText("⌂ Hogar");homeMarker.setTextSize(11);homeMarker.setAllCaps(false);homeMarker.setTextColor(0xFFFFFFFF);homeMarker.setPadding(0,0,0,0);homeMarker.setBackground(surface(0xE8092B2D,12,0xFF78F3D1));homeMarker.setContentDescription("Volver a tu hogar digital");homeMarker.setVisibility(GONE);homeMarker.setOnClickListener(v->{if(goHome!=null)goHome.run();});addView(homeMarker,new LayoutParams(dp(72),dp(42)));

    clash=text("⚔\nDUELO DEL CAMINO",10,0xFFFFFFFF); clash.setGravity(Gravity.CENTER);clash.setBackground(surface(0xD349221B,20,0xFFECC878)); clash.setContentDescription("Duelo del camino: animación ambiental entre habitantes, no una batalla de otros jugadores.");clash.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);clash.setVisibility(INVISIBLE); addView(clash,new LayoutParams(dp(114),dp(49)));
    thought=text("",12,0xFFFFFFFF); thought.setGravity(Gravity.CENTER);thought.setPadding(dp(8),dp(7),dp(8),dp(7));thought.setMaxLines(2);thought.setEllipsize(TextUtils.TruncateAt.END);thought.setBackground(surface(0xF0031019,16,0xFF456B72));thought.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);addView(thought,new LayoutParams(dp(180),LayoutParams.WRAP_CONTENT));

    LinearLayout hud=new LinearLayout(context);hud.setGravity(Gravity.TOP);hud.setPadding(dp(8),dp(8),dp(8),0);
    TextView live=text("● Entremarea viva",11,0xFFFFFFFF);live.setPadding(dp(8),dp(8),dp(8),dp(8));live.setBackground(surface(0xDA051A24,13,0x7782BAC1));hud.addView(live);hud.addView(new View(context),new LinearLayout.LayoutParams(0,1,1));
    regionLabel=text("",11,0xFFFFFFFF);regionLabel.setGravity(Gravity.END);regionLabel.setPadding(dp(8),dp(6),dp(8),dp(6));regionLabel.setBackground(surface(0xDA051A24,13,0x7782BAC1));regionLabel.setContentDescription("Explorar regiones");regionLabel.setOnClickListener(v->{if(regionPicker!=null)regionPicker.run();});regionLabel.setFocusable(true);hud.addView(regionLabel,new LinearLayout.LayoutParams(dp(174),dp(48)));
    addView(hud,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
    TextView hint=text("● TOCA UN NOEMON PARA ACERCARTE",9,0xFFE3F3F4);hint.setPadding(dp(10),0,0,dp(8));addView(hint,new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,Gravity.START|Gravity.BOTTOM));
    // The button flips the paused state, then passes the new value to pauseChanged.
    pause=new Button(context);pause.setText("Ⅱ");pause.setTextColor(0xFFFFFFFF);pause.setTextSize(16);pause.setPadding(0,0,0,0);pause.setBackground(surface(0xC8031421,12,0x66A8D8DC));pause.setContentDescription("Pausar movimiento");pause.setOnClickListener(v->{setPaused(!paused);if(pauseChanged!=null)pauseChanged.accept(paused);});LayoutParams pp=new LayoutParams(dp(44),dp(34),Gravity.BOTTOM|Gravity.END);pp.setMargins(0,0,dp(8),dp(6));addView(pause,pp);
    showRegion(region);
  }
  /**
   * Reschedules itself every 50 ms and stops as soon as running is false; capping each step at 0.1
   * s keeps markers from jumping after a stall.
   */
  private final Runnable animate=new Runnable(){@Override public void run(){if(!running)return;long now=SystemClock.uptimeMillis();if(lastFrame!=0)elapsed+=Math.min(.1f,(now-lastFrame)/1000f);lastFrame=now;positionMarkers();atmosphere.invalidate();postDelayed(this,50);}};
  /**
   * slotsPerRegion counts markers per region, giving each new marker the next slot there. An
   * unknown region counts under index 0.
   */
  private void addMarker(String id,String name,String home,View portrait){Marker m=new Marker(getContext(),id,name,home,slotsPerRegion[index(home)]++,portrait);markers.add(m);addView(m,new LayoutParams(dp(id.equals("companion")?62:48),dp(id.equals("companion")?76:60)));}
  /**
   * An unknown region falls back to "bahia". The count excludes the companion; markers elsewhere
   * are dimmed to 0.83 alpha and lose their label, except the companion, which always keeps it.
   * The matching region node is highlighted.
   */
  void showRegion(String next){region=valid(next);int nearby=0;for(Marker m:markers){boolean here=m.region.equals(region);if(here&&!m.id.equals("companion"))nearby++;m.portrait.setAlpha(here?1:.83f);m.label.setVisibility(here||m.id.equals("companion")?VISIBLE:INVISIBLE);}if(regionLabel!=null){regionLabel.setText(ResidentCatalog.regionName(region)+"\n"+nearby+" cerca");regionLabel.setContentDescription("Explorar regiones. Región: "+ResidentCatalog.regionName(region));}for(int i=0;i<nodes.size();i++)nodes.get(i).setBackground(surface(REGIONS[i].equals(region)?0xE1055556:0xBA031019,25,REGIONS[i].equals(region)?0xFF78F3D1:0x779EDCD4));positionMarkers();}
  /**
   * valid and index agree on unknown input, null included: both resolve to "bahia", index 0.
   */
  RegionListener regionListener; static String valid(String value){for(String r:REGIONS)if(r.equals(value))return r;return "bahia";}private static int index(String value){for(int i=0;i<REGIONS.length;i++)if(REGIONS[i].equals(value))return i;return 0;}
  /**
   * Changing the pause state restarts or stops the frame loop through updateRunning.
   */
  String selectedRegion(){return region;}void setPaused(boolean value){paused=value;pause.setText(paused?"▶":"Ⅱ");pause.setContentDescription(paused?"Reanudar movimiento":"Pausar movimiento");updateRunning();}
  void setForeground(boolean value){foreground=value;updateRunning();}
  boolean paused(){return paused;}
  /**
   * Screen width in dp minus 28, times 0.99, clamped to 370..544 dp; e.g. a 412 dp screen gives
   * 384, then 380.16, truncated to 380 dp.
   */
  int requiredHeight(){float width=getResources().getDisplayMetrics().widthPixels/getResources().getDisplayMetrics().density-28;return dp((int)Math.max(370,Math.min(544,width*0.99f)));}
  /**
   * Does nothing before the first layout; onLayout calls it again once a size exists. In the path
   * step a beat lasts 5.5 s and eased t is smoothstep; e.g. elapsed 12.1 gives beat 2 and raw t
   * 0.2, eased to 0.104. A marker in slot 1 then walks from waypoint 4 to 5, two waypoints ahead
   * of slot 0. Separation runs three passes, each moving both markers half the overlap below 43
   * dp.
   */
  private void positionMarkers(){if(getWidth()==0||getHeight()==0)return;float w=getWidth(),h=getHeight();
    if(homeMarker!=null){JSONObject home=life==null?null:life.optJSONObject("home");homeMarker.setVisibility(home!=null&&home.optBoolean("built")?VISIBLE:GONE);homeMarker.setX(w*.57f);homeMarker.setY(h*.43f);}
    // Each marker eases (smoothstep) between consecutive waypoints of its region's path.
    for(Marker m:markers){float[][] path=PATHS[index(m.region)];int beat=(int)(elapsed/5.5f);float t=(elapsed%5.5f)/5.5f;t=t*t*(3-2*t);int waypoint=(m.slot*2+beat)%8;float[] from=path[waypoint],to=path[(waypoint+1)%8];m.cx=(from[0]+(to[0]-from[0])*t)*w/100;m.cy=(from[1]+(to[1]-from[1])*t)*h/100;}
    // Push overlapping markers apart.
    for(int pass=0;pass<3;pass++)for(int i=0;i<markers.size();i++)for(int j=i+1;j<markers.size();j++){Marker a=markers.get(i),b=markers.get(j);float dx=b.cx-a.cx,dy=b.cy-a.cy,d=(float)Math.hypot(dx,dy),min=dp(43);if(d<min){if(d<1){dx=1;dy=1;d=1.414f;}float push=(min-d)*.5f;a.cx-=dx/d*push;a.cy-=dy/d*push;b.cx+=dx/d*push;b.cy+=dy/d*push;}}
    // Journey progress uses server time: the server's timestamp plus time elapsed since setLife.
    // It is clamped to 0..1. Example: start 1000, end 3000, now 2500 gives t 0.75. Without a
    // journey it stands at life's x and y, or 42 and 52 percent when they are missing.
    if(life!=null)for(Marker m:markers)if(m.id.equals("companion")){double x=life.optDouble("x",42),y=life.optDouble("y",52);JSONObject j=life.optJSONObject("journey");if(j!=null){double now=lifeServerTime+SystemClock.elapsedRealtime()-lifeReceived;double t=Math.max(0,Math.min(1,(now-j.optDouble("start"))/(j.optDouble("end")-j.optDouble("start"))));x=j.optDouble("fromX")+(j.optDouble("x")-j.optDouble("fromX"))*t;y=j.optDouble("fromY")+(j.optDouble("y")-j.optDouble("fromY"))*t;}m.cx=(float)x*w/100;m.cy=(float)y*h/100;}
    // Home members line up at 55%, 60%, 65%… of the width at 52% height, beside the home marker,
    // overriding their path position.
    if(life!=null)for(Marker m:markers){JSONObject home=life.optJSONObject("home");JSONArray members=home==null?null:home.optJSONArray("members");if(members!=null)for(int i=0;i<members.length();i++)if(m.id.equals(members.optString(i))){m.cx=w*(55+i*5)/100;m.cy=h*.52f;}}
    // The marker targeted by the journey waits 4 percent to the right of the journey's end point.
    if(life!=null)for(Marker m:markers){JSONObject j=life.optJSONObject("journey");if(j!=null&&m.id.equals(j.optString("target"))){m.cx=w*(float)(j.optDouble("x")+4)/100;m.cy=h*(float)j.optDouble("y")/100;}}
    // Must run after the companion is placed from life: pack member i sits 9% of the height below
    // it and (i-1)*7% of the width across, so entries 0, 1 and 2 go left, centre and right.
    if(life!=null){Marker leader=null;for(Marker m:markers)if(m.id.equals("companion"))leader=m;JSONArray pack=life.optJSONArray("pack");if(leader!=null&&pack!=null)for(int i=0;i<pack.length();i++)for(Marker m:markers)if(m.id.equals(pack.optString(i))){m.cx=leader.cx+(i-1)*w*.07f;m.cy=leader.cy+h*.09f;}}
    // Keeps each marker fully inside with a 3 dp side margin and its centre between 82 dp from the
    // top, below the HUD, and 45 dp from the bottom. The portrait bobs ±1.5 dp with a phase set by
    // slot and stays still while paused.
    for(Marker m:markers){float mw=m.getMeasuredWidth(),mh=m.getMeasuredHeight();m.cx=Math.max(mw/2+dp(3),Math.min(w-mw/2-dp(3),m.cx));m.cy=Math.max(dp(82),Math.min(h-dp(45),m.cy));m.setX(m.cx-mw/2);m.setY(m.cy-mh/2);m.portrait.setTranslationY(paused?0:(float)Math.sin((elapsed*6+m.slot))*dp(1.5f));}
    // Without life, the thought comes from the store instead. Text is only reset when it changes,
    // which avoids a relayout every frame. The bubble centres above the companion, uses its
    // already clamped y, and stays at least 7 dp from the sides and 65 dp from the top.
    Marker companion=null;for(Marker m:markers)if(m.id.equals("companion")){companion=m;break;}if(companion!=null){String words=life==null?WorldScreen.mind(store,"thought",""):life.optString("thought");if(!words.contentEquals(thought.getText()))thought.setText(words);thought.setVisibility(words.isEmpty()?INVISIBLE:VISIBLE);float tw=thought.getMeasuredWidth();thought.setX(Math.max(dp(7),Math.min(w-tw-dp(7),companion.cx-tw/2)));thought.setY(Math.max(dp(65),companion.getY()-thought.getMeasuredHeight()-dp(6)));}else thought.setVisibility(INVISIBLE);
    // The first two non-companion markers in the shown region "duel" for 3.2 s of every 9 s, e.g.
    // elapsed 20 gives 20 % 9 = 2, so the badge shows. It is centred on their midpoint, 57 dp
    // being half its width, and pulses its scale by up to 3.5%.
    Marker a=null,b=null;for(Marker m:markers)if(!m.id.equals("companion")&&m.region.equals(region)){if(a==null)a=m;else{b=m;break;}}boolean duel=a!=null&&b!=null&&(elapsed%9)>1.0f&&(elapsed%9)<4.2f;clash.setVisibility(duel?VISIBLE:INVISIBLE);if(duel){clash.setX(Math.max(dp(5),Math.min(w-dp(119),(a.cx+b.cx)/2-dp(57))));clash.setY(Math.max(dp(76),Math.min(h-dp(88),(a.cy+b.cy)/2+dp(15))));clash.setScaleX(1+(float)Math.sin(elapsed*9)*.035f);clash.setScaleY(clash.getScaleX());}
  }
  @Override protected void onLayout(boolean changed,int l,int t,int r,int b){super.onLayout(changed,l,t,r,b);for(int i=0;i<nodes.size();i++){nodes.get(i).setX(getWidth()*NODES[i][0]-dp(19));nodes.get(i).setY(getHeight()*NODES[i][1]-dp(19));}positionMarkers();}
  /**
   * Callbacks are removed first so restarting never stacks two loops; resetting lastFrame keeps
   * time spent stopped out of elapsed.
   */
  private void updateRunning(){removeCallbacks(animate);running=isAttachedToWindow()&&getWindowVisibility()==VISIBLE&&foreground&&!paused;lastFrame=0;if(running)post(animate);}
  /**
   * The visibility callback skips the update until pause has been assigned.
   */
  @Override protected void onAttachedToWindow(){super.onAttachedToWindow();updateRunning();}@Override protected void onDetachedFromWindow(){running=false;removeCallbacks(animate);super.onDetachedFromWindow();}@Override protected void onWindowVisibilityChanged(int v){super.onWindowVisibilityChanged(v);if(pause!=null)updateRunning();}
  /**
   * surface builds the rounded, 1 dp outlined background used by every control, with radius given
   * in dp.
   */
  private TextView text(String s,int sp,int c){TextView t=new TextView(getContext());t.setText(s);t.setTextSize(sp);t.setTextColor(c);t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);return t;}private GradientDrawable surface(int fill,int radius,int stroke){GradientDrawable d=new GradientDrawable();d.setColor(fill);d.setCornerRadius(dp(radius));d.setStroke(dp(1),stroke);return d;}
  /**
   * REGIONS order defines the index shared by NODES, PATHS, the symbols, the nodes list and
   * slotsPerRegion.
   */
  private int dp(float value){return Math.round(getResources().getDisplayMetrics().density*value);} private static final String[] REGIONS={"bahia","puerto","selva","cordillera","mar","fondo"};
  private static Bitmap landscape;
  /**
   * region is normalised with valid so that path lookup and region comparisons match REGIONS. cx
   * and cy hold the centre in pixels while positionMarkers works. The round ring clips the
   * portrait, and a tap reports the marker id to listener.
   */
  private final class Marker extends LinearLayout{final String id,region;final int slot;final View portrait;final TextView label;float cx,cy;Marker(Context c,String id,String name,String region,int slot,View portrait){super(c);this.id=id;this.region=valid(region);this.slot=slot;this.portrait=portrait;setOrientation(VERTICAL);setGravity(Gravity.CENTER);setTag("map-"+id);setClickable(true);setFocusable(true);setContentDescription(name+", "+ResidentCatalog.regionName(region)+". Ver ficha y opciones.");int size=id.equals("companion")?56:43;FrameLayout ring=new FrameLayout(c);ring.setBackground(WorldView.this.surface(id.equals("companion")?0xC0082635:0x44041E28,size,id.equals("companion")?0xFF78F3D1:0x669ACEBB));ring.setClipToOutline(true);ring.addView(portrait,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));portrait.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);addView(ring,new LayoutParams(dp(size),dp(size)));label=text(name,id.equals("companion")?10:9,0xFFFFFFFF);label.setMaxLines(1);label.setEllipsize(TextUtils.TruncateAt.END);label.setBackground(surface(0xBA020C14,6,0));label.setGravity(Gravity.CENTER);addView(label);setOnClickListener(v->listener.selected(id));}
    /**
     * Intercepting every touch keeps the portrait and label from taking taps, so a press anywhere
     * on the marker reaches its click handler.
     */
    @Override public boolean onInterceptTouchEvent(MotionEvent e){return true;}}interface Listener{void selected(String id);}interface RegionListener{void selected(String region);}interface Destination{void selected(float x,float y);}Runnable regionPicker;Consumer<Boolean> pauseChanged;
}
