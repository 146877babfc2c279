/*
 * Builds the world screen: three launcher buttons at the top, a four-tab navigation row, and a
 * scrolling body that is rebuilt for whichever tab is selected. selectPanel clears the body and
 * refills it through now, explore, community or history, each of which reads the companion and
 * world state from CloudStateStore. Anything that belongs to the host activity, such as
 * encounters, sync, login, chat or the trainer list, is passed out through the Actions callbacks.
 * The fields region, paused and selected survive rebuilds, so returning to the explore tab
 * restores the last region and pause state. card() attaches itself to the body as soon as it is
 * called, so the order of card() calls sets the on-screen order.
 */
package com.ralvonex.companero;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class WorldScreen extends LinearLayout {
    /**
     * The palette is shared by every builder below; BG also serves as the text colour on the mint
     * gradient buttons and the selected tab.
     */
    private static final int BG = 0xFF071923;
    private static final int PANEL = 0xFF142E3D;
    private static final int TEXT = 0xFFEFF7FF;
    private static final int MUTED = 0xFFA4BBCB;
    private static final int MINT = 0xFF78F3D1;

    /**
     * Callbacks into the host. map receives the live WorldView, or null when it is discarded.
     * panel reports the selected tab index, and trainers receives an empty card for the host to
     * fill.
     */
    interface Actions {
        void paused(boolean paused);
        void region(String region);
        void encounter(String id);
        void panel(int panel);
        void map(WorldView map);
        void trainers(LinearLayout body);
        void battles();
        void sync();
        void account();
        void talk();
        void community();
    }

    private final Activity activity;
    private final CloudStateStore cloud;
    private final Actions actions;
    private final ScrollView scroll;
    private final LinearLayout body;
    /**
     * One button per tab label; selectPanel clamps indexes to 0..3 so they stay inside this array.
     */
    private final Button[] tabs = new Button[4];
    /**
     * The region currently shown on the explore map. It is kept up to date by the map's listener
     * and by the region dialog, so a rebuilt map reopens on it.
     */
    private String region;
    private int selected;
    /**
     * Mirrors the map's pause state so a newly built map in explore() starts paused or running as
     * the previous one was.
     */
    private boolean paused;

    WorldScreen(Activity activity, CloudStateStore cloud, int initialPanel, String initialRegion, boolean initialPaused, Actions actions) {
        super(activity);
        this.activity = activity;
        this.cloud = cloud;
        this.actions = actions;
        // A null initialRegion falls back to the player's own region from the cloud state, and
        // either value is passed through WorldView.valid before it is stored.
        this.region = WorldView.valid(initialRegion == null ? ResidentCatalog.playerRegion(cloud) : initialRegion);
        this.paused = initialPaused;
        setOrientation(VERTICAL);
        setPadding(dp(14), dp(8), dp(14), 0);

        LinearLayout navigation = new LinearLayout(activity);
        navigation.setPadding(dp(4), dp(4), dp(4), dp(4));
        navigation.setBackground(surface(BG, 16));
        navigation.setContentDescription("Secciones del mundo");
        String[] labels = {"Ahora", "Explorar", "Comunidad", "Historial"};
        // The three launchers are added straight to this layout before the navigation row, so they
        // stay above the tabs and do not scroll with the body.
        View journey = NoemonUi.button(activity, "✧ Explorar rutas", () -> activity.startActivity(new Intent(activity, ExpeditionActivity.class)));
        addView(journey, new LayoutParams(-1, dp(56)));
        View society = NoemonUi.button(activity, "ARCMONIA · Sociedad viva", () -> activity.startActivity(new Intent(activity, SocietyActivity.class)));
        addView(society, new LayoutParams(-1, dp(54)));
        View chapters = NoemonUi.button(activity, "✦ Capítulos · 24 nuevas especies", () -> activity.startActivity(new Intent(activity, ChaptersActivity.class)));
        addView(chapters, new LayoutParams(-1, dp(58)));
        for (int index = 0; index < labels.length; index++) {
            // The loop index is copied into an effectively final local so each tab's lambda
            // captures its own panel number.
            int destination = index;
            Button tab = button(labels[index], false, () -> selectPanel(destination));
            tab.setTextSize(12);
            tab.setPadding(dp(2), 0, dp(2), 0);
            tabs[index] = tab;
            // Width 0 with weight 1 gives the four tabs equal shares of the row.
            navigation.addView(tab, new LayoutParams(0, dp(46), 1));
        }
        LayoutParams navParams = new LayoutParams(-1, -2);
        navParams.bottomMargin = dp(10);
        addView(navigation, navParams);

        scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.setClipToPadding(false);
        scroll.setPadding(0, 0, 0, dp(12));
        body = column();
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        // Height 0 with weight 1 lets the scroll view take all the vertical space left below the
        // launchers and tabs.
        addView(scroll, new LayoutParams(-1, 0, 1));
        // Called last because it needs tabs, scroll and body to exist already.
        selectPanel(initialPanel);
    }

    /**
     * Clamps out-of-range input, so 7 selects tab 3 and -1 selects tab 0, then restyles every tab
     * and rebuilds the body from scratch.
     */
    void selectPanel(int panel) {
        selected = Math.max(0, Math.min(3, panel));
        for (int index = 0; index < tabs.length; index++) {
            tabs[index].setSelected(index == selected);
            tabs[index].setTextColor(index == selected ? BG : MUTED);
            tabs[index].setBackground(index == selected ? gradient() : surface(BG, 12));
            // Screen readers hear the tab label with ", seleccionada" appended only on the active
            // tab.
            tabs[index].setContentDescription(tabs[index].getText() + (index == selected ? ", seleccionada" : ""));
        }
        body.removeAllViews();
        // Tells the host that the previous map is gone before any panel is built; explore() then
        // reports its new map, and the other panels leave it at null.
        actions.map(null);
        actions.panel(selected);
        if (selected == 0) now();
        else if (selected == 1) explore();
        else if (selected == 2) community();
        else history();
        // Posted so the reset to the top runs after the new content is laid out, not against the
        // old scroll extent.
        scroll.post(() -> scroll.scrollTo(0, 0));
    }

    private void explore() {
        Button avatar = button("MI AVATAR · Personaliza tu Elegido", false, () -> activity.startActivity(new Intent(activity, AvatarActivity.class)));
        LayoutParams avatarParams = new LayoutParams(-1, dp(60));
        avatarParams.bottomMargin = dp(12);
        body.addView(avatar, avatarParams);
        Button immersive = button("ESCENARIOS VIVOS · Tu rincón del mundo", true, () -> activity.startActivity(new Intent(activity, SceneActivity.class)));
        LayoutParams immersiveParams = new LayoutParams(-1, dp(60));
        immersiveParams.bottomMargin = dp(12);
        body.addView(immersive, immersiveParams);
        Button village = button("ALDEA · Entra junto a tu Noemon", false, () -> activity.startActivity(new Intent(activity, VillageActivity.class)));
        LayoutParams villageParams = new LayoutParams(-1, dp(60));
        villageParams.bottomMargin = dp(12);
        body.addView(village, villageParams);
        // Tapping a resident on the map forwards its id to the host's encounter callback.
        WorldView map = new WorldView(activity, cloud, actions::encounter);
        map.showRegion(region);
        map.setPaused(paused);
        // Both listeners update the local field before notifying the host, so a later rebuild and
        // the host agree on the same value.
        map.pauseChanged = value -> {
            paused = value;
            actions.paused(value);
        };
        map.regionListener = value -> {
            region = value;
            actions.region(value);
        };
        // The map asks for a region through chooseRegion, which shows the fixed list of six
        // regions.
        map.regionPicker = () -> chooseRegion(map);
        actions.map(map);
        // The map's row height comes from the map itself rather than a fixed dp value.
        LayoutParams mapParams = new LayoutParams(-1, map.requiredHeight());
        mapParams.bottomMargin = dp(16);
        body.addView(map, mapParams);
        // This requires the hosting activity to be MainActivity, because the cast fails otherwise.
        // The new LifePanel is also stored on the activity, replacing any panel built by an
        // earlier explore().
        LifePanel life = new LifePanel((MainActivity) activity, map);
        ((MainActivity) activity).lifePanel = life;
        LayoutParams lifeParams = new LayoutParams(-1, -2);
        lifeParams.bottomMargin = dp(16);
        body.addView(life, lifeParams);
        // The coordinates card goes after the life panel because card() appends to the body when
        // it is called.
        coordinates();
        LinearLayout wildPanel = card();
        wildPanel.addView(label("RASTROS SIN VÍNCULO", 11, MINT, false));
        wildPanel.addView(label("Noemones salvajes", 20, TEXT, true));
        LinearLayout carousel = new LinearLayout(activity);
        for (JSONObject resident : ResidentCatalog.all(activity)) {
            // Only residents whose "wild" flag is true get a portrait; a missing flag counts as
            // false.
            if (!resident.optBoolean("wild")) continue;
            LinearLayout portraitButton = column();
            portraitButton.setGravity(Gravity.CENTER);
            ResidentPortraitView portrait = new ResidentPortraitView(activity, resident);
            portraitButton.addView(portrait, new LayoutParams(dp(52), dp(52)));
            TextView name = label(resident.optString("name"), 12, TEXT, true);
            name.setGravity(Gravity.CENTER);
            portraitButton.addView(name);
            portraitButton.setContentDescription("Encontrar " + resident.optString("name"));
            portraitButton.setOnClickListener(view -> actions.encounter(resident.optString("id")));
            portraitButton.setFocusable(true);
            // Each portrait takes an equal share of the row's width, so more wild residents means
            // narrower tiles.
            carousel.addView(portraitButton, new LayoutParams(0, -2, 1));
        }
        wildPanel.addView(carousel);
    }

    /**
     * Region ids and dialog labels share indexes, so the tapped index picks the id at the same
     * position.
     */
    private void chooseRegion(WorldView map) {
        String[] ids = {"bahia", "puerto", "selva", "cordillera", "mar", "fondo"};
        String[] labels = new String[ids.length];
        for (int i = 0; i < ids.length; i++) labels[i] = ResidentCatalog.regionName(ids[i]);
        new AlertDialog.Builder(activity)
                .setTitle("Explorar región")
                .setItems(labels, (dialog, index) -> {
                    // Picking from the dialog does not go through map.regionListener, so the
                    // field, the host and the map are each updated explicitly here.
                    region = ids[index];
                    actions.region(region);
                    map.showRegion(region);
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void coordinates() {
        LinearLayout bridge = card();
        LinearLayout head = new LinearLayout(activity);
        LinearLayout titles = column();
        titles.addView(label("PUENTE DE COORDENADAS", 11, MINT, false));
        titles.addView(label("Dónde están ahora", 20, TEXT, true));
        head.addView(titles, new LayoutParams(0, -2, 1));
        TextView privacyBadge = label("Privado", 12, MINT, false);
        privacyBadge.setPadding(dp(10), dp(7), dp(10), dp(7));
        privacyBadge.setBackground(surface(0xFF1B3A44, 20));
        head.addView(privacyBadge);
        bridge.addView(head);
        LinearLayout pair = new LinearLayout(activity);
        pair.setBaselineAligned(false);
        pair.setPadding(0, dp(10), 0, 0);
        // With no cloud state, or no "locationBridge" object, the real location is shown as not
        // shared.
        JSONObject saved = cloud.state == null ? null : cloud.state.optJSONObject("locationBridge");
        // optDouble yields NaN for a value that is missing or not numeric, so the isFinite checks
        // reject those as well as infinities.
        boolean real = saved != null && saved.has("latitude") && saved.has("longitude")
                && Double.isFinite(saved.optDouble("latitude")) && Double.isFinite(saved.optDouble("longitude"));
        // For example, latitude -12.05 and longitude -77.04 are shown as "12,05° S · 77,04° O",
        // with a decimal comma from the Spanish locale.
        String realValue = real ? formatCoordinate(saved.optDouble("latitude"), "N", "S") + " · " + formatCoordinate(saved.optDouble("longitude"), "E", "O") : "No compartida";
        pair.addView(location("◎  MUNDO REAL · ELEGIDO", realValue, cloud.personName() + (real ? " · ubicación aproximada guardada" : " · tú decides si la compartes.")), new LayoutParams(0, -2, 1));
        View bridgeGap = new View(activity);
        pair.addView(bridgeGap, new LayoutParams(dp(10), 1));
        // The digital card always uses the player's stored region, not the region field being
        // explored, which is why the note below says exploring does not move the Noemon.
        String digitalRegion = ResidentCatalog.playerRegion(cloud);
        pair.addView(location("✧  MUNDO DIGITAL · NOEMON", ResidentCatalog.regionName(digitalRegion), cloud.companionName() + " · coordenada " + coordinate(digitalRegion)), new LayoutParams(0, -2, 1));
        bridge.addView(pair);
        bridge.addView(label("Tu ubicación real es privada. Explorar otra región del mapa no cambia dónde está tu Noemon.", 12, MUTED, false));
    }

    private LinearLayout location(String kind, String coordinate, String context) {
        LinearLayout value = column();
        value.setPadding(dp(10), dp(12), dp(10), dp(12));
        value.setBackground(surface(0xFF0B2130, 12));
        value.addView(label(kind, 10, MINT, false));
        value.addView(label(coordinate, 15, TEXT, true));
        value.addView(label(context, 12, MUTED, false));
        return value;
    }

    /**
     * Builds a short label from a two-letter prefix and a two-digit number that moves with the
     * world tick. For example, "selva" has seed 37, so at tick 70 the result is 107 mod 100 = 7,
     * giving "SE-07". "bahia" and any unlisted id fall to the default "BA" with seed 11. floorMod
     * keeps the value in 0..99 even for a negative tick: -40 + 11 = -29 becomes 71.
     */
    private String coordinate(String region) {
        String prefix;
        int seed;
        switch (region) {
            case "puerto": prefix = "PR"; seed = 23; break;
            case "selva": prefix = "SE"; seed = 37; break;
            case "cordillera": prefix = "CI"; seed = 49; break;
            case "mar": prefix = "MP"; seed = 64; break;
            case "fondo": prefix = "FB"; seed = 88; break;
            default: prefix = "BA"; seed = 11; break;
        }
        int tick = cloud.world() == null ? 0 : cloud.world().optInt("tick");
        int value = Math.floorMod(seed + tick, 100);
        return prefix + "-" + String.format(Locale.ROOT, "%02d", value);
    }

    /**
     * Zero counts as the positive hemisphere, so 0.0 prints as "0,00° N" or "0,00° E".
     */
    private String formatCoordinate(double value, String positive, String negative) {
        return String.format(new Locale("es"), "%.2f° %s", Math.abs(value), value >= 0 ? positive : negative);
    }

    private void now() {
        JSONObject world = cloud.world();
        // A missing world or companion shows the connection headline and the fallback texts from
        // mind().
        JSONObject companion = world == null ? null : world.optJSONObject("companion");
        LinearLayout live = card();
        live.addView(label("AHORA · " + ResidentCatalog.regionName(ResidentCatalog.playerRegion(cloud)), 12, MINT, false));
        live.addView(label(companion == null ? "Tu mundo, conectado" : companion.optString("activity", "Explorando el mundo"), 23, TEXT, true));
        live.addView(label("Piensa", 12, MINT, false));
        live.addView(label(mind(cloud, "thought", "Todavía no hay un pensamiento guardado."), 17, TEXT, false));
        live.addView(label("Quiere", 12, MINT, false));
        live.addView(label(mind(cloud, "desire", "Descubrir una señal nueva."), 16, TEXT, false));
        live.addView(label("Siente · " + mind(cloud, "mood", "Curiosidad"), 14, MUTED, false));
        live.addView(button("Hablar sobre lo que piensa", true, actions::talk), new LayoutParams(-1, dp(48)));
        // The adventure and event cards appear only when the world has those objects; each card
        // appends itself after the companion card.
        if (world != null) {
            JSONObject adventure = world.optJSONObject("currentAdventure");
            if (adventure != null) {
                LinearLayout journey = card();
                journey.addView(label("AVENTURA ACTUAL", 11, MINT, false));
                journey.addView(label(adventure.optString("title", "Un camino por descubrir"), 21, TEXT, true));
                // Chapter is stored zero-based, so 0 displays as "Capítulo 1". Any status other
                // than "complete", including a missing one, reads "En camino".
                journey.addView(label("Capítulo " + (adventure.optInt("chapter") + 1) + " · " + ("complete".equals(adventure.optString("status")) ? "Completada" : "En camino"), 14, MUTED, false));
            }
            JSONObject event = world.optJSONObject("currentEvent");
            if (event != null) {
                LinearLayout weather = card();
                weather.addView(label("EVENTO DEL MUNDO", 11, MINT, false));
                weather.addView(label(event.optString("title", "La Entremarea cambia"), 21, TEXT, true));
                weather.addView(label(event.optString("text"), 15, MUTED, false));
            }
        }
        // Switches to the explore tab, which clears and rebuilds the whole body.
        body.addView(button("Explorar la Entremarea", true, () -> selectPanel(1)), new LayoutParams(-1, dp(48)));
    }

    private void community() {
        LinearLayout account = card();
        account.addView(label("RED DE ELEGIDOS", 11, MINT, false));
        account.addView(label("Tu mundo, conectado", 23, TEXT, true));
        account.addView(label(cloud.accountName(), 17, TEXT, true));
        account.addView(label(cloud.isConnected() ? "El mismo vínculo y el mismo historial que en la web." : "Conecta tu cuenta para recuperar tu Noemon.", 14, MUTED, false));
        // The label and the callback are chosen by the same connection check: sync when connected,
        // the account flow otherwise.
        account.addView(button(cloud.isConnected() ? "Sincronizar ahora" : "Ingresar con mi cuenta", true, cloud.isConnected() ? actions::sync : actions::account), new LayoutParams(-1, dp(48)));
        account.addView(button("Elegidos · Desafíos e invitaciones", false, actions::community), new LayoutParams(-1, dp(48)));
        LinearLayout friendsCard = card();
        friendsCard.addView(label("Elegidos conectados", 21, TEXT, true));
        // The card is already attached to the body; the host fills it with the trainer list.
        actions.trainers(friendsCard);
    }

    private void history() {
        LinearLayout chronicle = card();
        chronicle.addView(label("HISTORIAL", 11, MINT, false));
        chronicle.addView(label("Vida del mundo", 23, TEXT, true));
        JSONObject world = cloud.world();
        JSONArray feed = world == null ? null : world.optJSONArray("feed");
        int shown = 0;
        if (feed != null) {
            // At most the first 20 feed positions are read. Null entries inside that range are
            // skipped and not counted, so fewer than 20 items may appear even when the feed is
            // longer.
            for (int index = 0; index < Math.min(20, feed.length()); index++) {
                JSONObject item = feed.optJSONObject(index);
                if (item == null) continue;
                shown++;
                TextView itemTitle = label(item.optString("title", "Señal"), 17, TEXT, true);
                itemTitle.setPadding(0, dp(12), 0, dp(4));
                chronicle.addView(itemTitle);
                chronicle.addView(label(item.optString("text"), 14, MUTED, false));
            }
        }
        // The placeholder is decided by items actually shown, so a feed of only non-object entries
        // still shows it.
        if (shown == 0) chronicle.addView(label("Todavía no hay novedades guardadas.", 15, MUTED, false));
        // Added after the chronicle card and before the updates card, matching the call order.
        body.addView(button("Ver batallas anteriores", true, actions::battles), new LayoutParams(-1, dp(48)));
        LinearLayout updatesCard = card();
        updatesCard.addView(label("Versión instalada · " + AppUpdates.version(activity), 15, TEXT, true));
        updatesCard.addView(button("Aplicación y actualizaciones", false, () -> AppUpdates.show(activity)), new LayoutParams(-1, dp(48)));
    }

    /**
     * Prefers companion.mind as an object and reads the requested field from it, falling back when
     * the key is absent. If mind is a plain string, it answers only the "thought" field: mind
     * "Hola" gives "Hola" for "thought" but the fallback for "mood".
     */
    static String mind(CloudStateStore cloud, String field, String fallback) {
        JSONObject world = cloud.world();
        JSONObject companion = world == null ? null : world.optJSONObject("companion");
        if (companion == null) return fallback;
        JSONObject value = companion.optJSONObject("mind");
        if (value != null) return value.optString(field, fallback);
        Object legacy = companion.opt("mind");
        return "thought".equals(field) && legacy instanceof String ? (String) legacy : fallback;
    }

    /**
     * Attaches itself to the body with a bottom margin before returning, so callers only fill it.
     */
    private LinearLayout card() {
        LinearLayout value = column();
        value.setPadding(dp(14), dp(12), dp(14), dp(14));
        value.setBackground(surface(PANEL, 16));
        LayoutParams params = new LayoutParams(-1, -2);
        params.bottomMargin = dp(14);
        body.addView(value, params);
        return value;
    }

    private LinearLayout column() {
        LinearLayout value = new LinearLayout(activity);
        value.setOrientation(VERTICAL);
        return value;
    }

    private TextView label(String text, int sp, int color, boolean bold) {
        TextView value = new TextView(activity);
        value.setText(text);
        value.setTextSize(sp);
        value.setTextColor(color);
        value.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        value.setPadding(0, dp(3), 0, dp(4));
        return value;
    }

    /**
     * Primary buttons get the mint gradient with dark text, the others a dark surface with light
     * text. Both minimum widths are zeroed so the weighted tabs can shrink below the default
     * button width.
     */
    private Button button(String text, boolean primary, Runnable action) {
        Button value = new Button(activity);
        value.setText(text);
        value.setTextSize(14);
        value.setAllCaps(false);
        value.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        value.setMinWidth(0);
        value.setMinimumWidth(0);
        value.setTextColor(primary ? BG : TEXT);
        value.setPadding(dp(8), dp(4), dp(8), dp(4));
        value.setBackground(primary ? gradient() : surface(0xFF0A2433, 12));
        value.setOnClickListener(view -> action.run());
        return value;
    }

    /**
     * A new drawable is built on each call, so every tab and button gets its own background
     * instance.
     */
    private GradientDrawable gradient() {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {MINT, 0xFF59CAFA});
        drawable.setCornerRadius(dp(12));
        return drawable;
    }

    private GradientDrawable surface(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        drawable.setStroke(dp(1), 0xFF294757);
        return drawable;
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel; at density 2.75, 14 dp becomes 38.5
     * and rounds to 39 px.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
