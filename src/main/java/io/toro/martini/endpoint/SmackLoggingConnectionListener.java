/*
 * Logs each connection lifecycle event, naming the XMPP service it concerns. Callbacks that
 * receive a connection read the service name from that argument. The others have none, so they
 * read it from the connection captured at construction and log the text "null" if that was null.
 * Only connectionClosedOnError logs at error level.
 */
package io.toro.martini.endpoint;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link SmackLoggingConnectionListener} is a {@link ConnectionListener} that prints logs when
 * {@link XMPPConnection} state changes.
 */
final class SmackLoggingConnectionListener implements ConnectionListener {
  private static final Logger logger = LoggerFactory.getLogger(
      SmackLoggingConnectionListener.class);

  /**
   * Used only by callbacks that receive no connection argument; may be null.
   */
  private final XMPPConnection connection;

  SmackLoggingConnectionListener(XMPPConnection connection) {
    this.connection = connection;
  }

  @Override
  public void connected(XMPPConnection connection) {
    logger.info("Successfully established connection to '{}'", connection.getServiceName());
  }

  @Override
  public void authenticated(XMPPConnection connection, boolean resumed) {
    logger.info("Successfully authenticated to '{}' (resumed='{}')", connection.getServiceName(),
        resumed);
  }

  @Override
  public void connectionClosed() {
    String name = connection != null ? connection.getServiceName() : "null";
    logger.info("Connection '{}' was closed", name);
  }

  @Override
  public void connectionClosedOnError(Exception e) {
    String name = connection != null ? connection.getServiceName() : "null";
    // The exception is the last argument after the one placeholder, so SLF4J logs it with its
    // stack trace.
    logger.error("Connection '{}' was closed due to exception", name, e);
  }

  @Override
  public void reconnectionSuccessful() {
    String name = connection != null ? connection.getServiceName() : "null";
    logger.info("Successfully reconnected to '{}' ", name);
  }

  @Override
  public void reconnectingIn(int seconds) {
    String name = connection != null ? connection.getServiceName() : "null";
    // The number comes from the callback argument and is logged as given, with no unit in the
    // message.
    logger.info("Reconnecting to '{}' in {}", name, seconds);
  }

  @Override
  public void reconnectionFailed(Exception e) {
    String name = connection != null ? connection.getServiceName() : "null";
    logger.info("Reconnection to '{}' failed due to exception", name, e);
  }
}
