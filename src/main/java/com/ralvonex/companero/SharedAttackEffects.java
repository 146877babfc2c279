/*
 * Draws one attack in phases of t: before .23 a shrinking charge ring at the attacker; from .23 to
 * .60 a projectile on an arcing path, shaped by style; from .55 an impact burst at the target with
 * a damage number or "ESQUIVADO". The two phases overlap between .55 and .60. The caller's Paint
 * is put back to fill, full alpha, left alignment, default typeface and no shader on the way out.
 */
package com.ralvonex.companero;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import org.json.JSONObject;

/**
 * Draws one attack over a normalized time t from 0 to 1, moving from (attackerX, attackerY)
 * toward (targetX, targetY).
 */
final class SharedAttackEffects {
  /**
   * An explicit "visual" wins, then combo gives "ultimate". Otherwise moveIndex is clamped to 0–5,
   * so 7 gives "beam" and a missing or negative index gives "pulse".
   */
  static String style(JSONObject attack){String visual=attack.optString("visual");if(!visual.isEmpty())return visual;if(attack.optBoolean("combo"))return"ultimate";String[]styles={"pulse","orbit","slash","burst","ram","beam"};return styles[Math.max(0,Math.min(5,attack.optInt("moveIndex")))];}

  /**
   * Same as the full form, with the impact phase always drawn.
   */
  static void draw(
      Canvas c,
      Paint p,
      JSONObject attack,
      float t,
      float attackerX,
      float attackerY,
      float targetX,
      float targetY,
      float h) {
    draw(c, p, attack, t, attackerX, attackerY, targetX, targetY, h, true);
  }

