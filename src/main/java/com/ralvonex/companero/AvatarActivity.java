/*
 * Runs an avatar editor: option controls write into a draft JSON object, and a preview view
 * redraws that draft through AvatarArt about every 33 ms. load fetches "/api/world/life" and, when
 * asked, rebuilds the draft and controls from the payload's life.avatar. Saving takes two
 * requests: save refetches the same path to get the current revision, then saveFresh posts an
 * "avatar" action with that revision and a copy of the draft. The busy flag and lock keep controls
 * disabled until data has loaded and while a save is running. compact places preview and options
 * side by side in landscape and stacked in portrait.
 */
package com.ralvonex.companero;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;

public class AvatarActivity extends Activity {
  /**
   * onDestroy closes this client.
   */
  private final NoemonApi api = new NoemonApi();
  private AvatarArt art;
  private LinearLayout layout, options;
  private ScrollView optionsScroll;
  private Preview preview;
  private Spinner stature;
  private EditText name;
  private TextView status, colorName;
  private Button save, close, turn, walk;
  private final Button[] models = new Button[3];
  private final Button[] palettes = new Button[5];
  /**
   * data is the latest server payload and stays null until a load succeeds, which keeps editing
   * locked. draft is the working avatar that the preview draws and saving sends.
   */
  private JSONObject data, draft = AvatarArt.read(null);
  /**
   * busy marks a save in flight. active tracks whether the activity is resumed, for the preview
   * loop. back and walking only change how the preview is drawn and are never put into the draft.
   */
  private boolean busy, active = true, back, walking;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state); art = new AvatarArt(this);
    LinearLayout root = column(); root.setBackgroundColor(0xFF0A202D);
    LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
    header.setPadding(dp(16),dp(10),dp(16),dp(10));
    TextView title = text("Tu avatar",23,0xFFEEF8FA); title.setTypeface(Typeface.DEFAULT_BOLD);
    // Closing is ignored while a save is running.
    header.addView(title,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); close = button("×",() -> { if(!busy) finish(); });
    close.setContentDescription("Cerrar editor de avatar"); header.addView(close,new LinearLayout.LayoutParams(dp(44),dp(44)));
    root.addView(header);

    layout = new LinearLayout(this); preview = new Preview(); layout.addView(preview);
    optionsScroll = new ScrollView(this); options = column(); options.setPadding(dp(16),dp(10),dp(16),dp(16));
    options.setBackgroundColor(0xFF0D2734); optionsScroll.addView(options); layout.addView(optionsScroll);
    root.addView(layout,new LinearLayout.LayoutParams(-1,0,1));

    LinearLayout views = new LinearLayout(this);
    turn = button("Ver espalda", () -> { back = !back; turn.setText(back ? "Ver frente" : "Ver espalda"); preview.invalidate(); });
    walk = button("Caminar", () -> { walking = !walking; walk.setText(walking ? "Quedar quieto" : "Caminar"); preview.invalidate(); });
    views.addView(turn,new LinearLayout.LayoutParams(0,dp(44),1));
    views.addView(walk,new LinearLayout.LayoutParams(0,dp(44),1));
    options.addView(views);

    options.addView(text("Apariencia",15,0xFFD7FBE9));
    LinearLayout modelRow = new LinearLayout(this);
    for (int i = 0; i < 3; i++) {
      // The loop index is copied into a final local so the lambda can capture it. Choosing a model
      // only edits the draft until the user saves.
      final int value = i; models[i] = button(AvatarArt.MODELS[i], () -> { put("model",value); choices(); status.setText("Cambios sin guardar."); });
      models[i].setTextSize(12); models[i].setPadding(0,0,0,0);
      modelRow.addView(models[i],new LinearLayout.LayoutParams(0,dp(48),1));
    }
    options.addView(modelRow);

    options.addView(text("Color de ropa",15,0xFFD7FBE9));
    LinearLayout colors = new LinearLayout(this);
    for (int i = 0; i < 5; i++) {
      final int value = i; palettes[i] = button("", () -> { put("palette",value); choices(); status.setText("Cambios sin guardar."); });
      palettes[i].setContentDescription(AvatarArt.COLORS[i]);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,dp(44),1);
      params.setMargins(dp(3),0,dp(3),0); colors.addView(palettes[i],params);
    }
    options.addView(colors); colorName = text("Marea",13,0xFFAAC9CE); options.addView(colorName);

    options.addView(text("Estatura",15,0xFFD7FBE9)); stature = new Spinner(new ContextThemeWrapper(this,android.R.style.Theme_Material));
    ArrayAdapter<String> statureAdapter = new ArrayAdapter<>(stature.getContext(),android.R.layout.simple_spinner_dropdown_item,new String[]{"1,75 m","1,60 m","1,90 m"});
    stature.setAdapter(statureAdapter); stature.setContentDescription("Estatura del avatar");
    stature.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
      // The spinner position is stored as an index into the three labels, so "1,75 m" is 0 and
      // "1,90 m" is 2.
      public void onItemSelected(AdapterView<?> parent,View view,int position,long id){put("stature",position); preview.invalidate();}
      public void onNothingSelected(AdapterView<?> parent){}});
    options.addView(stature,new LinearLayout.LayoutParams(-1,dp(48)));

    options.addView(text("Nombre del avatar",15,0xFFD7FBE9)); name = new EditText(this);
    name.setTextColor(0xFFEFFFFF); name.setHintTextColor(0xFF9FB8C4); name.setHint("Tu nombre en Entremarea");
    // The length filter caps typed or pasted names at 24 characters.
    name.setContentDescription("Nombre del avatar"); name.setSingleLine(); name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24)});
    name.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int start,int count,int after){}
      // This also runs when accept calls name.setText, which writes the same loaded name back into
      // the draft.
      public void onTextChanged(CharSequence s,int start,int before,int count){put("name",s.toString()); preview.invalidate();}
      public void afterTextChanged(Editable s){}});
    options.addView(name,new LinearLayout.LayoutParams(-1,dp(50)));
    options.addView(text("Misma apariencia en tus escenarios y en la aldea compartida. Allí otros Elegidos podrán verla.",13,0xFFAAC9CE));

    LinearLayout footer = column(); footer.setPadding(dp(16),dp(6),dp(16),dp(12));
    status = text("Cargando tu avatar…",13,0xFFB5D2D8); status.setAccessibilityLiveRegion(TextView.ACCESSIBILITY_LIVE_REGION_POLITE); footer.addView(status);
    save = button("Guardar avatar", this::save); save.setTextColor(0xFF092A34);
    save.setBackground(NoemonUi.surface(this,0xFF8DF0D4,0xFF8DF0D4,12)); footer.addView(save,new LinearLayout.LayoutParams(-1,dp(48)));
    // Order matters here: compact and choices need every view built, lock disables editing while
    // data is still null, and load(true) then fills the draft from the server.
    root.addView(footer); setContentView(root); compact(); choices(); lock(); load(true); ImmersiveMode.apply(this);
  }

  /**
   * Any exception from JSONObject.put is swallowed, leaving the draft without that change.
   */
  private void put(String key,Object value){try{draft.put(key,value);}catch(Exception ignored){}}
  /**
   * With replace true, the draft is rebuilt from life.avatar and the controls are resynced. With
   * false, only data changes (for example its revision) and unsaved edits are kept.
   */
  void accept(JSONObject payload, boolean replace){
    data=payload;
    // setText and setSelection fire the listeners above, which write the same values back into the
    // draft.
    if(replace){draft=AvatarArt.read(payload.optJSONObject("life").optJSONObject("avatar"));name.setText(draft.optString("name"));stature.setSelection(draft.optInt("stature"));choices();}
    lock();
  }

  private void load(boolean replace) {
    api.request("/api/world/life", null, (payload,message) -> {
      // A reply that arrives after the activity is finishing or destroyed touches no views.
      if(isFinishing()||isDestroyed())return;
      // After a reload with replace false, the status keeps whatever message was already shown.
      if(payload!=null){accept(payload,replace);if(replace)status.setText("Personaliza tu presencia en el mundo.");}
      else status.setText(message);
      lock();
    });
  }

  private void choices(){
    // optInt returns 0 for a missing key, so a draft without "model" highlights the first button.
    for(int i=0;i<3;i++){boolean on=i==draft.optInt("model");models[i].setSelected(on);models[i].setTextColor(on?0xFF0A2930:0xFFEEF8FA);models[i].setBackground(NoemonUi.surface(this,on?0xFF8CF0CF:0xFF163746,on?0xFF8CF0CF:0xFF42646F,10));}
    for(int i=0;i<5;i++){boolean on=i==draft.optInt("palette");palettes[i].setSelected(on);palettes[i].setText(on?"✓":"");palettes[i].setTextColor(0xFF061825);palettes[i].setBackground(NoemonUi.surface(this,AvatarArt.SWATCHES[i],on?0xFFFFFFFF:AvatarArt.SWATCHES[i],10));}
    // The palette value indexes COLORS directly, so it must be within 0..4.
    colorName.setText(AvatarArt.COLORS[draft.optInt("palette")]); preview.invalidate();
  }

  /**
   * Editing needs loaded data and no save in flight. The close button depends only on busy, so the
   * user can leave even if loading failed.
   */
  private void lock(){boolean enabled=data!=null&&!busy;save.setEnabled(enabled);for(Button value:models)value.setEnabled(enabled);for(Button value:palettes)value.setEnabled(enabled);name.setEnabled(enabled);stature.setEnabled(enabled);turn.setEnabled(enabled);walk.setEnabled(enabled);close.setEnabled(!busy);}

  private void save(){
    // busy is set before the request so repeated taps return early.
    if(busy||data==null)return;busy=true;lock();status.setText("Guardando en tu cuenta…");
    api.request("/api/world/life",null,(current,message)->{
      if(isFinishing()||isDestroyed())return;
      // If the fetch fails, busy is cleared and the controls unlock again without anything being
      // posted.
      if(current==null){busy=false;status.setText(message);lock();return;}
      data=current; saveFresh();
    });
  }

  private void saveFresh(){
    // The draft is copied by reparsing its string, so edits made while the request runs do not
    // change the body. The revision comes from the payload just fetched.
    JSONObject body=NoemonApi.body("action","avatar");try{body.put("revision",data.optInt("revision")).put("avatar",new JSONObject(draft.toString()));}catch(Exception ignored){}
    // busy is cleared before the finishing check so the flag never stays set.
    api.request("/api/world/life",body,(payload,message)->{busy=false;if(isFinishing()||isDestroyed())return;
      // On failure the error stays visible and load(false) refreshes data without discarding the
      // user's draft.
      if(payload!=null){accept(payload,true);status.setText("Avatar guardado. Lo verás también al entrar desde la web.");}else{status.setText(message);load(false);} lock();});
  }

  /**
   * In landscape, preview and options share the width at weight 1 each. In portrait, the preview
   * is 230 dp tall and the options take the remaining height (-1 is MATCH_PARENT).
   */
  private void compact(){boolean wide=getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE;
    layout.setOrientation(wide?LinearLayout.HORIZONTAL:LinearLayout.VERTICAL);
    preview.setLayoutParams(new LinearLayout.LayoutParams(wide?0:-1,wide?-1:dp(230),wide?1:0));
    optionsScroll.setLayoutParams(new LinearLayout.LayoutParams(wide?0:-1,wide?-1:0,1));}
  /**
   * When the activity handles a configuration change itself, the split is recomputed without
   * recreating the screen.
   */
  @Override public void onConfigurationChanged(Configuration value){super.onConfigurationChanged(value);compact();}
  /**
   * Back is ignored during a save so the second request is not abandoned halfway.
   */
  @Override public void onBackPressed(){if(!busy)super.onBackPressed();}
  /**
   * Setting active and invalidating restarts the preview loop that onPause stopped.
   */
  @Override protected void onResume(){super.onResume();active=true;if(preview!=null)preview.invalidate();ImmersiveMode.apply(this);}
  @Override protected void onPause(){active=false;super.onPause();}
  /**
   * Releases the API client and the art resources before the activity goes away.
   */
  @Override protected void onDestroy(){api.close();art.release();super.onDestroy();}
  private TextView text(String value,int size,int color){TextView view=new TextView(this);view.setText(value);view.setTextSize(size);view.setTextColor(color);view.setPadding(0,dp(5),0,dp(5));return view;}
  private LinearLayout column(){LinearLayout value=new LinearLayout(this);value.setOrientation(LinearLayout.VERTICAL);return value;}
  private Button button(String label,Runnable action){return NoemonUi.button(this,label,action);} private int dp(int value){return NoemonUi.dp(this,value);}

  private final class Preview extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    Preview(){super(AvatarActivity.this);setContentDescription("Vista previa del avatar");}
    @Override protected void onDraw(Canvas canvas){
      float width=getWidth(), height=getHeight();
      // The radius is kept at least 1 because RadialGradient rejects a radius of zero or less,
      // which a zero-height view would otherwise give.
      paint.setShader(new RadialGradient(width/2,height/2,Math.max(1,height*.75f),0xFF355752,0xFF0D2331,Shader.TileMode.CLAMP));
      canvas.drawRect(0,0,width,height,paint); paint.setShader(null); paint.setColor(0x80001018);
      // The shadow is 0.24 of the height wide, so at height 400 it spans 96 px between y 360 and
      // 376.
      canvas.drawOval(width/2-height*.12f,height*.90f,width/2+height*.12f,height*.94f,paint); paint.setColor(0xFFFFFFFF);
      // A system animator duration scale of 0 sets still, which is passed to the art.
      boolean still=Settings.Global.getFloat(getContentResolver(),Settings.Global.ANIMATOR_DURATION_SCALE,1)==0;
      // For example, at height 400 this passes x = width/2, y = 364 and a size of 312.
      art.draw(canvas,paint,draft,width/2,height*.91f,height*.78f,walking,back,false,System.currentTimeMillis(),still);
      // The redraw repeats every 33 ms, about 30 frames a second, and stops once the activity
      // pauses or the view is not shown.
      if(active&&isShown())postInvalidateDelayed(33);
    }
  }
}
