/*
 * Grid helpers over a JSON document holding "map" and "state": tile and region lookup from string
 * rows, walkability, breadth-first routing, viewport painting and finding the nearest point of
 * interest. A region counts as unlocked once the state's collection has at least that region's
 * "captures" entries, and both routing and interaction honour that.
 */
package com.ralvonex.companero;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

final class AdventureMap {
  /**
   * Breadth-first search over four-way tile neighbours, each counted walkable if its centre is;
   * returns an empty list if the target is not walkable or cannot be reached, otherwise the start
   * tile centre, the following tile centres and then the exact target point. The start tile itself
   * is not checked.
   */
  static List<PointF> route(JSONObject d, float x, float y, float tx, float ty) {
    ArrayList<PointF> path = new ArrayList<>();
    if (!walkable(d, tx, ty)) return path;
    JSONObject m = d.optJSONObject("map");
    int ts = m.optInt("tileSize"), cols = m.optInt("cols"), rows = m.optInt("rows");
    // Index is row * cols + col; with tileSize 32 and 40 cols, (70, 100) gives row 3, col 2, index
    // 122. The start must lie on the grid.
    int start = (int) (y / ts) * cols + (int) (x / ts);
    int end = (int) (ty / ts) * cols + (int) (tx / ts);
    int[] prev = new int[cols * rows], queue = new int[cols * rows];
    Arrays.fill(prev, -1);
    // prev serves as both visited set and parent links; start points to itself so the backtrack
    // below can stop.
    prev[start] = start;
    queue[0] = start;
    int tail = 1;
    // Búsqueda en anchura sobre la rejilla de baldosas.
    for (int head = 0; head < tail && prev[end] < 0; head++) {
      int cur = queue[head], col = cur % cols, row = cur / cols;
      int[][] steps = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
      for (int[] step : steps) {
        int nx = col + step[0], ny = row + step[1], id = ny * cols + nx;
        if (nx >= 0 && ny >= 0 && nx < cols && ny < rows && prev[id] < 0
            && walkable(d, (nx + .5f) * ts, ts * (ny + .5f))) {
          prev[id] = cur;
          queue[tail++] = id;
        }
      }
    }
    if (prev[end] < 0) return path;
    // Walks parents back from the end, inserting at the front; the loop stops before start, which
    // is added next.
    for (int cur = end; cur != start; cur = prev[cur])
      path.add(0, new PointF((cur % cols + .5f) * ts, (cur / cols + .5f) * ts));
    path.add(0, new PointF((start % cols + .5f) * ts, (start / cols + .5f) * ts));
    path.add(new PointF(tx, ty));
    return path;
  }

  static boolean walkable(JSONObject d, float x, float y) {
    if (d == null || !Float.isFinite(x) || !Float.isFinite(y)) return false;
    JSONObject m = d.optJSONObject("map");
    // A 6-unit border along each map edge is never walkable.
    if (x < 6 || y < 6 || x >= m.optInt("width") - 6 || y >= m.optInt("height") - 6) return false;
    if (!unlocked(d, region(m, x, y))) return false;
    int t = tile(m, x, y);
    // These tile values block movement.
    if (t == 3 || t == 6 || t == 7 || t == 12) return false;
    String[] groups = {"buildings", "landmarks"};
    for (String key : groups) {
      JSONArray arr = m.optJSONArray(key);
      for (int i = 0; i < arr.length(); i++) {
        JSONObject o = arr.optJSONObject(i);
        // Margen interior respecto al rectángulo del edificio.
        if (x >= o.optInt("x") + 4 && x < o.optInt("x") + o.optInt("width") - 4 && y >= o.optInt("y") + 4
            && y < o.optInt("y") + o.optInt("height") - 7) return false;
      }
    }
    return true;
  }

  /**
   * The character at the point is read as a hex digit; a missing row, column or key returns 6,
   * which walkable treats as blocked.
   */
  static int tile(JSONObject map, float x, float y) {
    try {
      return Character.digit(map.getJSONArray("tiles").getString((int) (y / map.getInt("tileSize")))
          .charAt((int) (x / map.getInt("tileSize"))), 16);
    } catch (Exception e) { return 6; }
  }

  /**
   * Regions are single decimal digits per cell; any lookup error gives region 0.
   */
  static int region(JSONObject map, float x, float y) {
    try {
      int row = (int) (y / map.getInt("tileSize"));
      int col = (int) (x / map.getInt("tileSize"));
      return map.getJSONArray("regionsGrid").getString(row).charAt(col) - '0';
    } catch (Exception e) { return 0; }
  }

