/*
 * Runs one expedition screen: a walkable map (ExpeditionView) with joystick, status bar and a
 * panel that shows either a wild encounter or the inside of a building, all drawn from the JSON
 * state at "/api/world/adventure". load fetches that state, send posts each action with the
 * current revision and a request id, and accept stores every response and calls render to rebuild
 * the panel. One busy flag lets only one request run at a time, and most handlers return early
 * while it is set or while data is null. poll runs every 900 ms while resumed: it saves walked
 * distance as a "move" or refetches after 12 seconds. Duels go to BattleActivity, and their result
 * comes back through onActivityResult as "arena-result".
 */
package com.ralvonex.companero;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ExpeditionActivity extends Activity {
    /**
     * Used by every server call and closed in onDestroy.
     */
    private final NoemonApi api = new NoemonApi();
    /**
     * Runs on the main looper; posts the pulse loop and the delayed startArena after a move, and
     * onDestroy clears both.
     */
    private final Handler timer = new Handler(Looper.getMainLooper());
    private ExpeditionView scene;
    private FrameLayout stage;
    private ScrollView combat;
    private LinearLayout combatBody;
    private LinearLayout collectionBody;
    private Joystick stick;
    private Button meet;
    private TextView region;
    private TextView count;
    private TextView status;
    private AlertDialog sheet;
    /**
     * Last server response, holding "state", "map" and "revision"; null before the first load and
     * after a failed resync.
     */
    private JSONObject data;
    /**
     * Nearest target the scene last reported, or null; encounter reads it.
     */
    private JSONObject nearby;
    /**
     * Set while a request is outstanding; load, send, save, poll and startArena all check it, so
     * these paths never overlap.
     */
    private boolean busy;
    /**
     * True while the collection sheet is open, so render can refill it with each new state.
     */
    private boolean collectionOpen;
    private boolean resumed;
    /**
     * Uptime of the last accepted response or refresh; poll refetches once 12000 ms have passed.
     */
    private long fetched;
    /**
     * With lastEffectId, remembers the last encounter effect played so a re-render does not replay
     * its sound.
     */
    private long lastEffectAt;
    private String lastEffectId = "";
    /**
     * Battle result the server has not yet acknowledged; while set, startArena resends it instead
     * of starting a new arena.
     */
    private JSONObject pendingArenaResult;
    private String arenaId = "";
    private NoemonAudio audio;
    /**
     * A single Runnable instance, so removeCallbacks(pulse) cancels exactly the queued poll.
     */
    private final Runnable pulse = () -> poll();

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        new CloudStateStore(this);
        audio = new NoemonAudio(this);
        LinearLayout root = column();
        root.setBackgroundColor(0xff061c26);
        LinearLayout top = row();
        top.setPadding(dp(10),dp(5),dp(10),dp(5));
        TextView title = label("Tu expedición",19);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        // Zero width with weight 1 lets the title take the spare space and push the three buttons
        // to the end.
        top.addView(title,new LinearLayout.LayoutParams(0,-2,1));
        top.addView(button("Colección",this::collection));
        top.addView(button("Pueblos",this::routes));
        Button close = button("×",this::exit);
        close.setContentDescription("Salir de la expedición");
        top.addView(close);
        root.addView(top);
        // Layers inside the stage: the scene fills it, the HUD sits on top, the joystick is
        // bottom-start, the meet button bottom-end, and the combat panel is added last so it draws
        // above them.
        stage = new FrameLayout(this);
        scene = new ExpeditionView(this);
        stage.addView(scene,new FrameLayout.LayoutParams(-1,-1));
        LinearLayout hud = row();
        hud.setPadding(dp(8),dp(5),dp(8),0);
        region = label("Cargando mundo…",12);
        count = label("",12);
        hud.addView(region,new LinearLayout.LayoutParams(0,-2,1));
        hud.addView(count);
        region.setBackground(NoemonUi.surface(this,0xe8062530,12));
        count.setBackground(NoemonUi.surface(this,0xe8062530,12));
        stage.addView(hud,new FrameLayout.LayoutParams(-1,-2,Gravity.TOP));
        stick = new Joystick(this);
        // Joystick deflection goes straight to the scene, which moves the player locally; the
        // server hears of it only through save.
        stick.listener = (x,y) -> scene.vector(x,y);
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(dp(112),dp(112),Gravity.BOTTOM|Gravity.START);
        sp.setMargins(dp(14),0,0,dp(18));
        stage.addView(stick,sp);
        meet = button("Acércate a un salvaje",this::encounter);
        meet.setTextColor(0xff042330);
        meet.setBackground(NoemonUi.surface(this,0xff78f0cf,14));
        FrameLayout.LayoutParams mp = new FrameLayout.LayoutParams(dp(177),dp(56),Gravity.BOTTOM|Gravity.END);
        mp.setMargins(0,0,dp(14),dp(18));
        stage.addView(meet,mp);
        combat = new ScrollView(this);
        combat.setBackground(NoemonUi.surface(this,0xf5092b36,17));
        combatBody = column();
        combatBody.setPadding(dp(12),dp(8),dp(12),dp(10));
        combat.addView(combatBody);
        // The panel's size and gravity are set by layoutCombat; it stays hidden until render finds
        // an encounter or a building.
        stage.addView(combat);
        combat.setVisibility(View.GONE);
        // Zero height with weight 1 makes the stage fill the space between the top bar and the
        // status line.
        root.addView(stage,new LinearLayout.LayoutParams(-1,0,1));
        status = label("Recuperando la expedición de tu cuenta…",13);
        // A polite live region makes screen readers announce each status change.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setPadding(dp(12),dp(6),dp(12),dp(7));
        root.addView(status);
        setContentView(root);
        ImmersiveMode.apply(this);
        // The scene calls nearby with the closest target and the region name. Text is set only
        // when it differs, so repeated calls with the same values leave the views alone.
        scene.listener = new ExpeditionView.Listener(){
            @Override public void meet(){encounter();}
            @Override public void nearby(JSONObject nearest, String name){
                nearby=nearest;
                if(!region.getText().toString().equals(name))region.setText(name);
                String label=nearest==null?"Explora la ruta":nearest.optString("label");
                if(!meet.getText().toString().equals(label))meet.setText(label);
                // The meet button works only with a target in reach and no request in flight.
                meet.setEnabled(nearest!=null&&!busy);
            }
        };
        // The panel is laid out again only when the stage changes size, not when it merely moves.
        stage.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,or,ob)->{
            if((r-l)!=(or-ol)||(b-t)!=(ob-ot))layoutCombat();
        });
        load();
    }

    /**
     * Stores a response and timestamps it before drawing. Scene and render both assume next has a
     * "state" object. keep reaches the scene only when the caller asks for it and the new state
     * has neither an encounter nor a building.
     */
    void accept(JSONObject next,boolean keep){
        if(data==null)status.setText("Palanca para caminar · toca un sendero · acércate a un salvaje.");
        data=next;
        fetched=SystemClock.uptimeMillis();
        scene.accept(next,keep&&next.optJSONObject("state").optJSONObject("encounter")==null&&next.optJSONObject("state").isNull("inside"));
        render();
    }

    /**
     * Fetches state with a null body. On failure, a dialog offers to retry, which calls load
     * again, or to leave the activity.
     */
    private void load(){
        if(busy)return;
        busy=true;
        api.request("/api/world/adventure",null,(d,e)->{
            busy=false;
            // Once the activity is finishing, the reply is dropped without touching views.
            if(isFinishing())return;
            if(d!=null){accept(d,false);status.setText("Palanca para caminar · toca un sendero · acércate a un salvaje.");}
            else{
                status.setText(e);
                new AlertDialog.Builder(theme()).setTitle("No se pudo entrar").setMessage(e+"\nNecesitas tu cuenta y un Noemon vinculado.").setPositiveButton("Reintentar",(a,b)->load()).setNegativeButton("Volver",(a,b)->finish()).show();
            }
        });
    }

    private JSONObject state(){return data==null?null:data.optJSONObject("state");}
    /**
     * Compares the walked position with the last saved one by straight-line distance. Saved
     * (3.0,4.0) and scene (3.2,4.0) give 0.2, which is not moved; (3.0,4.4) gives 0.4, which is
     * moved.
     */
    private boolean moved(){return data!=null&&Math.hypot(scene.x-state().optDouble("x"),scene.y-state().optDouble("y"))>.3;}

    /**
     * Does nothing while busy or without data, and then done never runs. Any action other than
     * "move" first stops the player walking.
     */
    private void send(String action,JSONObject extra,Runnable done){
        if(busy||data==null)return;
        busy=true;
        if(!action.equals("move"))scene.stop();
        JSONObject body=NoemonApi.body("action",action);
        // The revision of the state last seen and a fresh random requestId go with every action.
        try{body.put("revision",data.optInt("revision")).put("requestId",UUID.randomUUID().toString());
            // Keys from extra are copied last and overwrite any of the same name. This lets a
            // stored arena result keep its own requestId across resends.
            if(extra!=null){Iterator<String>keys=extra.keys();while(keys.hasNext()){String k=keys.next();body.put(k,extra.get(k));}}}catch(Exception ignored){}
        api.request("/api/world/adventure",body,(d,e)->{
            busy=false;
            if(isFinishing())return;
            if(d!=null){
                // Only move responses ask the scene to keep its local position.
                accept(d,action.equals("move"));
                // A move that lands in an undefeated encounter opens the arena 100 ms later, after
                // this callback and done have run. If done already started a request, startArena's
                // busy check makes this call return early.
                if(action.equals("move")&&state().optJSONObject("encounter")!=null&&!state().optJSONObject("encounter").optBoolean("defeated"))timer.postDelayed(this::startArena,100);
                if(!action.equals("move")){
                    JSONObject encounter=state().optJSONObject("encounter");
                    JSONArray log=state().optJSONArray("log");
                    // Status shows the encounter message, then the newest log entry (index 0),
                    // then a default.
                    status.setText(encounter!=null?encounter.optString("message"):log.length()>0?log.optJSONObject(0).optString("text"):"Continúa explorando.");
                }
                if(done!=null)done.run();
            }else{
                scene.stop();
                status.setText(e);
                // Resynchronise with the server after a failed action. busy holds other actions
                // until it answers.
                busy=true;
                api.request("/api/world/adventure",null,(fresh,error)->{
                    busy=false;
                    if(fresh!=null)accept(fresh,false);else{data=null;scene.data=null;status.setText("Sin conexión. Vuelve a abrir para recuperar lo guardado.");}
                });
            }
        });
    }

    /**
     * Sends a move only when the player walked and is neither in an encounter nor inside a
     * building; otherwise done runs at once. While busy or without data it returns, and done is
     * not run.
     */
    private void save(Runnable done){
        if(busy||data==null)return;
        if(moved()&&state().optJSONObject("encounter")==null&&state().isNull("inside")){
            JSONObject point=NoemonApi.body("x",scene.x);try{point.put("y",scene.y);}catch(Exception ignored){}
            send("move",point,done);
            return;
        }
        if(done!=null)done.run();
    }

    private void encounter(){
        if(nearby==null||busy)return;
        // The target is captured now because nearby can change while the move is in flight.
        JSONObject target=nearby;
        scene.stop();
        // The position is saved before acting, so the server handles the encounter or visit at the
        // spot the player reached.
        save(()->{
            // If the saving move already started an encounter, the arena opens directly. Wilds
            // request an encounter and then the arena, buildings a visit, and any other kind shows
            // its text locally without a request.
            if(state().optJSONObject("encounter")!=null){startArena();return;}
            String kind=target.optString("kind");
            if(kind.equals("wilds"))send("encounter",NoemonApi.body("target",target.optString("id")),this::startArena);
            else if(kind.equals("buildings"))send("visit",NoemonApi.body("target",target.optString("id")),null);
            else{LinearLayout words=column();words.addView(label(target.optString("text"),16));show(target.optString("name","Señal del camino"),words);}
        });
    }

    private void poll(){
        // Removing the pending pulse first keeps the onResume call from starting a second loop.
        timer.removeCallbacks(pulse);
        // While paused the loop stops without rescheduling; onResume restarts it.
        if(!resumed)return;
        if(!busy&&data!=null){
            // Unsaved walking is sent first, unless the scene is blocked or an encounter is open;
            // otherwise the state is refreshed after 12 seconds.
            if(moved()&&!scene.blocked&&state().optJSONObject("encounter")==null)save(null);
            else if(SystemClock.uptimeMillis()-fetched>12000){
                busy=true;
                api.request("/api/world/adventure",null,(d,e)->{
                    busy=false;
                    // The local position is kept only if no other change happened (same revision)
                    // and the player has walked since.
                    if(d!=null&&!isFinishing())accept(d,data!=null&&d.optInt("revision")==data.optInt("revision")&&moved());
                });
                // Reset when the request starts, so the 12-second wait counts from this fetch
                // rather than its reply.
                fetched=SystemClock.uptimeMillis();
            }
        }
        timer.postDelayed(pulse,900);
    }

    /**
     * Shows either the roaming controls (region bar, joystick, meet button) or the panel, never
     * both, and rebuilds the panel from scratch. There are three cases: an undefeated encounter, a
     * defeated one, or being inside a building.
     */
    private void render(){
        if(data==null)return;
        JSONObject s=state();
        JSONObject e=s.optJSONObject("encounter");
        ((View)region.getParent()).setVisibility(e==null&&s.isNull("inside")?View.VISIBLE:View.GONE);
        // Shows collected count over total wilds, then health and supply; 3 of 12 with health 80
        // and supply 5 gives "3/12 · ♥ 80 · Comida 5".
        count.setText(s.optJSONArray("collection").length()+"/"+data.optJSONObject("map").optJSONArray("wilds").length()+" · ♥ "+s.optInt("health")+" · Comida "+s.optInt("supply"));
        stick.setVisibility(e==null&&s.isNull("inside")?View.VISIBLE:View.GONE);
        meet.setVisibility(e==null&&s.isNull("inside")?View.VISIBLE:View.GONE);
        combat.setVisibility(e!=null||!s.isNull("inside")?View.VISIBLE:View.GONE);
        scene.blocked=!s.isNull("inside");
        combatBody.removeAllViews();
        if(e!=null&&!e.optBoolean("defeated")){
            JSONObject wild=scene.wild(e.optString("id"));
            combatBody.addView(label(wild.optString("name")+" · encuentro salvaje",20));
            combatBody.addView(label("La misma arena de Batallas: palanca, seis botones, esquivas, combos y sonido.",15));
            // Both labels call startArena, which resends a pending result if there is one.
            combatBody.addView(button(pendingArenaResult!=null?"Guardar resultado y continuar":"Entrar a la arena",this::startArena));
            combatBody.addView(button("Retirarse",()->send("leave",null,null)));
        }else if(e!=null){
            JSONObject wild=scene.wild(e.optString("id"));
            boolean owned=contains(s.optJSONArray("collection"),e.optString("id"));
            TextView title=label(wild.optString("name")+(owned?" · entrenamiento":" · salvaje"),17);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            combatBody.addView(title);
            LinearLayout health=row();
            health.addView(meter("Tu Noemon",e.optInt("ownHp")),new LinearLayout.LayoutParams(0,-2,1));
            health.addView(meter(wild.optString("name"),e.optInt("hp")),new LinearLayout.LayoutParams(0,-2,1));
            combatBody.addView(health);
            combatBody.addView(label((e.optBoolean("defeated")?"VICTORIA · ":"Gana el duelo · ")+"Confianza "+e.optInt("trust")+"/40 · Le gusta "+("feed".equals(wild.optString("likes"))?"comer":"jugar"),13));
            combatBody.addView(label(e.optString("message"),13));
            // labels and actions are paired by index.
            String[] labels={"Dar comida","Jugar",owned?"Ya vinculado":"Vincular","Continuar ruta"};
            String[] actions={"feed","play","capture","leave"};
            // Buttons go in rows of three: i=0 builds buttons 0–2, and i=3 builds the last one
            // alone.
            for(int i=0;i<labels.length;i+=3){
                LinearLayout buttons=row();
                for(int j=i;j<Math.min(i+3,labels.length);j++){
                    int index=j;
                    Button b=button(labels[j],()->send(actions[index],null,null));
                    b.setTextSize(12);
                    // Feed (0) needs supply above zero. Capture (2) needs an unowned, defeated
                    // wild with hp 0 and trust of at least 40. Every button also needs no request
                    // in flight.
                    b.setEnabled(!busy&&(j!=0||s.optInt("supply")>0)&&(j!=2||(!owned&&e.optBoolean("defeated")&&e.optInt("hp")==0&&e.optInt("trust")>=40)));
                    b.setAlpha(b.isEnabled()?1:.45f);
                    if(j==2){b.setBackground(NoemonUi.surface(this,0xff78f0cf,12));b.setTextColor(0xff052730);}
                    LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,dp(45),1);lp.setMargins(dp(2),dp(2),dp(2),dp(2));buttons.addView(b,lp);
                }
                combatBody.addView(buttons);
            }
            // Play each encounter effect only once.
            if(e.optLong("effectAt")!=lastEffectAt||!e.optString("id").equals(lastEffectId)){
                lastEffectAt=e.optLong("effectAt");lastEffectId=e.optString("id");
                // "attack" plays the wild's attack sound and "meet" its voice; other effects are
                // silent.
                if("attack".equals(e.optString("effect")))audio.play(e.optString("id"),"attack",wild.optString("attack"),wild.optString("element"));else if("meet".equals(e.optString("effect")))audio.play(e.optString("id"),"voice",wild.optString("name"),wild.optString("element"));
            }
        }else if(!s.isNull("inside"))renderHouse();
        layoutCombat();
        // Keeps an open collection sheet in step with the new state.
        if(collectionOpen&&sheet!=null&&sheet.isShowing())fillCollection(collectionBody);
    }

    /**
     * Requires an open encounter. A stored result is resent and cleared only after the server
     * accepts it; otherwise "arena-start" runs and BattleActivity opens with request code 720.
     */
    private void startArena(){
        if(busy||data==null||state().optJSONObject("encounter")==null)return;
        if(pendingArenaResult!=null){send("arena-result",pendingArenaResult,()->{pendingArenaResult=null;render();});return;}
        send("arena-start",null,()->{
            // Taken from the arena-start response so the result can name its arena.
            arenaId=state().optJSONObject("arena").optString("id");
            JSONObject e=state().optJSONObject("encounter");
            startActivityForResult(new Intent(this,BattleActivity.class).putExtra("opponent_id",e.optString("id")).putExtra("expedition_arena",true).putExtra("initial_hp",e.optInt("ownHp")),720);
        });
    }

    @Override protected void onActivityResult(int request,int result,Intent value){
        super.onActivityResult(request,result,value);
        // Only the battle launched by startArena uses code 720.
        if(request!=720)return;
        if(result==RESULT_OK&&value!=null&&value.hasExtra("arena_result")){
            // The result gets the arena id and one requestId, and is stored before sending. If the
            // send is skipped or fails, the panel's button resends the same result.
            try{pendingArenaResult=new JSONObject(value.getStringExtra("arena_result")).put("arenaId",arenaId).put("requestId",UUID.randomUUID().toString());
                send("arena-result",pendingArenaResult,()->{pendingArenaResult=null;render();});
            }catch(Exception e){status.setText("No se pudo recuperar el resultado. Tu colección está a salvo.");}
        }else send("arena-cancel",null,null);
    }

    private View meter(String name,int value){
        LinearLayout l=column();l.addView(label(name+" · "+value,12));
        ProgressBar bar=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);
        // The bar uses a 0–100 scale, and the label shows the raw value.
        bar.setProgressTintList(ColorStateList.valueOf(0xff78f0cf));bar.setMax(100);bar.setProgress(value);
        l.addView(bar,new LinearLayout.LayoutParams(-1,dp(8)));return l;
    }

    private void layoutCombat(){
        if(stage==null||combat==null)return;
        // Wide stages show the panel on the side, others along the bottom.
        boolean side=stage.getWidth()>stage.getHeight()*1.5;
        // A 1200×600 stage exceeds 900, so the panel goes on the side, 552 wide and full height;
        // at 800×600 it spans the bottom at its content height.
        int width=side?(int)(stage.getWidth()*.46):-1;
        int height=side?-1:-2;
        int gravity=side?Gravity.END:Gravity.BOTTOM;
        ViewGroup.LayoutParams old=combat.getLayoutParams();
        if(old instanceof FrameLayout.LayoutParams){
            FrameLayout.LayoutParams prev=(FrameLayout.LayoutParams)old;
            // Unchanged parameters are not set again, since setLayoutParams requests another
            // layout, and this runs from the layout listener.
            if(prev.width==width&&prev.height==height&&prev.gravity==gravity)return;
        }
        FrameLayout.LayoutParams cp=new FrameLayout.LayoutParams(width,height,gravity);cp.setMargins(dp(8),dp(8),dp(8),dp(8));combat.setLayoutParams(cp);
    }

    /**
     * Adds the building whose id matches "inside"; if none matches, the panel stays empty.
     * Buildings of kind "rest" offer rest and the others offer supplies.
     */
    private void renderHouse(){
        JSONArray all=data.optJSONObject("map").optJSONArray("buildings");
        for(int i=0;i<all.length();i++){
            JSONObject b=all.optJSONObject(i);
            if(!b.optString("id").equals(state().optString("inside")))continue;
            combatBody.addView(label(b.optString("name"),20));
            ImageView photo=new ImageView(this);photo.setImageResource(R.drawable.scene_refugio_v17);photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            combatBody.addView(photo,new LinearLayout.LayoutParams(-1,dp(125)));
            combatBody.addView(label(b.optString("description"),15));
            combatBody.addView(label("Salud "+state().optInt("health")+"/100 · Comida "+state().optInt("supply")+"/8",15));
            boolean rest="rest".equals(b.optString("kind"));
            Button service=button(rest?"Descansar y guardar regreso":"Recoger 8 raciones",()->send(rest?"rest":"supply",null,null));
            service.setEnabled(!busy);combatBody.addView(service);
            combatBody.addView(button("Salir a la ruta",()->send("exit-house",null,null)));
            return;
        }
    }

    private void collection(){
        // Not available without data, while busy or inside a building. Walked distance is saved
        // first, then the sheet opens.
        if(data==null||busy||!state().isNull("inside"))return;
        scene.stop();
        save(()->{
            collectionOpen=true;
            // Kept in a field so render can refill the open sheet.
            collectionBody=column();
            fillCollection(collectionBody);
            show("Tu colección",collectionBody);
        });
    }

    private void fillCollection(LinearLayout list){
        if(list==null)return;
        list.removeAllViews();
        list.addView(label("Tu compañero original siempre va contigo. Elige hasta dos acompañantes; los demás descansan en casa.",14));
        JSONArray all=state().optJSONArray("collection");
        JSONArray team=state().optJSONArray("team");
        if(all.length()==0)list.addView(label("Acércate a Brumamon en la plaza o a Mareamon junto al río para tu primer vínculo.",15));
        for(int i=0;i<all.length();i++){
            JSONObject pet=all.optJSONObject(i);JSONObject wild=scene.wild(pet.optString("id"));
            boolean following=contains(team,pet.optString("id"));
            LinearLayout card=column();card.setPadding(dp(8),dp(8),dp(8),dp(8));card.setBackground(NoemonUi.surface(this,0xff123742,16));
            LinearLayout identity=row();
            identity.addView(new ResidentPortraitView(this,ResidentCatalog.find(this,pet.optString("id"))),new LinearLayout.LayoutParams(dp(70),dp(75)));
            LinearLayout words=column();words.addView(label(wild.optString("name"),17));words.addView(label((following?"Te acompaña":"Descansa en casa")+" · "+pet.optInt("care")+" cuidados",12));
            identity.addView(words,new LinearLayout.LayoutParams(0,-2,1));card.addView(identity);
            card.addView(label(wild.optString("habit")+". Vínculo por "+pet.optString("method")+".",14));
            // Toggles the pet in the team: it is dropped from the copy and appended only if it was
            // not following. Team [a,b] with a following gives [b]; team [a] plus c gives [a,c].
            Button choose=button(following?"Enviar al hogar":"Llevar conmigo",()->{JSONArray next=new JSONArray();for(int j=0;j<team.length();j++)if(!pet.optString("id").equals(team.optString(j)))next.put(team.optString(j));if(!following)next.put(pet.optString("id"));send("team",NoemonApi.body("team",next),null);});
            // Adding needs fewer than two companions and no open encounter; removing is always
            // allowed when idle.
            choose.setEnabled(!busy&&state().optJSONObject("encounter")==null&&(following||team.length()<2));card.addView(choose,new LinearLayout.LayoutParams(-1,dp(44)));
            LinearLayout care=row();String[] kinds={"feed","play"};
            for(String kind:kinds){
                String text=kind.equals("feed")?"Comida":"Jugar";
                Button b=button(text,()->{JSONObject extra=NoemonApi.body("target",pet.optString("id"));try{extra.put("kind",kind);}catch(Exception ignored){}send("care",extra,null);});b.setEnabled(!busy);
                care.addView(b,new LinearLayout.LayoutParams(0,dp(44),1));
            }
            card.addView(care);
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.setMargins(0,dp(10),0,0);list.addView(card,lp);
        }
        JSONArray log=state().optJSONArray("log");
        if(log.length()>0){
            // Shows at most the first six log entries.
            list.addView(label("Diario de expedición",17));for(int i=0;i<Math.min(6,log.length());i++)list.addView(label(log.optJSONObject(i).optString("text"),13));
        }
    }

    private void routes(){
        if(data==null||!state().isNull("inside"))return;
        // The routes sheet is not the collection, so render must not refill it.
        collectionOpen=false;
        LinearLayout list=column();
        // An inline view that asks the scene to draw the overview map at its own size.
        list.addView(new View(this){@Override protected void onDraw(Canvas c){scene.drawOverview(c,getWidth(),getHeight());}},new LinearLayout.LayoutParams(-1,dp(180)));
        list.addView(label("El punto blanco eres tú. Los números sitúan cada pueblo en el mapa.",14));
        JSONArray towns=data.optJSONObject("map").optJSONArray("towns");
        if(towns!=null)for(int i=0;i<towns.length();i++){
            JSONObject town=towns.optJSONObject(i);boolean open=scene.unlocked(town.optInt("region"));
            LinearLayout card=column();card.setPadding(dp(12),dp(12),dp(12),dp(12));card.setBackground(NoemonUi.surface(this,0xff143640,16));
            card.addView(label(town.optInt("number")+" · "+town.optString("name"),20));
            // Coordinates are shown divided by 32 using integer division, so x=320 shows as 10.
            card.addView(label(town.optString("location"),14));card.addView(label(town.optString("route")+" · "+(town.optInt("x")/32)+", "+(town.optInt("y")/32),13));
            card.addView(label(town.optString("description"),15));
            LinearLayout fauna=row();JSONArray ids=town.optJSONArray("wilds");
            for(int j=0;j<ids.length();j++){String id=ids.optString(j);JSONObject wild=scene.wild(id);LinearLayout cell=column();cell.setGravity(Gravity.CENTER);cell.addView(new ResidentPortraitView(this,ResidentCatalog.find(this,id)),new LinearLayout.LayoutParams(dp(64),dp(64)));cell.addView(label(wild.optString("name"),12));fauna.addView(cell,new LinearLayout.LayoutParams(0,-2,1));}
            card.addView(fauna);
            boolean visited=state().optJSONArray("townsVisited")!=null&&contains(state().optJSONArray("townsVisited"),town.optString("id"));
            // A visited town says so; an unlocked one is still to discover; a locked one shows the
            // capture count its region requires, looked up by the town's region index.
            card.addView(label(visited?"Visitado":open?"Por descubrir":data.optJSONObject("map").optJSONArray("regions").optJSONObject(town.optInt("region")).optInt("captures")+" vínculos para entrar",14));
            // The sheet closes only if the scene could mark a path; the button needs an unlocked
            // region and no encounter.
            Button go=button("Marcar camino",()->{if(scene.markTown(town)){sheet.dismiss();status.setText("Sigue los puntos luminosos hasta "+town.optString("name")+".");}else status.setText("No hay un camino abierto hasta allí.");});go.setEnabled(open&&state().optJSONObject("encounter")==null);card.addView(go);
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.setMargins(0,dp(12),0,0);list.addView(card,lp);
        }
        show("Pueblos de Entremarea",list);
    }

    private void show(String title,LinearLayout list){
        // The scene stays still and blocked while a sheet is open; dismissing it unblocks the
        // scene and clears collectionOpen.
        scene.stop();scene.blocked=true;
        ScrollView scroll=new ScrollView(this);scroll.setBackgroundColor(0xff092630);scroll.addView(list);list.setPadding(dp(16),dp(8),dp(16),dp(10));
        sheet=new AlertDialog.Builder(theme()).setTitle(title).setView(scroll).setPositiveButton("Volver al mapa",null).create();
        sheet.setOnDismissListener(d->{scene.blocked=false;collectionOpen=false;});sheet.show();if(sheet.getWindow()!=null)sheet.getWindow().setBackgroundDrawable(NoemonUi.surface(this,0xff092630,20));sheet.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xff79eddb);
    }
    /**
     * Matches either plain string entries or objects with a matching "id"; ["a",{"id":"b"}]
     * contains "b".
     */
    static boolean contains(JSONArray a,String id){for(int i=0;i<a.length();i++)if(id.equals(a.optString(i))||a.optJSONObject(i)!=null&&id.equals(a.optJSONObject(i).optString("id")))return true;return false;}

    /**
     * Refuses while a request is in flight. Without data it closes at once; otherwise it saves
     * walked distance and then finishes.
     */
    private void exit(){
        scene.stop();
        if(busy){status.setText("Espera a que termine de guardar.");return;}
        if(data==null){finish();return;}
        save(()->finish());
    }
    /**
     * Inside a building, back leaves the building through the server instead of closing the
     * screen.
     */
    @Override public void onBackPressed(){if(data!=null&&!state().isNull("inside"))send("exit-house",null,null);else exit();}

    /**
     * Reactivates the scene and restarts the poll loop.
     */
    @Override protected void onResume(){
        super.onResume();
        resumed=true;
        if(scene!=null){scene.active=true;scene.last=0;scene.invalidate();}
        poll();
        ImmersiveMode.apply(this);
    }
    /**
     * Stops the poll loop and walking, saves unsent movement if idle, and silences audio.
     */
    @Override protected void onPause(){
        resumed=false;
        timer.removeCallbacks(pulse);
        if(scene!=null){scene.active=false;scene.stop();if(!busy)save(null);}
        if(audio!=null)audio.stop();
        super.onPause();
    }
    /**
     * Closes the API, drops every queued callback, dismisses any sheet, and releases the scene and
     * audio.
     */
    @Override protected void onDestroy(){api.close();timer.removeCallbacksAndMessages(null);if(sheet!=null)sheet.dismiss();if(scene!=null)scene.release();if(audio!=null)audio.close();super.onDestroy();}
    private ContextThemeWrapper theme(){return new ContextThemeWrapper(this,android.R.style.Theme_Material_Dialog_Alert);}
    private LinearLayout column(){LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.VERTICAL);return l;}
    private LinearLayout row(){LinearLayout l=new LinearLayout(this);l.setGravity(Gravity.CENTER_VERTICAL);return l;}
    private TextView label(String text,int size){TextView t=new TextView(this);t.setText(text);t.setTextSize(size);t.setTextColor(0xffe6f9f0);t.setPadding(dp(5),dp(4),dp(5),dp(4));return t;}
    /**
     * Minimum widths are zeroed so short labels such as "×" stay narrow.
     */
    private Button button(String text,Runnable action){Button b=NoemonUi.button(this,text,action);b.setTextSize(13);b.setMinimumWidth(0);b.setMinWidth(0);b.setPadding(dp(9),dp(4),dp(9),dp(4));return b;}
    /**
     * Rounds to the nearest pixel: at density 2.75, dp(14) is 38.5 and becomes 39.
     */
    private int dp(float value){return Math.round(value*getResources().getDisplayMetrics().density);}
}
