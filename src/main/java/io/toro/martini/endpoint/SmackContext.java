/*
 * Stores one received chat and message as named entries in a context that delegates to a fresh
 * MapContext. setMessage splits the message into separate string and error entries, so rules can
 * read fields such as body or sender without handling the Message type. The static type map gives
 * the declared class of every key, and the factory reports it as its context type map.
 */
package io.toro.martini.endpoint;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.XMPPError;

final class SmackContext extends DelegatingContext {
  private static final String KEY_CHAT = "chat";
  private static final String KEY_MESSAGE = "message";
  private static final String KEY_MESSAGE_BODY = "content";
  private static final String KEY_MESSAGE_ERROR = "error";
  private static final String KEY_MESSAGE_TO = "to";
  private static final String KEY_MESSAGE_FROM = "from";
  private static final String KEY_MESSAGE_SUBJECT = "subject";
  private static final String KEY_MESSAGE_LANGUAGE = "language";
  private static final String KEY_MESSAGE_THREADID = "threadId";

  /**
   * Declared value class per context key; copied into an ImmutableMap, so callers of getTypeMap
   * cannot change it.
   */
  private static final Map<String, Class> TYPE_MAP;

  static {
    Map<String, Class> typeMap = new HashMap<>();
    typeMap.put(KEY_CHAT, Chat.class);
    typeMap.put(KEY_MESSAGE, Message.class);
    typeMap.put(KEY_MESSAGE_BODY, String.class);
    typeMap.put(KEY_MESSAGE_ERROR, XMPPError.class);
    typeMap.put(KEY_MESSAGE_TO, String.class);
    typeMap.put(KEY_MESSAGE_FROM, String.class);
    typeMap.put(KEY_MESSAGE_SUBJECT, String.class);
    typeMap.put(KEY_MESSAGE_LANGUAGE, String.class);
    typeMap.put(KEY_MESSAGE_THREADID, String.class);
    TYPE_MAP = ImmutableMap.copyOf(typeMap);
  }

  SmackContext() {
    super(new MapContext());
  }

  static Map<String, Class> getTypeMap() {
    return TYPE_MAP;
  }

  void setChat(Chat chat) {
    put(KEY_CHAT, chat);
  }

  Chat getChat() {
    return (Chat) get(KEY_CHAT);
  }

  /**
   * The whole Message is stored first, then each field under its own key, so both forms can be
   * read from the context. The message must be non-null, because reading the body throws a
   * NullPointerException on null. Field values that are null are passed to put unchanged.
   */
  void setMessage(Message message) {
    put(KEY_MESSAGE, message);
    put(KEY_MESSAGE_BODY, message.getBody());
    put(KEY_MESSAGE_ERROR, message.getError());
    put(KEY_MESSAGE_TO, message.getTo());
    put(KEY_MESSAGE_FROM, message.getFrom());
    put(KEY_MESSAGE_SUBJECT, message.getSubject());
    put(KEY_MESSAGE_LANGUAGE, message.getLanguage());
    put(KEY_MESSAGE_THREADID, message.getThread());
  }

  Message getMessage() {
    return (Message) get(KEY_MESSAGE);
  }

  /**
   * Reads the key filled by setMessage; it returns whatever setMessage stored, and the trigger
   * only fires for messages whose body is non-null.
   */
  String getMessageBody() {
    return (String) get(KEY_MESSAGE_BODY);
  }

  String getMessageTo() {
    return (String) get(KEY_MESSAGE_TO);
  }

  String getMessageFrom() {
    return (String) get(KEY_MESSAGE_FROM);
  }

  String getMessageSubject() {
    return (String) get(KEY_MESSAGE_SUBJECT);
  }
}