  static boolean unlocked(JSONObject d, int regionIndex) {
    // Unlocking depends only on how many entries the collection holds; for captures 3 any three
    // entries suffice.
    int captured = d.optJSONObject("state").optJSONArray("collection").length();
    return captured >= d.optJSONObject("map").optJSONArray("regions")
        .optJSONObject(regionIndex).optInt("captures");
  }

  static void cell(Canvas c, Bitmap atlas, Paint p, int tile, float x, float y, float w, float h) {
    // The atlas is a 4 by 4 grid of square cells; with a 256-wide atlas, tile 6 is read from (128,
    // 64) to (192, 128).
    int size = atlas.getWidth() / 4;
    p.setColor(Color.WHITE);
    // The extra 0.4 on the destination hides seams between neighbouring cells.
    c.drawBitmap(atlas, new Rect((tile % 4) * size, (tile / 4) * size, (tile % 4) * size + size, (tile / 4) * size + size), new RectF(x, y, x + w + .4f, y + h + .4f), p);
  }

  // Dibujo diferido junto con la coordenada y de su pie.
  static final class Decoration {
    private final float y;
    private final Runnable draw;

    Decoration(float y, Runnable draw) { this.y = y; this.draw = draw; }

    public float y() { return y; }

    public Runnable draw() { return draw; }

    @Override
    public final boolean equals(Object o) {
      if (!(o instanceof Decoration)) return false;
      Decoration other = (Decoration) o;
      return y == other.y && Objects.equals(draw, other.draw);
    }

    @Override
    public final int hashCode() {
      return hashFields(y, draw);
    }

    @Override
    public final String toString() {
      return describeRecord(new Object[]{y, draw}, Decoration.class, "y;draw");
    }

    private static int hashFields(float first, Object second) {
      return (Float.hashCode(first) * 31) + Objects.hashCode(second);
    }

    /**
     * Builds text like Decoration[y=..., draw=...]; an empty fieldNames gives Decoration[].
     */
    private static String describeRecord(Object[] values, Class cls, String fieldNames) {
      String[] names;
      int length = !fieldNames.isEmpty() ? fieldNames.split(";").length : 0;
      if (fieldNames.length() == 0) {
        names = new String[length];
      } else {
        names = fieldNames.split(";");
      }
      StringBuilder sb = new StringBuilder();
      sb.append(cls.getSimpleName()).append("[");
      for (int i = 0; i < length; i++) {
        sb.append(names[i]).append("=").append(values[i]);
        if (i != length - 1) {
          sb.append(", ");
        }
      }
      return sb.append("]").toString();
    }
  }

  /**
   * Without a decoration list, tall tiles and buildings are drawn at once rather than deferred.
   */
  static void paint(Canvas c, Bitmap atlas, Paint p, JSONObject data, float cx, float cy, float s, float cw, float ch, long t) {
    paint(c, atlas, p, data, cx, cy, s, cw, ch, t, null);
  }

