/*
 * Loads the expansion species catalog from an asset once, into shared static state keyed by id.
 * Lookups accept ids with or without a "chapter-" prefix. Sprites come from two cached sheets,
 * each a 4-by-3 grid of cells. The catalog also keeps per-account chapter progress in
 * SharedPreferences, stored under the signed-in account id and refreshed from the server.
 */
package com.ralvonex.companero;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ExpansionCatalog {
    /**
     * data doubles as the loaded flag for init. The LinkedHashMap keeps species in file order,
     * which starters relies on.
     */
    static JSONObject data; private static final Map<String, JSONObject> species = new LinkedHashMap<>(); private static Bitmap sheetA, sheetB;

    /**
     * The asset is read fully in 4096-byte chunks before it is parsed as UTF-8. Any read or parse
     * failure becomes an IllegalStateException. A later species with the same id replaces the
     * earlier one.
     */
    static synchronized void init(Context c) { if (data!=null) return; try (InputStream in=c.getAssets().open("expansion.json")) { ByteArrayOutputStream o=new ByteArrayOutputStream(); byte[] p=new byte[4096]; int n; while((n=in.read(p))!=-1) o.write(p,0,n); data=new JSONObject(o.toString("UTF-8")); JSONArray a=data.getJSONArray("species"); for(int i=0;i<a.length();i++){JSONObject s=a.getJSONObject(i); species.put(s.getString("id"), s);} } catch(Exception e){ throw new IllegalStateException("No se pudo abrir el catálogo", e); } }

    /**
     * Null looks up the empty key, and one leading "chapter-" is stripped, so "chapter-x" and "x"
     * find the same record.
     */
    static JSONObject find(String value){ return species.get(value==null?"":value.replaceFirst("^chapter-","")); }
    /**
     * Only presence, fuga and legend index the record's "forms" array (0 to 2). Any other form,
     * including "base", gets the species name.
     */
    static String name(String id,String form){ JSONObject s=find(id); if(s==null)return null; int i="presence".equals(form)?0:"fuga".equals(form)?1:"legend".equals(form)?2:-1; return i<0?s.optString("name"):s.optJSONArray("forms").optString(i); }
    /**
     * The four built-in starters always come first, followed by flagged expansion species in
     * catalog order.
     */
    static String[] starters(){ List<String> ids=new ArrayList<>(Arrays.asList("muru","bisel","trasto","nimbo")); for(JSONObject s:species.values()) if(s.optBoolean("starter")) ids.add(s.optString("id")); return ids.toArray(new String[0]); }

    /**
     * Works on a copy of the record, with the id prefixed, an empty sprite object and a tier
     * chosen by form. An unknown id throws inside the try, so the method returns null.
     */
    static JSONObject record(String id,String form){ try { JSONObject r=new JSONObject(find(id).toString()); r.put("id","chapter-"+find(id).optString("id")).put("name",name(id,form)).put("sprite",new JSONObject()).put("tier","base".equals(form)?"Murmullo":"legend".equals(form)?"Leyenda":"Presencia"); return r; } catch(Exception e){ return null; } }

    /**
     * A "sheet" value containing "-a." selects sheet A and anything else selects sheet B. Each
     * sheet is decoded unscaled at most once and then cached.
     */
    static synchronized Bitmap atlas(Context c,String id){ boolean a=find(id).optString("sheet").contains("-a."); Bitmap b=a?sheetA:sheetB; if(b==null){ BitmapFactory.Options o=new BitmapFactory.Options(); o.inScaled=false; b=BitmapFactory.decodeResource(c.getResources(), a?R.drawable.chapter_noemons_a:R.drawable.chapter_noemons_b,o); if(a)sheetA=b; else sheetB=b; } return b; }

    /**
     * Cells are numbered row by row across 4 columns, so cell 6 is column 2 of row 1, and on a
     * 1200×900 sheet that gives (600, 300, 900, 600).
     */
    static Rect crop(String id,Bitmap sheet){ int cell=find(id).optInt("cell"), w=sheet.getWidth()/4, h=sheet.getHeight()/3; return new Rect((cell%4)*w,(cell/4)*h,(cell%4+1)*w,(cell/4+1)*h); }
    /**
     * Reads the cached sheet directly, so it relies on atlas having already decoded that sheet.
     */
    static Rect battleSource(String id){ return crop(id, find(id).optString("sheet").contains("-a.")?sheetA:sheetB); }
    /**
     * Draws the species cell into each 192-pixel quadrant of a 384-pixel square. This matches the
     * 2x2 layout that EvolutionDialog crops a quarter from.
     */
    static Bitmap portraitSheet(Context c,String id){ Bitmap src=atlas(c,id), out=Bitmap.createBitmap(384,384,Bitmap.Config.ARGB_8888); Canvas g=new Canvas(out); Paint p=new Paint(Paint.FILTER_BITMAP_FLAG|Paint.ANTI_ALIAS_FLAG); Rect r=crop(id,src); for(int i=0;i<4;i++)g.drawBitmap(src,r,new Rect((i%2)*192,(i/2)*192,(i%2+1)*192,(i/2+1)*192),p); return out; }

    /**
     * An empty string means no signed-in account, and the callers below then skip both storage and
     * lookup.
     */
    private static String owner(Context c){ CloudStateStore store=new CloudStateStore(c); return store.account==null?"":store.account.optString("id"); }
    static void remember(Context c,JSONObject journey){ String o=owner(c); if(!o.isEmpty())c.getSharedPreferences("chapter_journeys",Context.MODE_PRIVATE).edit().putString(o,journey.toString()).apply(); }
    /**
     * Returns the "discovered" ids of the current account. It is empty when no one is signed in,
     * nothing is stored, or the stored text fails to parse.
     */
    static Set<String> unlocked(Context c){ Set<String> ids=new HashSet<>(); String owner=owner(c); if(owner.isEmpty())return ids; try { JSONArray a=new JSONObject(c.getSharedPreferences("chapter_journeys",Context.MODE_PRIVATE).getString(owner,"{}")).optJSONArray("discovered"); for(int i=0;a!=null&&i<a.length();i++)ids.add(a.optString(i)); } catch(Exception ignored){} return ids; }
    // Only stores the response if the same account is still signed in.
    static void refresh(Context c){ String owner=owner(c); if(owner.isEmpty())return; new NoemonApi().request("/api/chapters",null,(response,error)->{ if(response!=null&&owner.equals(owner(c)))remember(c,response); }); }
}
