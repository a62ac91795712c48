package io.toro.martini.endpoint;

/**
 * {@link Trigger} is the service that an endpoint fires for each event it receives.
 */
interface Trigger<T> {
  /**
   * Runs the service with the event's {@link Context} and returns its result, which may be null.
   */
  T fire(Context context);
}