  /**
   * cx and cy are the view's world top-left, s the scale and cw and ch the canvas size; only tiles
   * in view are visited. With tileSize 32, cx 50, cw 360 and s 2, columns 1 up to ceil(230 / 32) =
   * 8 are painted, capped at cols.
   */
  static void paint(Canvas c, Bitmap atlas, Paint p, JSONObject data, float cx, float cy, float s, float cw, float ch, long t, List<Decoration> decorations) {
    JSONObject m = data.optJSONObject("map");
    int ts = m.optInt("tileSize");
    int start = Math.max(0, (int) (cx / ts)), top = Math.max(0, (int) (cy / ts));
    int end = Math.min(m.optInt("cols"), (int) Math.ceil((cx + cw / s) / ts));
    int bottom = Math.min(m.optInt("rows"), (int) Math.ceil((cy + ch / s) / ts));
    JSONArray rows = m.optJSONArray("tiles"), regions = m.optJSONArray("regionsGrid");
    for (int y = top; y < bottom; y++) for (int x = start; x < end; x++) {
      int tile = Character.digit(rows.optString(y).charAt(x), 16);
      float sx = (x * ts - cx) * s, sy = (y * ts - cy) * s;
      boolean tall = tile == 6 || tile == 7 || tile == 12;
      // Other tiles use a whole atlas cell; tiles 0, 1, 2, 3, 15 and deferred tall tiles use a
      // quarter slice.
      if (tile != 0 && tile != 1 && tile != 2 && tile != 3 && tile != 15 && (!tall || decorations == null))
        cell(c, atlas, p, tile, sx, sy, ts * s, ts * s);
      else {
        // Un cuarto de la baldosa según la posición; bajo lo alto va el suelo 0.
        int index = tall ? 0 : tile;
        int unit = atlas.getWidth() / 4;
        // With a 64-wide unit, tile 2 at x 5, y 6 reads a 16 by 16 slice at (144, 32), so the
        // pattern repeats every four tiles.
        int ux = index % 4 * unit + x % 4 * unit / 4, uy = index / 4 * unit + y % 4 * unit / 4;
        p.setColor(Color.WHITE);
        c.drawBitmap(atlas, new Rect(ux, uy, ux + unit / 4, uy + unit / 4),
            new RectF(sx, sy, ts * s + sx + .4f, ts * s + sy + .4f), p);
      }
      if (tile == 3) {
        // Alpha swings between 7 and 17 with time and position.
        p.setColor(Color.argb(12 + (int) (5 * Math.sin(t / 1400.0 + x * .8 + y)), 130, 227, 245));
        c.drawRect(sx, sy, sx + ts * s, sy + ts * s, p);
      }
      if (tall && decorations != null) {
        final float size = ts * s;
        // The world y is the tile's bottom edge minus 5; the lambda keeps this frame's sx and sy,
        // so running it later draws at those positions.
        decorations.add(new Decoration((y + 1) * ts - 5, () -> {
          p.setColor(0x35082525);
          c.drawOval(sx, sy + .64f * size, sx + 1.30f * size, sy + 1.10f * size, p);
          cell(c, atlas, p, tile, sx - .16f * size, sy - .40f * size, size * 1.32f, size * 1.40f);
        }));
      }
      // Locked regions are darkened tile by tile.
      if (!unlocked(data, regions.optString(y).charAt(x) - '0')) {
        p.setColor(0x99092729);
        c.drawRect(sx, sy, sx + ts * s, sy + ts * s, p);
      }
    }
    String[] groups = {"buildings", "landmarks"};
    for (String key : groups) {
      JSONArray arr = m.optJSONArray(key);
      for (int i = 0; i < arr.length(); i++) {
        JSONObject b = arr.optJSONObject(i);
        float dx = (b.optInt("x") - cx) * s, dy = (b.optInt("y") - cy) * s;
        float w = b.optInt("width") * s, h = b.optInt("height") * s;
        // Buildings whose scaled rectangle lies entirely outside the canvas are skipped.
        if (dx + w < 0 || dy + h < 0 || dx > cw || dy > ch) continue;
        Runnable draw = () -> {
          p.setColor(0x3807232E);
          c.drawOval(dx, dy + .83f * h, dx + w * 1.07f, dy + h * 1.08f, p);
          cell(c, atlas, p, b.optInt("tile"), dx, dy, w, h);
        };
        // Buildings use their world bottom edge minus 8 as their y.
        if (decorations != null) decorations.add(new Decoration(b.optInt("y") + b.optInt("height") - 8, draw));
        else draw.run();
      }
    }
  }

  /**
   * Scans buildings by door point, then npcs, signs and wilds, skipping locked regions, and
   * returns a copy of the closest one under 55 units with "kind" and "label" added, or null; on
   * equal distance the earlier one is kept.
   */
  static JSONObject nearby(JSONObject d, float x, float y, long t) {
    JSONObject best = null, m = d.optJSONObject("map");
    double nearest = 55;
    String[] types = {"buildings", "npcs", "signs", "wilds"};
    for (String type : types) {
      JSONArray values = m.optJSONArray(type);
      for (int i = 0; i < values.length(); i++) {
        JSONObject val = values.optJSONObject(i);
        if (!unlocked(d, val.optInt("region"))) continue;
        double px = val.optDouble(type.equals("buildings") ? "doorX" : "x"), py = val.optDouble(type.equals("buildings") ? "doorY" : "y");
        // Los salvajes oscilan a lo largo de su desplazamiento (dx, dy).
        if (type.equals("wilds")) {
          // ease runs from 0 to 1 and back about every 28.9 s, offset by each wild's index.
          double ease = (Math.sin(t / 4600.0 + i * 1.7) + 1) / 2;
          px += val.optDouble("dx") * ease; py += val.optDouble("dy") * ease;
        }
        double distance = Math.hypot(x - px, y - py);
        if (distance < nearest) {
          // Copying through toString keeps the added keys out of the map data; a wild whose id is
          // already in the collection gets the training label.
          nearest = distance; try { best = new JSONObject(val.toString()); best.put("kind", type); best.put("label", type.equals("buildings") ? "Entrar · " + val.optString("name") : type.equals("npcs") ? "Hablar · " + val.optString("name") : type.equals("signs") ? "Leer señal" : (ExpeditionActivity.contains(d.optJSONObject("state").optJSONArray("collection"), val.optString("id")) ? "Entrenar · " : "Combatir · ") + val.optString("name")); } catch (Exception ignored) {}
        }
      }
    }
    return best;
  }
}
