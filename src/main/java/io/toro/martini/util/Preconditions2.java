package io.toro.martini.util;

/**
 * {@link Preconditions2} holds argument checks that Guava's Preconditions does not offer.
 */
public final class Preconditions2 {
  private Preconditions2() {
  }

  /**
   * Throws {@link IllegalArgumentException} with {@code message} unless {@code port} is a valid
   * TCP port, 1 through 65535.
   */
  public static void checkPort(int port, String message) {
    // Both bounds are inclusive: 1 and 65535 pass, while 0 and 65536 throw.
    if (port < 1 || port > 65535) {
      throw new IllegalArgumentException(message);
    }
  }
}
