/*
 * Creates one XMPP TCP connection per call to create, built from a JabberEndpoint's settings,
 * which are validated first. It attaches logging, ping and, if the endpoint allows it,
 * reconnection listeners, then connects and logs in before it wraps the rule trigger in a
 * SmackMessageTrigger registered with the connection's ChatManager. Connections that log in are
 * kept in a shared list, so stopping a trigger or closing the factory can disconnect them. The
 * setters only affect connections created after they are called, because create reads the fields
 * each time.
 */
package io.toro.martini.endpoint;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import io.toro.martini.util.Preconditions2;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLSocketFactory;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SmackMessageTriggerFactory<T> extends
    BaseDeferredTriggerFactory<JabberEndpoint, T> {
  private static final Logger logger = LoggerFactory.getLogger(SmackMessageTriggerFactory.class);

  /**
   * Holds only connections that connected and logged in; a copy-on-write list lets close iterate
   * while triggers remove entries.
   */
  @VisibleForTesting
  final List<XMPPTCPConnection> connections;

  /**
   * Set once by the first close, after which later calls return at once.
   */
  private final AtomicBoolean isClosing;

  private SSLSocketFactory sslSocketFactory;
  private boolean enablePacketLogging = false;
  private SmackReplyProcessor replyProcessor;

  SmackMessageTriggerFactory() {
    super(JabberEndpoint.class);
    connections = new CopyOnWriteArrayList<>();
    isClosing = new AtomicBoolean(false);

    // the default reply processor is to call toString() on each response, which should work out of
    // the box so it's a somewhat sensible default. users can choose to override this.
    replyProcessor = Object::toString;
  }

  public void setEnablePacketLogging(boolean enablePacketLogging) {
    this.enablePacketLogging = enablePacketLogging;
  }

  /**
   * Only used for endpoints that enable the object converter; passing null makes triggers fall
   * back to calling toString on results.
   */
  public void setReplyProcessor(SmackReplyProcessor replyProcessor) {
    this.replyProcessor = replyProcessor;
  }

  @VisibleForTesting
  void setSslSocketFactory(SSLSocketFactory sslSocketFactory) {
    this.sslSocketFactory = sslSocketFactory;
  }

  @Override
  public SmackMessageTrigger<T> create(JabberEndpoint je, Trigger<T> trigger) {
    XMPPTCPConnectionConfiguration config = createConfig(je);
    XMPPTCPConnection connection = new XMPPTCPConnection(config);
    // The endpoint value is read in seconds, so a timeout of 5 becomes 5000 milliseconds.
    connection.setPacketReplyTimeout(TimeUnit.SECONDS.toMillis(je.packetReplyTimeout()));
    connection.addConnectionListener(new SmackLoggingConnectionListener(connection));
    connection.addConnectionListener(new SmackPingManagerConnectionListener(
        je.pingInterval(TimeUnit.SECONDS)));

    if (je.allowReconnection()) {
      connection.addConnectionListener(new SmackReconnectionManagerConnectionListener());
    }

    // Connecting and logging in both happen here, before the trigger exists, so a failure means no
    // trigger is returned.
    try {
      connection.connect();
      connection.login();

      // only track the connection if we can successfully connect and login,
      // so we can shut this connection down on close()
      connections.add(connection);
    } catch (XMPPException | IOException | SmackException e) {
      // The failed connection is not tracked, so it is disconnected here and not by close().
      connection.disconnect();
      // The cause is kept, and the endpoint name is added so the failing configuration can be
      // identified.
      throw new IllegalStateException("Unable to establish jabber connection using '"
              + je.name() + "'", e);
    }

    boolean shouldReply = je.replyWithServiceResponse();
    // With the converter disabled, the trigger gets a null processor and replies with the result's
    // toString.
    SmackReplyProcessor processorToUse = null;
    if (je.useObjectConverterOnServiceResponse()) {
      processorToUse = replyProcessor;
    }

    // The base stop runs its callback only when chats were registered, so it is given a no-op
    // instead. This override always disconnects, and runs the real callback only if this call
    // removed the connection from the list. A second stop, or a stop after close cleared the list,
    // disconnects again but skips the callback.
    SmackMessageTrigger<T> jmt = new SmackMessageTrigger<T>(trigger, shouldReply, processorToUse) {
      @Override
      public void stop(Runnable callback) {
        super.stop(() -> {});

        connection.disconnect();
        boolean removed = connections.remove(connection);
        if (removed) {
          callback.run();
        }
      }
    };

    // The trigger is registered as a chat listener only after login, and the listener is added to
    // the shared ChatManager of this connection.
    ChatManager chatManager = ChatManager.getInstanceFor(connection);
    chatManager.addChatListener(jmt);

    return jmt;
  }

  @Override
  public Map<String, Class> getContextTypeMap() {
    return SmackContext.getTypeMap();
  }

  @Override
  public Endpoint.Type getTriggerType() {
    return Endpoint.Type.JABBER;
  }

  @Override
  public void close() throws Exception {
    // only the first call to close() tears down all connections
    boolean alreadyClosing = !isClosing.compareAndSet(false, true);
    if (alreadyClosing) {
      return;
    }

    // A failure to disconnect one connection is logged and the loop carries on, so the remaining
    // connections are still shut down.
    for (XMPPTCPConnection connection : connections) {
      try {
        connection.disconnect();
      } catch (Exception ex) {
        logger.warn("Failed to completely close '{}' due to exception", connection, ex);
      }
    }
    connections.clear();
  }

  private XMPPTCPConnectionConfiguration createConfig(JabberEndpoint endpoint) {
    long connectTimeout = endpoint.connectTimeout();
    long packetReplyTimeout = endpoint.packetReplyTimeout();
    long pingInterval = endpoint.pingInterval();
    String username = endpoint.username();
    String password = endpoint.password();
    String serviceName = endpoint.serviceName();
    String host = endpoint.host();
    int port = endpoint.port();
    JabberEndpoint.SecurityMode securityMode = endpoint.securityMode();

    // The empty check only applies to a non-null username; a null username is not rejected here.
    if (!endpoint.allowEmptyUsername() && username != null) {
      Preconditions.checkArgument(!username.isEmpty(),
          "'allowEmptyUsername' is set to false, username can't be empty");
    }

    Preconditions.checkArgument(!Strings.isNullOrEmpty(password),
        "'password' should not be null or empty");
    Preconditions.checkArgument(!Strings.isNullOrEmpty(serviceName),
        "'serviceName' should not be null or empty");
    Preconditions.checkArgument(!Strings.isNullOrEmpty(host),
        "'host' should not be null or empty");
    Preconditions2.checkPort(port, "'port' must be between 1 and 65535");

    // The checks allow zero, so a timeout or ping interval of 0 passes validation.
    Preconditions.checkArgument(connectTimeout >= 0,
        "'connectTimeout' must be a positive integer");
    Preconditions.checkArgument(packetReplyTimeout >= 0,
        "'packetReplyTimeout' must be a positive integer");
    Preconditions.checkArgument(pingInterval >= 0, "'pingInterval' must be a positive integer");

    // The connect timeout is converted to milliseconds and Math.toIntExact throws
    // ArithmeticException if it exceeds the int range.
    XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder()
        .setCompressionEnabled(endpoint.enableCompression())
        .setConnectTimeout(Math.toIntExact(endpoint.connectTimeout(TimeUnit.MILLISECONDS)))
        .setHost(host)
        .setKeystorePath(endpoint.keystorePath())
        .setKeystoreType(endpoint.keystoreType())
        .setPKCS11Library(endpoint.pkcs11Library())
        .setPort(port)
        .setResource(endpoint.resourceName())
        .setServiceName(serviceName)
        .setUsernameAndPassword(username, password)
        .setSendPresence(endpoint.sendPresence())
        .setSocketFactory(sslSocketFactory)
        .setDebuggerEnabled(enablePacketLogging)
        .setSecurityMode(resolveSecurityMode(securityMode));

    // Without this call, the builder applies its own username rules regardless of the earlier
    // check.
    if (endpoint.allowEmptyUsername()) {
      builder.allowEmptyOrNullUsernames();
    }

    return builder.build();
  }

  @VisibleForTesting
  static ConnectionConfiguration.SecurityMode resolveSecurityMode(
      JabberEndpoint.SecurityMode securityMode) {
    // A null mode maps to ifpossible, the same result as IF_POSSIBLE and DEFAULT.
    if (securityMode == null) {
      return ConnectionConfiguration.SecurityMode.ifpossible;
    }

    switch (securityMode) {
      case REQUIRED:
        return ConnectionConfiguration.SecurityMode.required;
      case DISABLED:
        return ConnectionConfiguration.SecurityMode.disabled;
      case IF_POSSIBLE:
      case DEFAULT:
        return ConnectionConfiguration.SecurityMode.ifpossible;
      default:
        throw new UnsupportedOperationException("Unknown security mode: " + securityMode);
    }
  }
}
