package io.toro.martini.endpoint;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.XMPPConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link SmackReconnectionManagerConnectionListener} is a connection listener
 * that adds reconnection capabilities to the underlying {@link XMPPConnection}.
 *
 * The reconnection policy is set with a fixed delay of {@code 0} seconds.
 */
final class SmackReconnectionManagerConnectionListener extends
        AbstractConnectionListener {
  private static final Logger logger = LoggerFactory.getLogger(
      SmackReconnectionManagerConnectionListener.class);

  /**
   * Null until a supported connection connects; connectionClosed() then does nothing.
   */
  private ReconnectionManager reconnectionManager;

  @Override
  public void connected(XMPPConnection connection) {
    // ReconnectionManager needs an AbstractXMPPConnection; other types get no reconnection.
    if ((connection instanceof AbstractXMPPConnection) == false) {
      logger.warn("Expecting a connection of type '{}' to configure reconnection, but got '{}'. "
          + "Skipping reconnection configuration.",
          AbstractXMPPConnection.class,
          connection.getClass());
      return;
    }

    reconnectionManager = ReconnectionManager.getInstanceFor((AbstractXMPPConnection) connection);
    // Zero-second fixed delay, so reconnect attempts start immediately.
    reconnectionManager.setFixedDelay(0);
    reconnectionManager.setReconnectionPolicy(ReconnectionManager.ReconnectionPolicy.FIXED_DELAY);
    reconnectionManager.enableAutomaticReconnection();
  }

  @Override
  public void connectionClosed() {
    if (reconnectionManager != null) {
      // Stops reconnect attempts once the connection is closed normally; a close on error is
      // left to the ReconnectionManager.
      reconnectionManager.disableAutomaticReconnection();
    }
  }
}
