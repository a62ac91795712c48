package io.toro.martini.endpoint;

/**
 * {@link Endpoint} is the named settings of one source of events.
 */
interface Endpoint {
  /**
   * The name that error and log messages use for this endpoint.
   */
  String name();

  /**
   * The kinds of endpoints that triggers are made for.
   */
  enum Type {
    JABBER
  }
}
