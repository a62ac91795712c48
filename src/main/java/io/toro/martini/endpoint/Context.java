package io.toro.martini.endpoint;

/**
 * {@link Context} holds the named values that a {@link Trigger} is fired with.
 */
interface Context {
  /**
   * Keys and their value types are those declared by the factory's context type map.
   */
  Object get(String key);

  void put(String key, Object value);
}
