/*
 * Loads the bundled data through the app's readers in one pass. It counts the resident catalog and
 * checks one wild resident's sprite crop and dossier, then builds the local companion's dossier
 * for each of seven forms. Next it replays every combo of every starter's battle catalogue through
 * a new SharedComboInput. Finally it counts the avatar walk rectangles. Text in dialogs is looked
 * up with MainActivityTest.find.
 */
package com.ralvonex.companero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The data assets through the app's own readers. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
  @Test public void residentAndOwnDossiersAndBattleCataloguesLoad() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    assertEquals(13, ResidentCatalog.all(activity).size());
    JSONObject marea = ResidentCatalog.find(activity, "marea");
    assertTrue(marea.optBoolean("wild"));
    // crop must yield a result for the resident's own entry cut from its sheet.
    assertNotNull(ResidentCatalog.crop(marea, ResidentCatalog.sheet(activity, marea)));
    DossierDialog resident = new DossierDialog(activity, new CloudStateStore(activity), marea);
    resident.show();
    assertNotNull(MainActivityTest.find(resident.getWindow().getDecorView(), marea.getString("signature")));
    // Writes a local bond with the trasto companion so that useLocalFallback builds the store's
    // state from these preferences.
    activity.getSharedPreferences("ralvonex_native", Context.MODE_PRIVATE).edit().putBoolean("bond_created", true).putString("companion_id", "trasto").apply();
    CloudStateStore own = new CloudStateStore(activity);
    own.useLocalFallback(activity);
    for (String form : new String[] {"base", "presence", "fuga", "legend", "mega", "ultra", "fusion"}) {
      // The same store is reused with only form changed in place. Each dossier built from it must
      // still show the companion's name.
      own.state.put("form", form);
      DossierDialog dossier = new DossierDialog(activity, own);
      dossier.show();
      assertNotNull(form, MainActivityTest.find(dossier.getWindow().getDecorView(), own.companionName()));
      dossier.dismiss();
    }
    assertEquals(12, ExpansionCatalog.starters().length);
    for (String id : ExpansionCatalog.starters()) {
      JSONObject catalogue = BattleCatalogue.load(activity, id);
      assertEquals(6, catalogue.getJSONArray("moves").length());
      JSONArray combos = catalogue.getJSONArray("combos");
      for (int i = 0; i < combos.length(); i++) {
        JSONArray sequence = combos.getJSONObject(i).getJSONArray("sequence");
        SharedComboInput input = new SharedComboInput();
        int matched = -1;
        // Tokens are fed 300 ms apart starting at 1000, e.g. 1000, 1300, 1600 for a three-step
        // sequence. The value after the last token must be the combo's own index i, so no other
        // combo is matched in its place.
        for (int j = 0; j < sequence.length(); j++) matched = input.token(sequence.getString(j), 1000 + j * 300, combos);
        assertEquals(id, i, matched);
      }
    }
    // Reads the asset bytes as UTF-8 and expects 18 entries in the top-level array.
    assertEquals(18, new JSONArray(new String(activity.getAssets().open("avatar-walk-rects.json").readAllBytes(), "UTF-8")).length());
  }
}
