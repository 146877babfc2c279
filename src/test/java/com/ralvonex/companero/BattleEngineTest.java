package com.ralvonex.companero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The arena's rules: the A › B › X combo, dodging, the rival's guard and energy. */
public class BattleEngineTest {
  private static void run(BattleEngine engine, float seconds) { for (float t = 0; t < seconds; t += 1 / 120f) engine.advance(1 / 120f); }

  private static void settle(BattleEngine engine) { while (engine.playerAttack != null) engine.advance(1 / 120f); }

  /** Lets the player's current attack end, then asks for the next key. */
  private static BattleEngine.Input next(BattleEngine engine, String key) { settle(engine); return engine.request(key); }

  private static BattleEngine.Hit last(BattleEngine engine) { return engine.hits.get(engine.hits.size() - 1); }

  @Test public void aThenBThenXWithinTheWindowIsTheSpecial() {
    BattleEngine engine = new BattleEngine();
    next(engine, "A"); next(engine, "B");
    assertEquals(2, engine.comboProgress());
    settle(engine);
    float energy = engine.energy;
    engine.request("X");
    assertTrue(engine.playerAttack.special);
    assertEquals("Vínculo Prisma", engine.playerAttack.name);
    assertEquals(energy - BattleEngine.SPECIAL_COST, engine.energy, .01f);
    run(engine, 1);
    assertEquals(100 - 8 - 14 - 32, engine.enemyHp);

    // Too little energy: X stays a plain X at its own cost.
    BattleEngine poor = new BattleEngine();
    next(poor, "A"); next(poor, "B"); settle(poor);
    poor.energy = 30;
    poor.request("X");
    assertFalse(poor.playerAttack.special);
    assertEquals(8, poor.energy, .01f);

    // B after anything but A, or X after the window, breaks the chain.
    BattleEngine late = new BattleEngine();
    next(late, "B"); next(late, "B");
    assertEquals(0, late.comboProgress());
    next(late, "A"); next(late, "B");
    run(late, BattleEngine.COMBO_WINDOW + .1f);
    assertEquals(0, late.comboProgress());
    next(late, "X");
    assertFalse(late.playerAttack.special);
  }

  @Test public void aDodgeInTimeMakesTheRivalMissAndRefundsEnergy() {
    BattleEngine still = new BattleEngine(), dodging = new BattleEngine();
    while (still.enemyAttack == null) { still.advance(1 / 120f); dodging.advance(1 / 120f); }
    // Both wait until shortly before the blow lands, with the same energy.
    run(still, .6f); run(dodging, .6f);
    still.energy = dodging.energy = 40;
    assertEquals(BattleEngine.Input.STARTED, dodging.request("DODGE"));
    assertEquals(BattleEngine.Input.RECOVERING, dodging.request("DODGE"));
    run(still, .3f); run(dodging, .3f);
    assertEquals(88, still.playerHp);
    assertFalse(last(still).missed);
    assertEquals(100, dodging.playerHp);
    assertTrue(last(dodging).missed);
    assertEquals(still.energy + 8, dodging.energy, .01f);

    // No dodge while the player's own attack runs.
    BattleEngine busy = new BattleEngine();
    busy.request("A");
    assertEquals(BattleEngine.Input.RECOVERING, busy.request("DODGE"));
  }

  @Test public void theRivalGuardsAndDodgesPlainAttacksButNotTheSpecial() {
    // On Desafiante every third turn is met: odd turns with a guard that cuts damage to a third.
    BattleEngine guarded = new BattleEngine("Garra", "shadow", null, 1);
    next(guarded, "A"); next(guarded, "B"); next(guarded, "Y");
    run(guarded, .4f);
    assertTrue(guarded.enemyGuard > 0);
    run(guarded, .5f);
    assertEquals(16 / 3, last(guarded).damage);
    assertEquals(100 - 8 - 14 - 5, guarded.enemyHp);

    // The same third turn as the A › B › X special goes through whole.
    BattleEngine broken = new BattleEngine("Garra", "shadow", null, 1);
    next(broken, "A"); next(broken, "B"); next(broken, "X");
    run(broken, .4f);
    assertEquals(0, broken.enemyGuard, 0);
    run(broken, .5f);
    assertEquals(100 - 8 - 14 - 32, broken.enemyHp);

    // Repeating a key is met on the next turn; an even turn is a dodge, so the blow misses.
    BattleEngine repeated = new BattleEngine("Garra", "shadow", null, 1);
    next(repeated, "A"); next(repeated, "A");
    run(repeated, 1);
    assertTrue(last(repeated).missed);
    assertEquals(92, repeated.enemyHp);

    // Práctica never defends.
    BattleEngine practice = new BattleEngine();
    next(practice, "A"); next(practice, "A"); next(practice, "Y");
    run(practice, 1);
    assertEquals(100 - 8 - 8 - 16, practice.enemyHp);
  }

  @Test public void energyGatesTechniquesAndOneInputWaitsForTheNextOpening() {
    BattleEngine engine = new BattleEngine();
    engine.energy = 10;
    assertEquals(BattleEngine.Input.NO_ENERGY, engine.request("B"));
    assertEquals(BattleEngine.Input.STARTED, engine.request("A"));
    assertEquals(BattleEngine.Input.NO_ENERGY, engine.request("B"));
    // Asked during an attack, the last request waits and starts when the attack ends.
    engine.energy = 100;
    assertEquals(BattleEngine.Input.BUFFERED, engine.request("B"));
    assertEquals(BattleEngine.Input.BUFFERED, engine.request("Y"));
    while (engine.playerAttack != null && "A".equals(engine.playerAttack.type)) engine.advance(1 / 120f);
    assertEquals("Y", engine.playerAttack.type);
    assertNull(engine.queued);
    // Energy refills at 14 a second up to 100.
    float before = engine.energy;
    run(engine, 1);
    assertEquals(Math.min(100, before + 14), engine.energy, .2f);
  }

  @Test public void aKnockoutReportsTheOutcomeOnceAndFinishesAfterThePause() {
    BattleEngine engine = new BattleEngine();
    int[] calls = new int[2];
    engine.listener = new BattleEngine.Listener() {
      public void attackStarted(BattleEngine.Attack attack) {}
      public void impact(BattleEngine.Attack attack, boolean blocked) {}
      public void outcome(boolean victory) { calls[0]++; assertTrue(victory); }
      public void finished(boolean victory) { calls[1]++; }
    };
    engine.enemyHp = 8;
    engine.request("A");
    run(engine, .6f);
    assertEquals(BattleEngine.Phase.KNOCKOUT, engine.phase);
    assertEquals(BattleEngine.Input.ENDED, engine.request("A"));
    run(engine, 1);
    assertEquals(0, calls[1]);
    run(engine, .3f);
    assertEquals(BattleEngine.Phase.FINISHED, engine.phase);
    run(engine, 1);
    assertEquals(1, calls[0]);
    assertEquals(1, calls[1]);
    assertTrue(engine.won());
  }
}
