package io.toro.martini.endpoint;

import org.jivesoftware.smack.AbstractConnectionClosedListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link SmackPingManagerConnectionListener} is a connection listener
 * that adds pinging capabilities to the underlying {@link XMPPConnection}.
 *
 * The {@code pingInterval} is customizable.
 * In addition, the {@link SmackPingManagerConnectionListener} logs to {@link org.slf4j.Logger}
 * whenever a ping fails.
 */
final class SmackPingManagerConnectionListener extends AbstractConnectionClosedListener implements
        PingFailedListener {
  private static final Logger logger = LoggerFactory.getLogger(
      SmackPingManagerConnectionListener.class);

  private final long pingInterval;
  private PingManager pingManager;
  private String connectionName;

  /**
   * Interval is in seconds and cast to int in connected().
   */
  SmackPingManagerConnectionListener(long pingIntervalInSeconds) {
    pingInterval = pingIntervalInSeconds;
  }

  @Override
  public void connected(XMPPConnection connection) {
    // Configured on every connect, so a reconnect reapplies the interval and listener.
    pingManager = PingManager.getInstanceFor(connection);
    pingManager.setPingInterval((int) pingInterval);
    pingManager.registerPingFailedListener(this);
    connectionName = connection.getServiceName();
  }

  @Override
  public void connectionTerminated() {
    if (pingManager != null) {
      // A negative interval stops the periodic pings after the connection ends.
      pingManager.setPingInterval(-1);
    }
  }

  @Override
  public void pingFailed() {
    // Only logs; reconnection is left to the reconnection listener.
    logger.error("Failed to ping '{}'", connectionName);
  }
}
