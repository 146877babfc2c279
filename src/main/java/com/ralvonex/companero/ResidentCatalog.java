/*
 * Provides static lookups for resident creatures. It loads residents.json from assets once,
 * appends unlocked expansion records, and answers a record's region, sprite sheet, crop rectangle
 * and battle element. Expansion ids are checked first and handed to ExpansionCatalog. Five fixed
 * ids use tiles of a 2×3 sheet, and the rest use a quadrant, chosen by their sprite x/y fields, of
 * the wild or native sheet. Sheets decode at half resolution and stay cached in static fields.
 */
package com.ralvonex.companero;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

final class ResidentCatalog {
    /**
     * Parsed lazily inside the synchronized all().
     */
    private static JSONObject catalog;
    private static Bitmap nativeSheet,wildSheet,extraSheet;

    static synchronized List<JSONObject> all(Context c){
        if(catalog==null){
            try(InputStream in=c.getAssets().open("residents.json")){
                ByteArrayOutputStream out=new ByteArrayOutputStream();
                byte[] buf=new byte[4096];
                for(int n;(n=in.read(buf))!=-1;)out.write(buf,0,n);
                catalog=new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
            }catch(Exception e){throw new IllegalStateException("Missing resident catalog",e);}
        }
        // A fresh list is built on every call, and the unlocked expansion ids are re-read so newly
        // unlocked entries appear.
        ArrayList<JSONObject> all=new ArrayList<>();
        Iterator<String> keys=catalog.keys();
        while(keys.hasNext())all.add(catalog.optJSONObject(keys.next()));
        for(String id:ExpansionCatalog.unlocked(c)){
            JSONObject record=ExpansionCatalog.record(id,"base");
            if(record!=null)all.add(record);
        }
        return all;
    }
    static JSONObject find(Context c,String id){
        // Expansion ids resolve to their base record whether or not they are unlocked.
        if(ExpansionCatalog.find(id)!=null)return ExpansionCatalog.record(id,"base");
        for(JSONObject r:all(c))if(r.optString("id").equals(id))return r;
        return null;
    }
    static String region(CloudStateStore store,JSONObject r){
        // Reads world.residents[id].region, falling back to the record's "home" and then to
        // "bahia".
        JSONObject s=store.world()==null?null:store.world().optJSONObject("residents");
        JSONObject state=s==null?null:s.optJSONObject(r.optString("id"));
        return state==null?r.optString("home","bahia"):state.optString("region",r.optString("home","bahia"));
    }
    static String playerRegion(CloudStateStore store){
        JSONObject c=store.world()==null?null:store.world().optJSONObject("companion");
        return c==null?"bahia":c.optString("region","bahia");
    }
    static String regionName(String id){
        // Any other id, including "bahia", maps to Bahía del Acuerdo.
        return "puerto".equals(id)?"Puerto Remiendo":"selva".equals(id)?"Selva de Ecos":
            "cordillera".equals(id)?"Cordillera Inversa":"mar".equals(id)?"Mar de las Posibilidades":
            "fondo".equals(id)?"Fondo Blanco":"Bahía del Acuerdo";
    }
    static synchronized Bitmap sheet(Context c,JSONObject r){
        if(ExpansionCatalog.find(r.optString("id"))!=null)return ExpansionCatalog.atlas(c,
                r.optString("id"));
        if(extraTile(r)>=0){
            if(extraSheet==null){
                BitmapFactory.Options o=new BitmapFactory.Options();o.inSampleSize=2;o.inScaled=false;
                extraSheet=BitmapFactory.decodeResource(c.getResources(),R.drawable.noemon_residents_v12,o);
            }
            return extraSheet;
        }
        // A record that is neither an expansion nor an extra tile and has no sprite object has no
        // sheet.
        if(r.optJSONObject("sprite")==null)return null;
        boolean wild=r.optBoolean("wild");
        Bitmap sheet=wild?wildSheet:nativeSheet;
        if(sheet==null){
            BitmapFactory.Options o=new BitmapFactory.Options();
            o.inSampleSize=2;o.inScaled=false;
            sheet=BitmapFactory.decodeResource(c.getResources(),
                    wild?R.drawable.noemon_wild_v1:R.drawable.noemon_companions_v2,o);
            if(wild)wildSheet=sheet;else nativeSheet=sheet;
        }
        return sheet;
    }
    static Rect crop(JSONObject r,Bitmap s){
        if(ExpansionCatalog.find(r.optString("id"))!=null)return ExpansionCatalog.crop(r.optString("id"),s);
        int t=extraTile(r);
        if(t>=0){
            // The extra sheet is 2 columns by 3 rows; e.g. "hebra" (t=4) is column 0, row 2,
            // giving (0, 2h, w, 3h).
            int w=s.getWidth()/2,h=s.getHeight()/3;
            return new Rect((t%2)*w,(t/2)*h,(t%2+1)*w,(t/2+1)*h);
        }
        JSONObject o=r.optJSONObject("sprite");
        // "100%" selects the right or bottom half; any other value selects the left or top half.
        boolean right="100%".equals(o.optString("x")),bottom="100%".equals(o.optString("y"));
        // "umbra" uses a bottom-right crop starting at 54.5% of the width and 50.5% of the height
        // instead of the plain quadrant.
        if(r.optString("id").equals("umbra"))return new Rect(Math.round(s.getWidth()*.545f),
                Math.round(s.getHeight()*.505f),s.getWidth(),s.getHeight());
        return new Rect(right?s.getWidth()/2:0,bottom?s.getHeight()/2:0,
                right?s.getWidth():s.getWidth()/2,bottom?s.getHeight():s.getHeight()/2);
    }
    private static int extraTile(JSONObject r){
        return switch(r.optString("id")){
            case"velaria"->0;case"calamo"->1;case"tilo"->2;case"risco"->3;
            case"hebra"->4;default->-1;
        };
    }
    static String battleElement(JSONObject r){
        // Expansion creatures carry their element in the record itself.
        if(ExpansionCatalog.find(r.optString("id"))!=null)return r.optString("element");
        return switch(r.optString("id")){
            case"riscala","chispa","risco"->"storm";
            case"marea","calamo"->"tide";
            case"raiz","tilo","espora"->"nature";
            case"hebra","ferro"->"metal";
            case"umbra"->"shadow";
            case"bruma"->"mist";
            // Any id not listed fights as "light".
            default->"light";
        };
    }
}
