package io.toro.martini.endpoint;

import java.util.HashMap;
import java.util.Map;

/**
 * {@link MapContext} is a {@link Context} that keeps its values in a {@link HashMap}.
 */
class MapContext implements Context {
  /**
   * Not synchronized; null keys and values are allowed, and a repeated put replaces the earlier
   * value.
   */
  private final Map<String, Object> values = new HashMap<>();

  @Override
  public Object get(String key) {
    return values.get(key);
  }

  @Override
  public void put(String key, Object value) {
    values.put(key, value);
  }
}
