/*
 * Checks that StringOnlyMap behaves as a normal map for String and null keys and values, while
 * lookups, defaults and removals given a non-String argument simply miss and leave the entries
 * untouched.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringOnlyMapTest {
  @Test
  public void nonStringKeysAndValuesMissWithoutTouchingTheMap() {
    StringOnlyMap map = new StringOnlyMap();
    map.put("k", "v");
    map.put(null, "n");

    assertEquals("v", map.get("k"));
    assertEquals("n", map.get(null));
    assertTrue(map.containsKey("k"));
    assertTrue(map.containsValue("v"));
    assertEquals("d", map.getOrDefault("missing", "d"));

    assertNull(map.get(1));
    assertFalse(map.containsKey(1));
    assertFalse(map.containsValue(1));
    assertEquals(7, map.getOrDefault(1, 7));
    // Both Integer removals miss, returning null and false, and the size of 2 shows both entries
    // survived.
    assertNull(map.remove(1));
    assertFalse(map.remove("k", 1));
    assertEquals(2, map.size());

    assertTrue(map.remove("k", "v"));
    assertEquals("n", map.remove(null));
    assertTrue(map.isEmpty());
  }
}
