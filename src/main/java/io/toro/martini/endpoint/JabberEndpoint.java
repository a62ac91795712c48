/*
 * Reads one XMPP account's settings from a Properties object that it keeps by reference. Each
 * accessor looks its key up again on every call, so values are parsed then rather than at
 * construction, and a default applies only when the key is absent.
 */
package io.toro.martini.endpoint;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * {@link JabberEndpoint} is the settings of one XMPP account, read from {@link Properties} whose
 * keys are the accessors' names. The timeouts and the ping interval are in seconds.
 */
final class JabberEndpoint implements Endpoint {
  private final Properties properties;

  JabberEndpoint(Properties properties) {
    this.properties = properties;
  }

  @Override
  public String name() {
    return properties.getProperty("name");
  }

  String username() {
    return properties.getProperty("username");
  }

  String password() {
    return properties.getProperty("password");
  }

  String serviceName() {
    return properties.getProperty("serviceName");
  }

  String host() {
    return properties.getProperty("host");
  }

  /**
   * A missing port gives 5222. A present but empty or non-numeric value makes Integer.parseInt
   * throw NumberFormatException, and no range check is made here.
   */
  int port() {
    return Integer.parseInt(properties.getProperty("port", "5222"));
  }

  SecurityMode securityMode() {
    String securityMode = properties.getProperty("securityMode");
    // Enum.valueOf needs the exact constant name, so "required" throws IllegalArgumentException;
    // only an absent key yields null.
    return securityMode == null ? null : SecurityMode.valueOf(securityMode);
  }

  boolean allowEmptyUsername() {
    return flag("allowEmptyUsername", "false");
  }

  boolean enableCompression() {
    return flag("enableCompression", "false");
  }

  long connectTimeout() {
    return Long.parseLong(properties.getProperty("connectTimeout", "30"));
  }

  long connectTimeout(TimeUnit unit) {
    // Converts the stored seconds, e.g. the default 30 in TimeUnit.MILLISECONDS gives 30000; a
    // coarser unit truncates, so 90 seconds in MINUTES is 1.
    return unit.convert(connectTimeout(), TimeUnit.SECONDS);
  }

  long packetReplyTimeout() {
    return Long.parseLong(properties.getProperty("packetReplyTimeout", "5"));
  }

  long pingInterval() {
    return Long.parseLong(properties.getProperty("pingInterval", "1800"));
  }

  long pingInterval(TimeUnit unit) {
    return unit.convert(pingInterval(), TimeUnit.SECONDS);
  }

  String keystorePath() {
    return properties.getProperty("keystorePath");
  }

  String keystoreType() {
    return properties.getProperty("keystoreType");
  }

  String pkcs11Library() {
    return properties.getProperty("pkcs11Library");
  }

  String resourceName() {
    return properties.getProperty("resourceName");
  }

  boolean sendPresence() {
    return flag("sendPresence", "true");
  }

  boolean allowReconnection() {
    return flag("allowReconnection", "false");
  }

  boolean replyWithServiceResponse() {
    return flag("replyWithServiceResponse", "false");
  }

  boolean useObjectConverterOnServiceResponse() {
    return flag("useObjectConverterOnServiceResponse", "false");
  }

  /**
   * Boolean.parseBoolean is true only for "true" in any letter case, so "yes" or "1" reads as
   * false even where the default is true.
   */
  private boolean flag(String key, String defaultValue) {
    return Boolean.parseBoolean(properties.getProperty(key, defaultValue));
  }

  /**
   * How the connection uses TLS; a null mode is taken as {@link #DEFAULT}.
   */
  enum SecurityMode {
    REQUIRED, DISABLED, IF_POSSIBLE, DEFAULT
  }
}
