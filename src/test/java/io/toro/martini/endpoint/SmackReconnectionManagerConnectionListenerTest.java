/*
 * Checks the listener against the ReconnectionManager of a connection that is built but never
 * connected, so no server is needed.
 */
package io.toro.martini.endpoint;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.Test;

/**
 * Tests that {@link SmackReconnectionManagerConnectionListener} leaves reconnection on after a
 * dropped connection and turns it off after a normal close.
 */
public class SmackReconnectionManagerConnectionListenerTest {
  @Test
  public void keepsReconnectionOnErrorAndDisablesItOnClose() {
    XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
        .setServiceName("localhost").build());
    SmackReconnectionManagerConnectionListener listener =
        new SmackReconnectionManagerConnectionListener();
    ReconnectionManager reconnectionManager = ReconnectionManager.getInstanceFor(connection);

    // The connection is passed in here, before either close event, as the listener would receive
    // it once connected.
    listener.connected(connection);
    listener.connectionClosedOnError(new IOException("dropped"));
    // After an error close the manager must still reconnect automatically.
    assertTrue(reconnectionManager.isAutomaticReconnectEnabled());

    // A normal close must turn automatic reconnection off for the same connection.
    listener.connectionClosed();
    assertFalse(reconnectionManager.isAutomaticReconnectEnabled());
  }
}
