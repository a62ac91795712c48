/*
 * Runs a real XMPP server in this JVM with two in-memory accounts: a bot that the factory logs in
 * as, and a second user that chats with it. The tests then check what the factory's triggers fire
 * with and reply, which settings it refuses, and how stop and close end the connections. The
 * server is shared by all tests, while JUnit gives each test a fresh factory, which
 * closeConnections closes along with the second user's connection.
 */
package io.toro.martini.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.vysper.mina.TCPEndpoint;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPConnectionRegistry;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests {@link SmackMessageTriggerFactory} against an XMPP server started in this JVM.
 */
public class SmackMessageTriggerFactoryTest {
  private static final String PASSWORD = "secret";
  private static XMPPServer server;
  private static int port;

  private final SmackMessageTriggerFactory<Object> factory = new SmackMessageTriggerFactory<>();
  private XMPPTCPConnection alice;

  @BeforeClass
  public static void startServer() throws Exception {
    // Binding to port 0 lets the system pick a free port; the socket is closed at once so the
    // server can bind the same number.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    MemoryStorageProviderRegistry providers = new MemoryStorageProviderRegistry();
    AccountManagement accounts = (AccountManagement) providers.retrieve(AccountManagement.class);
    accounts.addUser(EntityImpl.parseUnchecked("bot@localhost"), PASSWORD);
    accounts.addUser(EntityImpl.parseUnchecked("alice@localhost"), PASSWORD);
    TCPEndpoint endpoint = new TCPEndpoint();
    endpoint.setPort(port);
    server = new XMPPServer("localhost");
    server.setStorageProviderRegistry(providers);
    server.addEndpoint(endpoint);
    // A certificate is needed because endpoint() sets securityMode REQUIRED, so the bot's
    // connection must negotiate TLS with this server.
    server.setTLSCertificateInfo(
        SmackMessageTriggerFactoryTest.class.getResourceAsStream("/localhost.jks"), "changeit");
    server.start();
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  @After
  public void closeConnections() throws Exception {
    factory.close();
    if (alice != null) {
      alice.disconnect();
    }
  }

  /**
   * Builds valid settings for the bot account, then applies keysAndValues as key, value pairs over
   * them, e.g. ("port", "0") replaces only the port; an odd count throws
   * ArrayIndexOutOfBoundsException.
   */
  private static JabberEndpoint endpoint(String... keysAndValues) {
    Properties properties = new Properties();
    properties.setProperty("name", "test-bot");
    properties.setProperty("username", "bot");
    properties.setProperty("password", PASSWORD);
    properties.setProperty("serviceName", "localhost");
    properties.setProperty("host", "localhost");
    properties.setProperty("port", String.valueOf(port));
    properties.setProperty("securityMode", "REQUIRED");
    for (int i = 0; i < keysAndValues.length; i += 2) {
      properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
    }
    return new JabberEndpoint(properties);
  }

  /**
   * Sends {@code text} to the bot from a second account and returns the reply, or null.
   */
  private String chatWithBot(String text) throws Exception {
    // Kept in a field so closeConnections disconnects it even when an assertion fails.
    alice = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
        .setServiceName("localhost").setHost("localhost").setPort(port)
        .setUsernameAndPassword("alice", PASSWORD).build());
    alice.connect();
    alice.login();
    BlockingQueue<String> replies = new LinkedBlockingQueue<>();
    Chat chat = ChatManager.getInstanceFor(alice).createChat("bot@localhost",
        (replyChat, reply) -> replies.add(reply.getBody()));
    chat.sendMessage(text);
    // Waits at most ten seconds for the first reply body and gives null on timeout, so a bot that
    // stays silent fails the assertEquals rather than hanging the test.
    return replies.poll(10, TimeUnit.SECONDS);
  }

  @Test
  public void firesTriggerWithMessageAndRepliesWithResult() throws Exception {
    BlockingQueue<Context> contexts = new LinkedBlockingQueue<>();
    // The service returns a StringBuilder, not a String, and the reply expected is its text, "re:
    // hi".
    factory.create(endpoint("replyWithServiceResponse", "true"), context -> {
      contexts.add(context);
      return new StringBuilder("re: ").append(context.get("content"));
    });

    assertEquals("re: hi", chatWithBot("hi"));
    // The reply shows the trigger has already fired, so its context is queued by now and a
    // one-second wait suffices.
    Context context = contexts.poll(1, TimeUnit.SECONDS);
    assertEquals("hi", context.get("content"));
    assertEquals(alice.getUser(), context.get("from"));
    assertTrue(((String) context.get("to")).startsWith("bot@localhost"));
    // Each key's declared type in getContextTypeMap must accept the value the trigger was actually
    // fired with.
    for (String key : new String[] {"content", "from", "to"}) {
      assertTrue(key, factory.getContextTypeMap().get(key).isInstance(context.get(key)));
    }
  }

  @Test
  public void shapesReplyWithReplyProcessorWhenConverterIsOn() throws Exception {
    // The processor's output is expected as the reply only because
    // useObjectConverterOnServiceResponse is also set.
    factory.setReplyProcessor(result -> "processed " + result);
    factory.create(endpoint("replyWithServiceResponse", "true",
        "useObjectConverterOnServiceResponse", "true"), context -> context.get("content"));

    assertEquals("processed hi", chatWithBot("hi"));
  }

