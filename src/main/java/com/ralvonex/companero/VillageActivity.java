/*
 * Runs the shared village screen. A consent dialog gates entry, and after that every village
 * action goes through send, which posts to the village endpoint and passes the returned world
 * snapshot to accept, which redraws the title and the VillageView. While the user has joined and
 * the screen is in the foreground, poll sends a ping every three seconds to keep the shared state
 * current. The busy flag lets only one village request run at a time, and each request carries the
 * last known revision of the user's own entry. The home, people, challenge and travel dialogs read
 * the cached snapshot and turn choices into more send calls or requests to other endpoints.
 */
package com.ralvonex.companero;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class VillageActivity extends Activity {
    private final NoemonApi api = new NoemonApi();
    private final Handler clock = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance lets poll and onPause remove exactly the pending tick with
     * removeCallbacks.
     */
    private final Runnable pulse = () -> poll();
    private VillageView scene;
    private TextView status, title;
    private ChallengeInbox inbox;
    private AlertDialog consent;
    /**
     * This holds the last accepted world snapshot. It is null until the first response arrives, so
     * until then me() returns null and isMe returns false.
     */
    private JSONObject state;
    /**
     * joined becomes true only after enter succeeds, and it gates move, home, people, districts
     * and the ping loop. busy is true while a send request is in flight. resumed follows onResume
     * and onPause.
     */
    private boolean joined, busy, resumed;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFF081E2B); root.setPadding(dp(10),dp(8),dp(10),dp(8));
        LinearLayout head=new LinearLayout(this); head.setGravity(android.view.Gravity.CENTER_VERTICAL);
        LinearLayout words=new LinearLayout(this); words.setOrientation(LinearLayout.VERTICAL);
        words.addView(label("ENTREMAREA · ALDEA COMPARTIDA",11,0xFF83EFD3));
        title=label("Camina junto a tu Noemon",19,0xFFF0FFFF); title.setTypeface(Typeface.DEFAULT_BOLD); words.addView(title);
        head.addView(words,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        Button close=button("×",this::exit); close.setContentDescription("Salir de la aldea"); head.addView(close,new LinearLayout.LayoutParams(dp(44),dp(44)));
        root.addView(head);
        // The selected callback receives the tapped person and whether the tap hit their house.
        // move ignores taps until the user has joined.
        scene=new VillageView(this); scene.move=(x,y)->move(x,y); scene.selected=(who,home)->{
            // Tapping a house: own house opens the home panel, another one walks to its plot
            if(home){ if(isMe(who))home(); else { JSONArray plot=who.optJSONArray("plot"); move((float)plot.optDouble(0),(float)plot.optDouble(1)+6); status.setText("Visitando "+who.optJSONObject("home").optString("name")+", de "+who.optString("name")); } }
            else person(who);
        };
        root.addView(scene,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        // A polite live region lets screen readers announce each status change without cutting off
        // current speech.
        status=label("Toca un sendero para caminar con tu Noemon.",13,0xFFC9E7E0); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); root.addView(status);
        LinearLayout bar=new LinearLayout(this);
        Button[] buttons={button("Mi hogar",this::home),button("Elegidos",this::people),button("Barrios",this::districts),button("Avatar",()->startActivity(new Intent(this,AvatarActivity.class)))};
        for(Button b:buttons){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,dp(48),1);p.setMargins(dp(2),0,dp(2),0);bar.addView(b,p);} 
        root.addView(bar); setContentView(root); ImmersiveMode.apply(this);
        // Cancel or a back-cancel closes the screen without contacting the server. Only the
        // positive button sends enter, and success sets joined and starts the ping loop. If enter
        // fails while resumed, send shows this same dialog again with the error appended, so
        // pressing Entrar retries.
        consent=new AlertDialog.Builder(theme()).setTitle("Tu lugar en la Entremarea")
                .setMessage("Al entrar se comparten tu nombre, avatar, Noemon y posición digital. Tu casa seguirá visible al salir. Tu ubicación real, conversaciones e historial privado no se publican.")
                .setPositiveButton("Entrar al mundo",(d,w)->send("enter",null,()->{joined=true;poll();}))
                .setNegativeButton("Cancelar",(d,w)->finish()).setOnCancelListener(d->finish()).show();
    }
    private ContextThemeWrapper theme(){return new ContextThemeWrapper(this, android.R.style.Theme_Material_Dialog_Alert);}
    private JSONObject me(){return state==null?null:state.optJSONObject("me");}
    /**
     * The ids are compared as strings, and the result is false while there is no snapshot or it
     * lacks "me".
     */
    private boolean isMe(JSONObject p){return me()!=null&&p.optString("id").equals(me().optString("id"));}
    /**
     * A snapshot without "me" is still stored, but it leaves the title and scene untouched.
     * district is zero-based, so district 0 is shown as "Barrio 1".
     */
    void accept(JSONObject data){state=data; if(me()==null)return; title.setText("Barrio "+(data.optInt("district")+1)+" · tu aventura"); scene.accept(data);}    
    /**
     * A call made while another is in flight is dropped rather than queued, and its done never
     * runs. Keys from extra are copied after action and revision, so a key of the same name
     * replaces them. In the failure refresh, with a local revision of 7 a fresh revision of 6 is
     * ignored and 7 or 8 is accepted. A reply that arrives while finishing still clears busy.
     */
    private void send(String action,JSONObject extra,Runnable done){ if(busy)return; busy=true; JSONObject body=NoemonApi.body("action",action); try{ if(me()!=null) body.put("revision",me().optInt("revision")); if(extra!=null)for(Iterator<String> keys=extra.keys(); keys.hasNext();){String key=keys.next(); body.put(key,extra.get(key));}}catch(Exception ignored){}
        // On failure, reload the state and keep it only if it is not older than the local one
        api.request("/api/world/village",body,(data,error)->{busy=false;if(isFinishing())return; if(data!=null){accept(data);if(done!=null)done.run();} else { status.setText(error); if("enter".equals(action)&&resumed){consent.setMessage(error+"\n\nPuedes reintentar o volver e ingresar con tu cuenta."); consent.show();} api.request("/api/world/village",null,(fresh,failure)->{if(fresh!=null&&(me()==null||fresh.optJSONObject("me")==null||fresh.optJSONObject("me").optInt("revision")>=me().optInt("revision")))accept(fresh);}); }});
    }
    /**
     * Each call first cancels the pending tick, so calls from onResume and after enter never stack
     * into parallel loops. A tick that finds busy skips the ping but still schedules the next one.
     * The loop stops once joined or resumed is false.
     */
    private void poll(){ clock.removeCallbacks(pulse); if(joined&&resumed){ if(!busy)send("ping",null,null); clock.postDelayed(pulse,3000);} }
    /**
     * done only updates the status line, while the scene itself is redrawn by accept inside send.
     */
    private void move(float x,float y){ if(!joined)return; JSONObject p=NoemonApi.body("x",x); try{p.put("y",y);}catch(Exception ignored){} send("move",p,()->status.setText("Caminando juntos… Toca una casa o un Elegido.")); }
    /**
     * style is a one-element array so the choice lambdas can change it. building compares
     * buildingUntil with serverTime from the same response, not with the device clock. The three
     * action buttons start with empty actions because their real listeners must dismiss modal,
     * which exists only later. Build sends decorate or build with the life response's revision,
     * then pings to refresh the village. Visit travels to the home district first if needed, then
     * waits 260 ms and moves to the plot's y plus 6, reading me() at that moment so the plot comes
     * from the post-travel state.
     */
    private void home(){ if(!joined)return; api.request("/api/world/life",null,(data,error)->{ if(data==null){status.setText(error);return;} final int[] style={data.optJSONObject("life").optJSONObject("home").optInt("style")}; JSONObject homeRecord=data.optJSONObject("life").optJSONObject("home"); LinearLayout panel=new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL); panel.setPadding(dp(16),dp(6),dp(16),dp(8)); panel.addView(label("Barrio "+(me().optInt("homeDistrict")+1)+" · construcción en 30 segundos",13,0xFFC1DAE1)); EditText name=new EditText(this); name.setTextColor(0xFFEFFAFF); name.setHintTextColor(0xFFA0B8C8); name.setSingleLine(true); name.setHint("Nombre del hogar"); name.setText(homeRecord.optString("name")); name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)}); panel.addView(name); LinearLayout options=new LinearLayout(this); Button[] choices=new Button[3]; String[] labels={"Cabaña","Celeste","Bosque"}; for(int i=0;i<3;i++){final int n=i; LinearLayout tile=new LinearLayout(this); tile.setOrientation(LinearLayout.VERTICAL); VillageView.Art art=new VillageView.Art(this,i); tile.addView(art,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(88))); choices[i]=button(labels[i],()->{style[0]=n; for(int j=0;j<3;j++)choices[j].setTextColor(j==n?0xFF8BFFDB:0xFFEFFAFF);}); choices[i].setTextColor(i==style[0]?0xFF8BFFDB:0xFFEFFAFF); tile.addView(choices[i],new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(44))); options.addView(tile,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));} panel.addView(options); boolean building=!homeRecord.optBoolean("built")&&homeRecord.optLong("buildingUntil")>data.optLong("serverTime"); Button build=button(homeRecord.optBoolean("built")?"Guardar diseño":building?"En construcción…":"Construir hogar",()->{}); build.setEnabled(!building); panel.addView(build); Button visit=button("Ir a mi parcela",()->{}); panel.addView(visit); Button hide=button("Ocultar mi parcela y salir",()->{}); panel.addView(hide); ScrollView scroll=new ScrollView(this); scroll.addView(panel); AlertDialog modal=new AlertDialog.Builder(theme()).setTitle("Nuestro hogar").setView(scroll).setNegativeButton("Volver",null).create(); build.setOnClickListener(v->{build.setEnabled(false); JSONObject body=NoemonApi.body("action",homeRecord.optBoolean("built")?"decorate":"build"); try{body.put("revision",data.optInt("revision")).put("name",name.getText().toString()).put("style",style[0]);}catch(Exception ignored){} api.request("/api/world/life",body,(saved,e)->{if(saved==null){status.setText(e);build.setEnabled(true);}else{modal.dismiss();send("ping",null,null);status.setText(homeRecord.optBoolean("built")?"Diseño guardado.":"Tu Noemon construye su hogar. Estará listo en 30 segundos.");}});}); visit.setOnClickListener(v->{modal.dismiss(); Runnable walk=()->clock.postDelayed(()->{JSONArray p=me().optJSONArray("plot"); move((float)p.optDouble(0),(float)p.optDouble(1)+6);},260); if(state.optInt("district")!=me().optInt("homeDistrict"))send("travel",NoemonApi.body("district",me().optInt("homeDistrict")),walk); else walk.run();}); hide.setOnClickListener(v->{modal.dismiss(); send("hide",null,()->{joined=false;finish();});}); modal.show(); }); }
    /**
     * Entries for the user and entries whose expiresAt is at or before device time plus
     * scene.offset are skipped. count covers only the listed entries, and the hint appears when it
     * stays zero.
     */
    private void people(){ if(!joined)return; JSONArray people=state.optJSONArray("people"); LinearLayout list=new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); list.setPadding(dp(14),0,dp(14),dp(12)); int count=0; for(int i=0;i<people.length();i++){JSONObject p=people.optJSONObject(i); if(isMe(p)||p.optLong("expiresAt")<=System.currentTimeMillis()+scene.offset)continue; count++; Button b=button(p.optString("name")+" · "+VillageView.petName(p.optString("companionId")),()->person(p)); list.addView(b);} if(count==0)list.addView(label("No hay otros Elegidos aquí todavía. Invita a alguien a entrar en este barrio.",16,0xFFD3E9ED)); ScrollView scroll=new ScrollView(this); scroll.addView(list); new AlertDialog.Builder(theme()).setTitle("Elegidos presentes").setView(scroll).setNegativeButton("Volver",null).show(); }
    /**
     * The challenge button is offered only for other people. After a successful invitation, the
     * follow-up dialog can open ElegidosActivity.
     */
    private void person(JSONObject p){ AlertDialog.Builder d=new AlertDialog.Builder(theme()).setTitle(p.optString("name")).setMessage("Compañero: "+VillageView.petName(p.optString("companionId"))+"\nBarrio "+(p.optInt("district")+1)).setNegativeButton("Volver",null); if(!isMe(p)) d.setPositiveButton("Desafiar",(a,w)->api.request("/api/battles/challenges",NoemonApi.body("targetId",p.optString("id")),(data,e)->{if(data==null)status.setText(e);else new AlertDialog.Builder(theme()).setTitle("Invitación enviada").setMessage("El otro Elegido podrá aceptar desde sus invitaciones.").setPositiveButton("Ver invitaciones",(c,z)->startActivity(new Intent(this,ElegidosActivity.class))).setNegativeButton("Seguir explorando",null).show();})); d.show(); }
    /**
     * The field shows and accepts one-based numbers, and the typed value minus one is sent, so "3"
     * travels to district 2. Empty or unparsable text throws NumberFormatException, which is
     * reported in the status line and sends nothing. No range check is made here.
     */
    private void districts(){ if(!joined)return; EditText field=new EditText(this); field.setInputType(InputType.TYPE_CLASS_NUMBER); field.setTextColor(0xFFEFFAFF); field.setText(""+(state.optInt("district")+1)); new AlertDialog.Builder(theme()).setTitle("Viajar · "+state.optInt("districts")+" barrios").setView(field).setPositiveButton("Viajar",(d,w)->{try{send("travel",NoemonApi.body("district",Integer.parseInt(field.getText().toString())-1),null);}catch(NumberFormatException e){status.setText("Escribe un número de barrio válido.");}}).setNegativeButton("Volver",null).show(); }
    // Leaves the village, finishing anyway if the server does not answer within 2 seconds. While
    // another request is in flight, the leave goes out on its own, without a revision, and the
    // screen closes at once.
    private void exit(){ if(joined&&!busy)send("leave",null,()->{joined=false;finish();}); else { if(joined)api.request("/api/world/village",NoemonApi.body("action","leave"),(data,error)->{}); finish(); } clock.postDelayed(()->{if(!isFinishing())finish();},2000); }
    /**
     * Back goes through exit, so it leaves the village the same way the close button does.
     */
    @Override public void onBackPressed(){exit();}
    /**
     * inbox is created on the first resume only. poll restarts the ping loop that onPause stopped.
     */
    @Override protected void onResume(){super.onResume(); resumed=true; if(scene!=null)scene.active=true; if(inbox==null)inbox=new ChallengeInbox(this); inbox.resume(); poll(); ImmersiveMode.apply(this);} 
    /**
     * Removing pulse ends the loop, and with resumed false any later poll call does nothing.
     */
    @Override protected void onPause(){resumed=false; if(scene!=null)scene.active=false; if(inbox!=null)inbox.pause(); clock.removeCallbacks(pulse); super.onPause();}
    /**
     * removeCallbacksAndMessages(null) drops every runnable pending on clock, including the pulse,
     * a delayed walk to the plot and the exit fallback.
     */
    @Override protected void onDestroy(){clock.removeCallbacksAndMessages(null); api.close(); if(inbox!=null)inbox.close(); if(scene!=null)scene.release(); super.onDestroy();}
    private Button button(String s,Runnable r){ return NoemonUi.button(this,s,r); }
    /**
     * setTextSize without a unit takes the size in sp, so text follows the user's font scale.
     */
    private TextView label(String s,int size,int color){TextView t=new TextView(this); t.setText(s); t.setTextColor(color); t.setTextSize(size); t.setPadding(0,dp(5),0,dp(5)); return t;}
    /**
     * With a density of 2.75, dp(10) is 27.5, which rounds to 28 pixels.
     */
    private int dp(int n){return Math.round(n*getResources().getDisplayMetrics().density);}
}
