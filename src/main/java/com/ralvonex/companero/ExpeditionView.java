/*
 * Renders an overworld scene from a JSON snapshot and moves a player avatar across it with a
 * joystick vector or a tapped route. accept() installs the snapshot and a server clock offset.
 * Each onDraw() frame advances the position through advance(), eases the camera, records a trail
 * that places followers, and depth-sorts scenery, wilds, player and followers by y. It then
 * overlays labels, a light tint, the minimap and encounter shading, and reports the nearest thing
 * and the region name to the Listener. While active and shown, the view reschedules itself every
 * 32 ms; after release() recycles the world bitmap, frames draw only the background colour.
 */
package com.ralvonex.companero;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class ExpeditionView extends View {
    interface Listener {
        void nearby(JSONObject nearest, String region);
        void meet();
    }

    JSONObject data;
    float x = 420;
    float y = 331;
    /**
     * NaN means there is no tap target; aimY is only read while aimX is a number.
     */
    float aimX = Float.NaN;
    float aimY;
    float vx;
    float vy;
    /**
     * Eased movement direction, each axis roughly in -1..1; also used by onDraw to lead the camera
     * ahead of the avatar.
     */
    private float smoothX;
    private float smoothY;
    boolean blocked;
    boolean active;
    /**
     * Server time minus local clock, so wild motion and nearby() checks follow the server's clock.
     */
    long offset;
    /**
     * Wall time of the previous frame; 0 makes the next frame's dt zero.
     */
    long last;
    boolean left;
    boolean back;
    private boolean side;
    private float stride;
    /**
     * Top-left corner of the camera in world units, eased toward a target each frame.
     */
    private float cx;
    private float cy;
    private float scale = 1;
    /**
     * Up to 90 recent positions, newest last, each more than 3 units from the one before;
     * follower() walks it backwards.
     */
    private final List<PointF> trail = new ArrayList<>();
    /**
     * Remaining waypoints of a tapped route; the current waypoint is held in aimX/aimY, not here.
     */
    private final List<PointF> walkRoute = new ArrayList<>();
    /**
     * Route toward the marked town; it is only drawn, never followed.
     */
    private final List<PointF> guide = new ArrayList<>();
    private final Bitmap world;
    private final AvatarArt avatar;
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Cached minimap image, rebuilt lazily in onDraw.
     */
    private Bitmap overview;
    JSONObject destination;
    /**
     * When false, the next frame snaps the camera instead of easing it.
     */
    private boolean cameraReady;
    private LinearGradient light;
    private int lightW;
    private int lightH;
    private final Map<String, Bitmap> fallback = new HashMap<>();
    Listener listener;

    ExpeditionView(Context c) {
        super(c);
        world = VillageView.load(c, R.drawable.overworld_tiles_v72, 1);
        avatar = new AvatarArt(c);
        setFocusableInTouchMode(true);
        setContentDescription("Camina por los senderos con la palanca o toca un camino. Acércate a los salvajes para conocerlos.");
    }

    void accept(JSONObject value, boolean keepPosition) {
        // The minimap is dropped only when the collection count changes (or no data was held),
        // because unlock thresholds compare against that count.
        if (overview != null && (data == null || data.optJSONObject("state").optJSONArray("collection").length() != value.optJSONObject("state").optJSONArray("collection").length())) {
            overview.recycle();
            overview = null;
        }
        data = value;
        offset = value.optLong("serverTime") - System.currentTimeMillis();
        if (!keepPosition) {
            JSONObject snapshot = value.optJSONObject("state");
            x = (float) snapshot.optDouble("x");
            y = (float) snapshot.optDouble("y");
            aimX = Float.NaN;
            // A jump of more than 130 units from the newest trail point counts as a teleport: the
            // trail is dropped so followers do not stretch across it, and the camera snaps.
            if (!trail.isEmpty() && Math.hypot(trail.get(trail.size() - 1).x - x, trail.get(trail.size() - 1).y - y) > 130) {
                trail.clear();
                cameraReady = false;
            }
        }
        invalidate();
    }

    void vector(float newVx, float newVy) {
        vx = newVx;
        vy = newVy;
        // Only a stick deflection above .1 cancels a tapped route, so a resting stick leaves it
        // alone.
        if (Math.hypot(newVx, newVy) > .1) {
            aimX = Float.NaN;
            walkRoute.clear();
        }
    }

    void stop() {
        vx = vy = smoothX = smoothY = 0;
        aimX = Float.NaN;
        walkRoute.clear();
        // Zeroing last makes the next frame's dt zero, so no stale time gap is walked.
        last = 0;
    }

    void release() {
        active = false;
        if (overview != null) overview.recycle();
        avatar.release();
        world.recycle();
        for (Bitmap b : fallback.values()) {
            b.recycle();
        }
        fallback.clear();
    }

    JSONObject state() {
        return data == null ? null : data.optJSONObject("state");
    }

    /**
     * A region is unlocked once the collection holds at least its "captures" count; with captures
     * 3 and two entries it stays locked.
     */
    boolean unlocked(int region) {
        return state().optJSONArray("collection").length() >= data.optJSONObject("map").optJSONArray("regions").optJSONObject(region).optInt("captures");
    }

    boolean captured(String id) {
        JSONArray list = state().optJSONArray("collection");
        for (int i = 0; i < list.length(); i++) {
            if (id.equals(list.optJSONObject(i).optString("id"))) return true;
        }
        return false;
    }

    JSONObject wild(String id) {
        JSONArray all = data.optJSONObject("map").optJSONArray("wilds");
        for (int i = 0; i < all.length(); i++) {
            if (id.equals(all.optJSONObject(i).optString("id"))) return all.optJSONObject(i);
        }
        return null;
    }

    boolean walkable(float nx, float ny) {
        return AdventureMap.walkable(data, nx, ny);
    }

    void advance(float dt) {
        // Movement freezes while blocked, during an encounter, or while "inside" holds a value.
        if (data == null || blocked || state().optJSONObject("encounter") != null || !state().isNull("inside")) return;
        float mx = vx;
        float my = vy;
        // The tap target is only followed while the stick is near rest, so the joystick always
        // wins.
        if (!Float.isNaN(aimX) && Math.hypot(mx, my) < .1) {
            float dx = aimX - x;
            float dy = aimY - y;
            float d = (float) Math.hypot(dx, dy);
            // Within 4 units the waypoint counts as reached, and the next one is popped or the
            // target is cleared.
            if (d < 4) {
                if (walkRoute.isEmpty()) aimX = Float.NaN;
                else {
                    PointF next = walkRoute.remove(0);
                    aimX = next.x;
                    aimY = next.y;
                }
            } else {
                mx = dx / d;
                my = dy / d;
            }
        }
        // Vectors longer than 1 are normalised, but shorter ones keep their length: a stick at
        // (0.3, 0.4) has length 0.5 and walks at half speed.
        float length = (float) Math.max(1, Math.hypot(mx, my));
        // Step is speed (default 34) times dt capped at 0.05 s, so at most 1.7 units per call with
        // the default speed.
        float step = (float) data.optJSONObject("map").optDouble("speed", 34) * Math.min(.05f, dt);
        float ox = x;
        float oy = y;
        mx /= length;
        my /= length;
        // Frame-rate independent smoothing: at dt 0.016 s, ease is about 0.25 of the gap per
        // frame.
        float ease = 1 - (float) Math.exp(-18 * dt);
        smoothX += (mx - smoothX) * ease;
        smoothY += (my - smoothY) * ease;
        // Each axis is tested separately, so the avatar slides along a wall instead of stopping
        // dead.
        if (walkable(x + smoothX * step, y)) x += smoothX * step;
        if (walkable(x, y + smoothY * step)) y += smoothY * step;
        // Stride grows by 1 per 9 units walked and drives the walk-cycle phase and follower
        // bobbing.
        stride += Math.hypot(x - ox, y - oy) / 9;
        if (Math.hypot(mx, my) > .1) {
            left = mx < 0;
            back = my < -.3;
            // Side view is used when horizontal input exceeds vertical input by more than 1.35
            // times.
            side = Math.abs(mx) > Math.abs(my) * 1.35f;
            // If the avatar pushes toward a target but cannot move, the target is dropped so it
            // does not press into the obstacle forever.
            if (Math.hypot(x - ox, y - oy) < .001 && !Float.isNaN(aimX)) aimX = Float.NaN;
        }
    }

    private float screenX(float n) {
        return (n - cx) * scale;
    }

    private float screenY(float n) {
        return (n - cy) * scale;
    }

    @Override
    protected void onDraw(Canvas c) {
        c.drawColor(0xff21483e);
        if (data == null || world.isRecycled()) return;
        long time = System.currentTimeMillis();
        long now = time + offset;
        // dt is capped at 0.05 s so a stalled frame does not teleport the avatar.
        float dt = last == 0 ? 0 : Math.min(.05f, (time - last) / 1000f);
        last = time;
        float ox = x;
        float oy = y;
        if (active) advance(dt);
        boolean moving = Math.hypot(x - ox, y - oy) > .01;
        float w = getWidth();
        float h = getHeight();
        JSONObject map = data.optJSONObject("map");
        // Scale is the larger of the zoom that fills the view with the map and the one fitting
        // 440x330 units; a 1100x660 view on a 3200x2400 map gives max(0.34, 2) = 2, showing
        // 550x330 units.
        scale = Math.max(Math.max(w / map.optInt("width"), h / map.optInt("height")), Math.min(w / 440f, h / 330f));
        // The camera target centres the player horizontally and at 57% of the height, leads by the
        // smoothed direction, and is clamped to the map edges.
        float tx = Math.max(0, Math.min(map.optInt("width") - w / scale, x - w / scale * .5f + smoothX * 22));
        float ty = Math.max(0, Math.min(map.optInt("height") - h / scale, y - h / scale * .57f + smoothY * 16));
        float ease = cameraReady ? 1 - (float) Math.exp(-7 * dt) : 1;
        cx += (tx - cx) * ease;
        cy += (ty - cy) * ease;
        cameraReady = true;
        if (trail.isEmpty() || Math.hypot(trail.get(trail.size() - 1).x - x, trail.get(trail.size() - 1).y - y) > 3) {
            trail.add(new PointF(x, y));
            if (trail.size() > 90) trail.remove(0);
        }

        List<AdventureMap.Decoration> scenery = new ArrayList<>();
        // paint() fills scenery with decorations so they can be depth-sorted with the characters
        // below.
        AdventureMap.paint(c, world, p, data, cx, cy, scale, w, h, time, scenery);
        drawRoute(c, guide);
        drawRoute(c, walkRoute);

        JSONArray buildings = map.optJSONArray("buildings");
        for (int i = 0; i < buildings.length(); i++) {
            JSONObject b = buildings.optJSONObject(i);
            // Building names only show within 110 units of the door.
            if (Math.hypot(x - b.optDouble("doorX"), y - b.optDouble("doorY")) < 110)
                tag(c, b.optString("name"), screenX((float) b.optDouble("doorX")), screenY((float) b.optDouble("doorY")) + 14, true);
        }
        JSONArray signs = map.optJSONArray("signs");
        for (int i = 0; i < signs.length(); i++) {
            JSONObject sign = signs.optJSONObject(i);
            tag(c, "i", screenX((float) sign.optDouble("x")), screenY((float) sign.optDouble("y")), false);
        }
        JSONArray gates = data.optJSONObject("map").optJSONArray("gates");
        for (int i = 0; i < gates.length(); i++) {
            JSONObject g = gates.optJSONObject(i);
            int region = g.optInt("region");
            if (!unlocked(region)) {
                tag(c, "Faltan " + data.optJSONObject("map").optJSONArray("regions").optJSONObject(region).optInt("captures") + " vínculos", screenX((float) g.optDouble("x")), screenY((float) g.optDouble("y")), false);
            }
        }
        JSONArray wilds = data.optJSONObject("map").optJSONArray("wilds");
        double best = 43;
        List<Actor> actors = new ArrayList<>();
        for (AdventureMap.Decoration decor : scenery) actors.add(new Actor(decor.y(), decor.draw()));
        for (int k = 0; k < wilds.length(); k++) {
            JSONObject wild = wilds.optJSONObject(k);
            if (!unlocked(wild.optInt("region"))) {
                continue;
            }
            // t swings between 0 and 1 on server time (period about 28.9 s), with a phase per
            // index so wilds drift out of step between (x, y) and (x+dx, y+dy).
            float t = (float) ((Math.sin(now / 4600.0 + k * 1.7) + 1) / 2);
            float wx = (float) (wild.optDouble("x") + wild.optDouble("dx") * t);
            float wy = (float) (wild.optDouble("y") + wild.optDouble("dy") * t);
            double distance = Math.hypot(x - wx, y - wy);
            if (distance < best) best = distance;
            // The lambda captures this frame's position and distance, so the label and ring match
            // the computed spot.
            actors.add(new Actor(wy, () -> {
                String id = wild.optString("id");
                float sx = screenX(wx), sy = screenY(wy);
                sprite(c, id, sx, sy + (float) Math.sin(time / 300.0) * 2, scale * 31, false);
                if (distance < 80) tag(c, wild.optString("name"), screenX(wx), screenY(wy) + 16, false);
                if (distance < 43) {
                    p.setColor(0xffaaffd8);
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(2);
                    c.drawOval(screenX(wx) - scale * 17, screenY(wy) - scale * 6, screenX(wx) + scale * 17, screenY(wy) + scale * 6, p);
                    p.setStyle(Paint.Style.FILL);
                }
            }));
        }
        actors.add(new Actor(y, () -> {
            p.setColor(0x55042b37);
            c.drawOval(screenX(x) - scale * 9, screenY(y) - scale * 3.5f, screenX(x) + scale * 9, screenY(y) + scale * 3.5f, p);
            p.setColor(0xffffffff);
            avatar.drawWorld(c, p, data.optJSONObject("avatar"), screenX(x), screenY(y), scale * 39, moving, back, left, side, time, stride, false);
        }));
        JSONArray team = state().optJSONArray("team");
        // Index 0 is the companion, the rest are team members.
        for (int k = 0; k <= team.length(); k++) {
            int index = k;
            PointF pos = follower(k * 21 + 26);
            actors.add(new Actor(pos.y, () -> {
                p.setColor(0x44042b37);
                c.drawOval(screenX(pos.x) - scale * 8, screenY(pos.y) - scale * 3, screenX(pos.x) + scale * 8, screenY(pos.y) + scale * 3, p);
                float bob = moving ? Math.abs((float) Math.sin(stride + index)) * 1.4f : 0;
                if (index == 0) pet(c, screenX(pos.x), screenY(pos.y) - bob, scale * 27);
                else
                    sprite(c, team.optString(index - 1), screenX(pos.x), screenY(pos.y) - bob, 25 * scale, false);
            }));
        }
        // Higher y sorts later and is drawn in front; the sort is stable, so equal y keeps
        // insertion order.
        actors.sort(Comparator.comparingDouble(act -> act.y));
        for (Actor actor : actors) actor.draw.run();
        JSONArray npcs = map.optJSONArray("npcs");
        // NPCs are drawn after the sorted actors, so they always sit on top of them.
        for (int k = 0; k < npcs.length(); k++) {
            JSONObject n = npcs.optJSONObject(k);
            if (!unlocked(n.optInt("region"))) continue;
            avatar.draw(c, p, n, screenX((float) n.optDouble("x")), screenY((float) n.optDouble("y")), scale * 32, false, false, false, time, false);
            if (Math.hypot(x - n.optDouble("x"), y - n.optDouble("y")) < 100)
                tag(c, n.optString("name"), screenX((float) n.optDouble("x")), screenY((float) n.optDouble("y")) + 16, false);
        }

        int region = AdventureMap.region(map, x, y);
        JSONObject nearest = AdventureMap.nearby(data, x, y, now);
        String regionName = map.optJSONArray("regions").optJSONObject(region).optString("name");
        // A town within 150 units overrides the region name; when several are close, the later one
        // in the array wins.
        JSONArray towns = map.optJSONArray("towns");
        if (towns != null) {
            for (int k = 0; k < towns.length(); k++) {
                JSONObject t = towns.optJSONObject(k);
                if (Math.hypot(x - t.optDouble("x"), y - t.optDouble("y")) < 150)
                    regionName = t.optString("name");
            }
        }
        // The listener is called on every frame, not only on changes.
        if (listener != null) listener.nearby(nearest, regionName);

        // The gradient is rebuilt only when the view size changes.
        if (light == null || lightW != getWidth() || lightH != getHeight()) {
            lightW = getWidth();
            lightH = getHeight();
            light = new LinearGradient(0, 0, w, h, new int[]{0x17ffdf8a, 0x00e5ffec, 0x1c072d43}, new float[]{0, .5f, 1}, Shader.TileMode.CLAMP);
        }
        p.setShader(light);
        c.drawRect(0, 0, w, h, p);
        p.setShader(null);
        if (destination != null) {
            double distance = Math.hypot(x - destination.optDouble("x"), y - destination.optDouble("y"));
            // Distance is shown in tiles of 32 units, e.g. 200 units rounds to 6 casillas; within
            // 40 units it switches to the arrival text.
            tag(c, (distance < 40 ? "Llegaste a " : "") + destination.optString("name") + (distance < 40 ? "" : " · " + Math.round(distance / 32) + " casillas"), w * .5f, 65, true);
            // On arrival only the guide path is cleared; the destination label stays.
            if (distance < 40) guide.clear();
        }

        if (overview == null) {
            // The minimap is 192 px wide with proportional height, e.g. 144 px for a 3200x2400
            // map.
            overview = Bitmap.createBitmap(192, Math.round(192f * map.optInt("height") / map.optInt("width")), Bitmap.Config.ARGB_8888);
            Canvas mini = new Canvas(overview);
            AdventureMap.paint(mini, world, p, data, 0, 0, 192f / map.optInt("width"), 192, overview.getHeight(), 0);
        }
        // The minimap is hidden while blocked or during an encounter.
        if (!blocked && state().optJSONObject("encounter") == null) {
            // It is drawn at up to 142 px, or 27% of the view width if smaller, scaling the cached
            // bitmap.
            float mw = Math.min(142, .27f * w);
            float mh = mw * map.optInt("height") / map.optInt("width");
            p.setColor(0xe8062530);
            c.drawRoundRect(w - mw - 14, 92, w - 8, mh + 92 + 20, 8, 8, p);
            p.setColor(0xffffffff);
            c.drawBitmap(overview, null, new RectF(w - mw - 11, 95, w - 11, mh + 95), p);
            c.drawCircle(w - mw - 11 + x / map.optInt("width") * mw, y / map.optInt("height") * mh + 95, 3, p);
        }
        JSONObject encounter = state().optJSONObject("encounter");
        if (encounter != null) {
            c.drawColor(0x55001929);
            if (encounter.optBoolean("defeated"))
                tag(c, "Victoria · " + wild(encounter.optString("id")).optString("name"), w / 2, h * .25f, true);
        }
        if (!state().isNull("inside")) c.drawColor(0x66001929);
        // This self-scheduling loop runs at roughly 31 fps; once inactive or hidden it stops until
        // something invalidates the view again.
        if (active && isShown()) postInvalidateDelayed(32);
    }

    private void pet(Canvas c, float px, float py, float size) {
        JSONObject own = data.optJSONObject("companion");
        // The companion falls back to "bisel" in form "base", frame 0, when fields are missing.
        Bitmap sheet = BattleSprites.atlas(getContext(), own.optString("id", "bisel"), own.optString("form", "base"));
        draw(c, sheet, BattleSprites.source(own.optString("id", "bisel"), own.optString("form", "base"), 0), px, py, size, false);
    }

    private void sprite(Canvas c, String id, float px, float py, float size, boolean flip) {
        JSONObject resident = ResidentCatalog.find(getContext(), id);
        // Unknown residents or missing sheets are skipped silently.
        if (resident == null) return;
        Bitmap sheet = ResidentCatalog.sheet(getContext(), resident);
        if (sheet != null) draw(c, sheet, ResidentCatalog.crop(resident, sheet), px, py, size, flip);
    }

    /**
     * Draws a square of side size anchored bottom-centre at (px, py); a flip mirrors it around
     * that anchor.
     */
    private void draw(Canvas c, Bitmap bitmap, Rect crop, float px, float py, float size, boolean flip) {
        p.setColor(0xffffffff);
        c.save();
        c.translate(px, py);
        if (flip) c.scale(-1, 1);
        c.drawBitmap(bitmap, crop, new RectF(-size / 2, -size, size / 2, 0), p);
        c.restore();
    }

    private void tag(Canvas c, String text, float px, float py, boolean mint) {
        // Text size scales with display density; typeface and alignment are left set on the shared
        // paint.
        p.setTextSize(12 * getResources().getDisplayMetrics().density);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        float width = p.measureText(text) + 16;
        p.setColor(0xea062530);
        c.drawRoundRect(px - width / 2, py - 18, px + width / 2, py + 8, 8, 8, p);
        p.setColor(mint ? 0xff9bffe0 : 0xfffff5d2);
        p.setTextAlign(Paint.Align.CENTER);
        c.drawText(text, px, py + 1, p);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Every event is consumed so the gesture stream keeps coming here, but only ACTION_UP
        // acts.
        if (e.getAction() != MotionEvent.ACTION_UP) return true;
        if (data != null && !blocked && state().optJSONObject("encounter") == null && state().isNull("inside")) {
            // This inverts screenX() and screenY() to turn screen coordinates into world
            // coordinates.
            float tx = e.getX() / scale + cx;
            float ty = e.getY() / scale + cy;
            // Taps on unwalkable points are ignored and leave any current route in place.
            if (walkable(tx, ty)) {
                walkRoute.clear();
                walkRoute.addAll(AdventureMap.route(data, x, y, tx, ty));
                // The first waypoint becomes the live target and the rest wait in walkRoute.
                if (!walkRoute.isEmpty()) {
                    PointF next = walkRoute.remove(0);
                    aimX = next.x;
                    aimY = next.y;
                }
            }
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    void drawOverview(Canvas c, int w, int h) {
        if (data == null) return;
        JSONObject map = data.optJSONObject("map");
        // A uniform scale fits the whole map inside w x h; towns are coloured by whether their
        // region is unlocked.
        float s = Math.min((float) w / map.optInt("width"), (float) h / map.optInt("height"));
        AdventureMap.paint(c, world, p, data, 0, 0, s, w, h, 0);
        JSONArray towns = map.optJSONArray("towns");
        if (towns != null) {
            for (int i = 0; i < towns.length(); i++) {
                JSONObject t = towns.optJSONObject(i);
                float px = (float) t.optDouble("x") * s, py = (float) t.optDouble("y") * s;
                p.setColor(unlocked(t.optInt("region")) ? 0xff76edcd : 0xff55727a);
                c.drawCircle(px, py, 11, p);
                p.setTextAlign(Paint.Align.CENTER);
                p.setTextSize(14);
                p.setColor(0xff062630);
                c.drawText(t.optString("number"), px, py + 5, p);
            }
        }
        p.setColor(0xffffffff);
        c.drawCircle(x * s, y * s, 5, p);
    }

    boolean markTown(JSONObject town) {
        guide.clear();
        // When no route exists, false is returned; the previous destination is kept, without its
        // guide path.
        guide.addAll(AdventureMap.route(data, x, y, (float) town.optDouble("x"), (float) town.optDouble("y")));
        if (guide.isEmpty()) return false;
        destination = town;
        invalidate();
        return true;
    }

    /**
     * Walks the trail from newest to oldest, subtracting segment lengths from gap. With points 5
     * units apart, gap 26 passes five segments and lands 1/5 of the way along the sixth. If the
     * trail runs out, the leftover gap is placed left of and 8 units below the oldest point when
     * walkable, otherwise at the oldest point.
     */
    private PointF follower(float gap) {
        for (int i = trail.size() - 1; i > 0; i--) {
            PointF near = trail.get(i);
            PointF far = trail.get(i - 1);
            float dist = (float) Math.hypot(near.x - far.x, near.y - far.y);
            if (gap <= dist) return new PointF(near.x + (far.x - near.x) * gap / dist, near.y + (far.y - near.y) * gap / dist);
            gap -= dist;
        }
        PointF oldest = trail.isEmpty() ? new PointF(x, y) : trail.get(0);
        return walkable(oldest.x - gap, oldest.y + 8) ? new PointF(oldest.x - gap, oldest.y + 8) : oldest;
    }

    /**
     * Draws the route as a dashed line, 4 on and 8 off, and restores the paint style afterwards
     * because the paint is shared.
     */
    private void drawRoute(Canvas c, List<PointF> steps) {
        if (steps.isEmpty()) return;
        Path path = new Path();
        path.moveTo(screenX(steps.get(0).x), screenY(steps.get(0).y));
        for (PointF step : steps) path.lineTo(screenX(step.x), screenY(step.y));
        p.setColor(0xccfff4be);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(3);
        p.setPathEffect(new DashPathEffect(new float[]{4, 8}, 0));
        c.drawPath(path, p);
        p.setPathEffect(null);
        p.setStyle(Paint.Style.FILL);
    }

    /**
     * Pairs a depth key with its draw call so onDraw can sort everything by y.
     */
    private record Actor(float y, Runnable draw) {
    }
}
