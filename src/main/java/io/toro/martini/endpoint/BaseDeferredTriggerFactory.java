package io.toro.martini.endpoint;

import java.util.Map;

/**
 * {@link BaseDeferredTriggerFactory} creates the {@link DeferredTrigger}s of one type of
 * {@link Endpoint}; closing it releases what its triggers still hold.
 */
abstract class BaseDeferredTriggerFactory<E extends Endpoint, T> implements AutoCloseable {
  private final Class<E> endpointClass;

  BaseDeferredTriggerFactory(Class<E> endpointClass) {
    this.endpointClass = endpointClass;
  }

  abstract DeferredTrigger<T> create(E endpoint, Trigger<T> trigger);

  /**
   * The declared type of each key of the {@link Context}s that the triggers are fired with.
   */
  abstract Map<String, Class> getContextTypeMap();

  abstract Endpoint.Type getTriggerType();
}
