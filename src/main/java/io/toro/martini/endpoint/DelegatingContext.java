package io.toro.martini.endpoint;

/**
 * {@link DelegatingContext} is a {@link Context} that forwards every call to another one, so that
 * subclasses can add typed accessors on top of it.
 */
class DelegatingContext implements Context {
  /**
   * Every read and write goes here, so the wrapper holds no values of its own.
   */
  private final Context delegate;

  DelegatingContext(Context delegate) {
    this.delegate = delegate;
  }

  @Override
  public Object get(String key) {
    return delegate.get(key);
  }

  @Override
  public void put(String key, Object value) {
    delegate.put(key, value);
  }
}
