package io.toro.martini.endpoint;

/**
 * {@link DeferredTrigger} is a {@link Trigger} that keeps firing on events until it is stopped.
 */
interface DeferredTrigger<T> extends Trigger<T> {
  /**
   * Releases what the trigger holds; {@code callback} runs once it has stopped.
   */
  void stop(Runnable callback);
}