  @Test
  public void refusesInvalidSettingsBeforeConnecting() {
    // Each expected message joins a quoted key with one of these tails, e.g. "'password" +
    // emptyString gives "'password' should not be null or empty".
    String emptyString = "' should not be null or empty";
    String notPositive = "' must be a positive integer";
    String[][] cases = {
        {"password", "", "'password" + emptyString},
        {"serviceName", "", "'serviceName" + emptyString},
        {"host", "", "'host" + emptyString},
        {"port", "0", "'port' must be between 1 and 65535"},
        {"port", "65536", "'port' must be between 1 and 65535"},
        {"connectTimeout", "-1", "'connectTimeout" + notPositive},
        {"packetReplyTimeout", "-1", "'packetReplyTimeout" + notPositive},
        {"pingInterval", "-1", "'pingInterval" + notPositive},
        {"username", "", "'allowEmptyUsername' is set to false, username can't be empty"},
    };
    // Each case changes one setting of an otherwise valid endpoint, so the
    // IllegalArgumentException and its message can only come from that setting. The empty username
    // is refused because allowEmptyUsername defaults to false.
    for (String[] refused : cases) {
      try {
        factory.create(endpoint(refused[0], refused[1]), context -> null);
        fail(refused[0] + "=" + refused[1] + " was accepted");
      } catch (IllegalArgumentException e) {
        assertEquals(refused[2], e.getMessage());
      }
    }
  }

  @Test
  public void failedLoginNamesEndpointAndDisconnects() {
    List<XMPPConnection> created = new ArrayList<>();
    // Records every connection Smack creates, so the test can check that each failed attempt was
    // disconnected even though create never returned it.
    ConnectionCreationListener onCreate = created::add;
    XMPPConnectionRegistry.addConnectionCreationListener(onCreate);
    // Both settings pass validation but fail at login: the password is wrong, and the empty
    // username is allowed yet matches no account.
    for (String[] settings : new String[][] {{"password", "wrong"},
        {"username", "", "allowEmptyUsername", "true"}}) {
      try {
        factory.create(endpoint(settings), context -> null);
        fail("logged in with " + String.join(",", settings));
      } catch (IllegalStateException e) {
        assertEquals("Unable to establish jabber connection using 'test-bot'", e.getMessage());
      }
    }
    XMPPConnectionRegistry.removeConnectionCreationListener(onCreate);
    // Failed attempts must leave nothing in the factory's connections list, and each attempt must
    // have made exactly one connection.
    assertTrue(factory.connections.isEmpty());
    assertEquals(2, created.size());
    for (XMPPConnection connection : created) {
      assertFalse(connection.isConnected());
    }
  }

  @Test
  public void stopDisconnectsAndRunsCallbackOnce() {
    DeferredTrigger<Object> trigger =
        factory.create(endpoint("packetReplyTimeout", "7"), context -> null);
    XMPPTCPConnection connection = factory.connections.get(0);
    // The setting is in seconds and the connection's packet reply timeout in milliseconds, so 7
    // becomes 7000.
    assertEquals(7000, connection.getPacketReplyTimeout());
    AtomicInteger stops = new AtomicInteger();

    // Stopping twice checks that the second call neither runs the callback again nor fails.
    trigger.stop(stops::incrementAndGet);
    trigger.stop(stops::incrementAndGet);

    assertEquals(1, stops.get());
    assertFalse(connection.isConnected());
  }

  @Test
  public void closeDisconnectsEveryConnectionOnlyOnce() throws Exception {
    factory.create(endpoint(), context -> null);
    factory.create(endpoint(), context -> null);
    // Copied because the first close is expected to empty the factory's list, as get(0) below
    // shows for the connection made afterwards.
    List<XMPPTCPConnection> connections = new ArrayList<>(factory.connections);

    factory.close();
    factory.create(endpoint(), context -> null);
    XMPPTCPConnection afterClose = factory.connections.get(0);
    // This second close is expected to leave afterClose connected, so the test disconnects it
    // itself at the end.
    factory.close();

    assertEquals(2, connections.size());
    for (XMPPTCPConnection connection : connections) {
      assertFalse(connection.isConnected());
    }
    assertTrue(afterClose.isConnected());
    afterClose.disconnect();
  }

  @Test
  public void resolvesEverySecurityMode() {
    assertEquals(ConnectionConfiguration.SecurityMode.required,
        SmackMessageTriggerFactory.resolveSecurityMode(JabberEndpoint.SecurityMode.REQUIRED));
    assertEquals(ConnectionConfiguration.SecurityMode.disabled,
        SmackMessageTriggerFactory.resolveSecurityMode(JabberEndpoint.SecurityMode.DISABLED));
    // IF_POSSIBLE, DEFAULT and a missing mode all resolve to Smack's ifpossible.
    for (JabberEndpoint.SecurityMode mode : new JabberEndpoint.SecurityMode[] {
        JabberEndpoint.SecurityMode.IF_POSSIBLE, JabberEndpoint.SecurityMode.DEFAULT, null}) {
      assertEquals(ConnectionConfiguration.SecurityMode.ifpossible,
          SmackMessageTriggerFactory.resolveSecurityMode(mode));
    }
  }
}
