/*
 * loadRules returns false and keeps the rules in force when the text has no usable blocking rule,
 * such as only a comment and a cosmetic ## rule, or only blanks. Once closed, the engine lets
 * every request through.
 */
package com.calvavel.pl.player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BravePlayerAdBlockEngineTest {
  @Test
  public void rejectedRulesLeaveThePreviousRulesInForce() {
    BravePlayerAdBlockEngine engine = new BravePlayerAdBlockEngine();
    assertTrue(engine.loadRules("||ads.example^"));
    assertFalse(engine.loadRules("! only a comment\nexample.com##.banner"));
    assertFalse(engine.loadRules("  "));
    // The arguments are the request URL, the page URL and the resource type.
    assertTrue(engine.shouldBlock("https://ads.example/x.js", "https://player.example/e/1", "script"));
    engine.close();
    // A closed engine allows everything.
    assertFalse(engine.shouldBlock("https://ads.example/x.js", "https://player.example/e/1", "script"));
  }
}
