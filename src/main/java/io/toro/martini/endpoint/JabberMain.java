package io.toro.martini.endpoint;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link JabberMain} starts one Jabber endpoint from a .properties file: it logs the account in
 * and answers each message with its own text when replyWithServiceResponse is set, until the
 * process is stopped.
 */
public final class JabberMain {
  private static final Logger logger = LoggerFactory.getLogger(JabberMain.class);

  private JabberMain() {
  }

  public static void main(String[] args) throws IOException, InterruptedException {
    if (args.length != 1) {
      System.err.println("Usage: JabberMain <settings.properties>");
      // Exits with status 2 before args[0] is read.
      System.exit(2);
    }

    Properties properties = new Properties();
    try (InputStream in = new FileInputStream(args[0])) {
      properties.load(in);
    }
    JabberEndpoint endpoint = new JabberEndpoint(properties);

    SmackMessageTriggerFactory<String> factory = new SmackMessageTriggerFactory<>();
    factory.setEnablePacketLogging(
        Boolean.parseBoolean(properties.getProperty("enablePacketLogging")));
    // The result is used as the reply text only when replyWithServiceResponse is set.
    DeferredTrigger<String> trigger = factory.create(endpoint, context -> {
      logger.info("'{}' sent '{}'", context.get("from"), context.get("content"));
      return (String) context.get("content");
    });

    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      // Runs on JVM shutdown, for example on SIGINT; the trigger is stopped before the factory is
      // closed.
      trigger.stop(() -> logger.info("Trigger of '{}' stopped", endpoint.name()));
      try {
        factory.close();
      } catch (Exception e) {
        logger.warn("Failed to close the trigger factory", e);
      }
    }));
    // A thread joining itself waits forever, so main blocks until the process is stopped and the
    // hook runs.
    Thread.currentThread().join();
  }
}
