/*
 * Lookups and removals turn away a key or value that is neither String nor null: containsKey,
 * containsValue and the two-argument remove return false, get and remove return null, and
 * getOrDefault returns the default. Results are cast to String, so stored values and defaults must
 * be Strings or null.
 */
package app.vpn;

import java.util.HashMap;

public final class StringOnlyMap extends HashMap {
  @Override
  public final boolean containsKey(final Object key) {
    // A null key passes and reaches HashMap; a key such as Integer 5 yields false.
    return !(key == null ? false : !(key instanceof String)) && super.containsKey(key);
  }

  @Override
  public final boolean containsValue(final Object value) {
    return !(value == null ? false : !(value instanceof String))
        && super.containsValue(value);
  }

  @Override
  public final Object get(final Object key) {
    if (key == null ? false : !(key instanceof String)) return null;
    return (String) super.get(key);
  }

  @Override
  public final Object getOrDefault(final Object key, final Object defaultValue) {
    if (key == null ? false : !(key instanceof String)) return defaultValue;
    return (String) super.getOrDefault(key, (String) defaultValue);
  }

  @Override
  public final Object remove(final Object key) {
    if (key == null ? false : !(key instanceof String)) return null;
    return (String) super.remove(key);
  }

  @Override
  public final boolean remove(final Object key, final Object value) {
    if (key == null ? false : !(key instanceof String)) return false;
    if (value == null ? false : !(value instanceof String)) return false;
    return super.remove(key, value);
  }
}