  static void draw(
      Canvas c,
      Paint p,
      JSONObject attack,
      float t,
      float attackerX,
      float attackerY,
      float targetX,
      float targetY,
      float h,
      boolean showImpact) {
    int color = attack.optBoolean("combo") ? 0xFFFFE59E : ArenaScenery.elementColor(attack.optString("element"));
    // fly maps t .23–.57 onto 0–1 and clamps, so t=.40 gives .5 and the projectile reaches the
    // target before the .60 cutoff.
    float launch = .23f, impact = .60f, width = .033f * h, fly = Math.max(0, Math.min(1, (t - launch) / .34f));
    // The arc rises by sin(fly*π)*h*.045, which is 45 px above the straight line at fly .5 when
    // h=1000.
    float ex = attackerX + (targetX - attackerX) * fly, ey = attackerY + (targetY - attackerY) * fly - (float) Math.sin(fly * Math.PI) * h * .045f;
    if (t >= launch && t < impact) {
      p.setStyle(Paint.Style.FILL);
      p.setColor(color);
      // Ten trail dots lag behind fly by steps of .023 and are drawn oldest first. The oldest has
      // alpha 9 and .25 of width, the newest alpha 95 and full width.
      for (int i = 9; i >= 0; i--) {
        float back = Math.max(0, fly - i * .023f);
        float px = attackerX + (targetX - attackerX) * back, py = attackerY + (targetY - attackerY) * back - (float) Math.sin(back * Math.PI) * h * .045f;
        p.setAlpha((int) (95 * (1 - i / 10f)));
        c.drawCircle(px, py, Math.max(1, width * (1 - i / 12f)), p);
      }
      for (int ring = 3; ring > 0; ring--) {
        p.setAlpha(24);
        c.drawCircle(ex, ey, width * ring, p);
      }
    }
    p.setShader(null);
    p.setColor(color);
    p.setStyle(Paint.Style.STROKE);
    p.setStrokeWidth(Math.max(2, h * .007f));
    // The charge ring shrinks from 1.5×width at t=0 to .58×width at t=.23.
    if (t < launch) c.drawCircle(attackerX, attackerY, width * (1.5f - 4 * t), p);
    else if (t < impact) {
      String s = style(attack);
      c.save();
      // The beam is drawn twice, a translucent coloured stroke and then a 3 px light core, with
      // three rings at the tip for combos.
      if ("beam".equals(s) || "ultimate".equals(s)) {
        p.setAlpha(130);
        p.setStrokeWidth(width * (attack.optBoolean("combo") ? 1.2f : .6f));
        c.drawLine(attackerX, attackerY, ex, ey, p);
        p.setColor(0xFFFFF9E8);
        p.setStrokeWidth(3);
        c.drawLine(attackerX, attackerY, ex, ey, p);
        p.setColor(color);
        if (attack.optBoolean("combo"))
          for (int ring = 0; ring < 3; ring++)
            c.drawCircle(ex, ey, width * (1 + ring * .5f), p);
      } else if ("slash".equals(s)) {
        // The rotation turns the arcs toward the target: -25° when it is to the right, 155° when
        // it is to the left.
        c.rotate(targetX > attackerX ? -25 : 155, ex, ey);
        for (int i = 0; i < 3; i++) {
          p.setStrokeWidth(h * (.015f - i * .003f));
          c.drawArc(ex - width * (2 + i), ey - width * 2, ex + width * (2 - i), ey + width * 2, -65, 130, false, p);
        }
      } else if ("ram".equals(s)) {
        // The ram square with four spikes spins 230° over the flight, and the orbit ovals below
        // spin 460°.
        c.rotate(fly * 230, ex, ey);
        c.drawRect(ex - width, ey - width, ex + width, ey + width, p);
        for (int i = 0; i < 4; i++) {
          c.rotate(90, ex, ey);
          c.drawRect(ex + width, ey - width * .23f, ex + width * 1.6f, ey + width * .23f, p);
        }
      } else if ("orbit".equals(s)) {
        c.rotate(fly * 460, ex, ey);
        for (int i = 0; i < 3; i++) {
          c.rotate(60, ex, ey);
          c.drawOval(ex - width * 2, ey - width * .55f, ex + width * 2, ey + width * .55f, p);
        }
      } else if ("burst".equals(s)) {
        // Offsetting back by |i-2|*width puts the middle dot of the five furthest forward, in a
        // chevron.
        for (int i = 0; i < 5; i++)
          c.drawCircle(ex - Math.abs(i - 2) * width, ey + (i - 2) * width * .8f, width * .45f, p);
      } else {
        // "pulse" and any unrecognised visual fall through to a filled orb with a light core.
        p.setStyle(Paint.Style.FILL);
        c.drawCircle(ex, ey, width, p);
        p.setColor(0xFFFFF9E8);
        c.drawCircle(ex, ey, width * .45f, p);
      }
      c.restore();
    }
    if (showImpact && t >= .55f) {
      // s maps t .55–1 onto 0–1, so the ring grows to 5×width, or 8× for a combo, while the alpha
      // fades to 0.
      float s = Math.max(0, Math.min(1, (t - .55f) / .45f)), radius = width * (1 + s * (attack.optBoolean("combo") ? 7 : 4));
      // A dodged attack skips the ring, sparks and dust and only shows the text.
      boolean miss = "dodged".equals(attack.optString("outcome"));
      p.setColor(color);
      p.setAlpha((int) (255 * (1 - s)));
      p.setStyle(Paint.Style.STROKE);
      p.setStrokeWidth(1 + 2 * (1 - s));
      if (!miss) c.drawCircle(targetX, targetY, radius, p);
      if (!miss) for (int i = 0; i < 18; i++) {
        // A step of 2.399 rad, close to the golden angle, scatters the 18 sparks around the target
        // without lining them up, and the s² term makes them sag as they fly.
        double ray = i * 2.399;
        float distance = width * (2 + i % 5 * 1.4f) * s, rx = (float) Math.cos(ray) * distance, ry = (float) Math.sin(ray) * distance + width * 5 * s * s;
        c.drawLine(targetX + rx, targetY + ry, targetX + rx - (float) Math.cos(ray) * width * .5f, targetY + ry - (float) Math.sin(ray) * width * .5f, p);
      }
      if (!miss) {
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xFFCCB78E);
        p.setAlpha((int) (65 * (1 - s)));
        c.drawOval(targetX - width * (2 + 7 * s), targetY + h * .13f - width * (.3f + s), targetX + width * (2 + 7 * s), targetY + h * .13f + width * (.3f + s), p);
      }
      p.setColor(0xFFFFF6DA);
      p.setAlpha((int) (255 * (1 - s)));
      p.setStyle(Paint.Style.FILL);
      p.setTypeface(Typeface.DEFAULT_BOLD);
      p.setTextAlign(Paint.Align.CENTER);
      p.setTextSize(Math.max(18, h * .06f));
      // The text rises 3×width over the phase. A missing damage field shows "−0".
      c.drawText(miss ? "ESQUIVADO" : "−" + attack.optInt("damage"), targetX, targetY - width * 2 - s * width * 3, p);
    }
    p.setStyle(Paint.Style.FILL);
    p.setAlpha(255);
    p.setTextAlign(Paint.Align.LEFT);
    p.setTypeface(Typeface.DEFAULT);
    p.setShader(null);
  }
}
