/*
 * Drives SmackMessageTrigger directly with a mocked Chat and hand-built messages, so no server or
 * connection is needed.
 */
package io.toro.martini.endpoint;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;

import java.util.concurrent.atomic.AtomicInteger;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;

/**
 * Tests when {@link SmackMessageTrigger} fires its trigger and when it sends no reply.
 */
public class SmackMessageTriggerTest {
  private final Chat chat = mock(Chat.class);

  private static Message message(String body) {
    Message message = new Message("bot@localhost", body);
    message.setFrom("alice@localhost/test");
    return message;
  }

  @Test
  public void sendsNoReplyWhenRepliesAreOffOrThereIsNothingToSay() {
    // These are three ways to stay silent: the one-argument constructor leaves replies off, a null
    // result has nothing to send, and a reply processor returning null cancels the reply.
    new SmackMessageTrigger<>(context -> "result").processMessage(chat, message("hi"));
    new SmackMessageTrigger<>(context -> null, true).processMessage(chat, message("hi"));
    new SmackMessageTrigger<>(context -> "result", true, result -> null)
        .processMessage(chat, message("hi"));

    verifyNoInteractions(chat);
  }

  @Test
  public void firesOnlyForBodiesInRemoteChats() {
    AtomicInteger fired = new AtomicInteger();
    SmackMessageTrigger<Object> trigger =
        new SmackMessageTrigger<>(context -> fired.incrementAndGet());

    // A message without a body must not fire the service.
    trigger.processMessage(chat, message(null));
    assertEquals(0, fired.get());
    // A chat this side created itself gets no listener; only a chat opened by the other party is
    // listened to, with the trigger as its listener.
    trigger.chatCreated(chat, true);
    verify(chat, never()).addMessageListener(any());
    trigger.chatCreated(chat, false);
    verify(chat).addMessageListener(trigger);
  }
}
