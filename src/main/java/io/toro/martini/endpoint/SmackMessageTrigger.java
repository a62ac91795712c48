package io.toro.martini.endpoint;

import com.google.common.base.Preconditions;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link SmackMessageTrigger} is the XMPP-centric glue that connects Smack's
 * {@link org.jivesoftware.smack.chat.Chat}s (or
 * {@link org.jivesoftware.smack.packet.Message}s) to a Martini {@link Trigger}.
 *
 * This class implements the implementation details so that {@link Trigger Trigger's}
 * {@link io.toro.martini.rule.Rule Rule's} can focus on describing the logic of processing
 * {@link Message}s.
 *
 * In particular, the {@link SmackMessageTrigger} tracks the {@link Chat}s that
 * it registers to so they can be released when the trigger is stopped.
 */
class SmackMessageTrigger<T> implements DeferredTrigger<T>, ChatManagerListener,
        ChatMessageListener {
  private static final Logger logger = LoggerFactory.getLogger(SmackMessageTrigger.class);

  /**
   * Never null; checked in the main constructor.
   */
  private final Trigger<T> trigger;
  /**
   * Copy-on-write so chats can be added by listener threads while stop() iterates.
   */
  private final Set<Chat> chatRegistry;
  private final SmackReplyProcessor replyProcessor;
  private final boolean shouldReply;

  /**
   * Create a {@link SmackMessageTrigger}.
   *
   * This constructor assumes that the results of firing the trigger should not be sent
   * to the original chat.
   *
   * To allow the results to be sent to the original chat, refer to
   * {@link #SmackMessageTrigger(Trigger, boolean)}.
   *
   * This constructor also assumes that we do not want to process the response from rules in any
   * way.
   * To process the response from rules, refer to
   * {@link #SmackMessageTrigger(Trigger, boolean, SmackReplyProcessor)}.
   *
   * @param trigger the mandatory {@link Trigger} that defines the logic of processing messages.
   *                Note that this parameter cannot be null.
   */
  SmackMessageTrigger(Trigger<T> trigger) {
    this(trigger, false);
  }

  /**
   * Create a {@link SmackMessageTrigger}.
   *
   * This constructor also assumes that we do not want to process the response from rules in any
   * way.
   * To process the response from rules, refer to
   * {@link #SmackMessageTrigger(Trigger, boolean, SmackReplyProcessor)}.
   *
   * @param trigger the mandatory {@link Trigger} that defines the logic of processing messages.
   *                Note that this parameter cannot be null.
   * @param shouldReply if true, instructs the {@link SmackMessageTrigger} to reply to chats
   *                    with the non-null results returned by each {@link Trigger#fire(Context)}
   *                    invocation.
   */
  SmackMessageTrigger(Trigger<T> trigger, boolean shouldReply) {
    this(trigger, shouldReply, null);
  }

  /**
   * The main constructor.
   *
   * @param trigger the mandatory {@link Trigger} that defines the logic of processing messages.
   *                Note that this parameter cannot be null.
   * @param shouldReply if true, instructs the {@link SmackMessageTrigger} to reply to chats
   *                    with the non-null results returned by each {@link Trigger#fire(Context)}
   *                    invocation.
   *
   * @param replyProcessor an optional {@link SmackReplyProcessor} that returns a response as a
   *                       {@link String}. If it returns null, no reply is sent.
   */
  SmackMessageTrigger(Trigger<T> trigger,
                      boolean shouldReply,
                      SmackReplyProcessor replyProcessor) {
    this.trigger = Preconditions.checkNotNull(trigger, "null trigger");
    this.shouldReply = shouldReply;
    // May be null, in which case replies use result.toString().
    this.replyProcessor = replyProcessor;
    this.chatRegistry = new CopyOnWriteArraySet<>();
  }

  @Override
  public void chatCreated(Chat chat, boolean createdLocally) {
    // Only chats opened by the remote side get this trigger; local chats are skipped and never
    // tracked.
    if (createdLocally) {
      // rules are intentionally not added in chats that are created locally in the running app
      logger.debug("Local chat '{}' was created. Trigger '{}' is intentionally not added in it "
          + "(i.e., will not respond to messages sent in this thread)", chat, this);
      return;
    }

    logger.info("Registered '{}' to created chat '{}'", trigger, chat);
    // Registered before tracking, so a chat is only in the registry once it has this listener.
    chat.addMessageListener(this);

    // track the chats so they can be released in stop()
    chatRegistry.add(chat);
  }

  @Override
  public void processMessage(Chat chat, Message message) {
    // Messages without a body, such as state notifications, do not fire the trigger.
    if (message.getBody() == null) {
      logger.trace("Message body from chat '{}' is null, so the trigger '{}' is not fired",
          chat, trigger);
      return;
    }

    SmackContext context = new SmackContext();
    context.setChat(chat);
    context.setMessage(message);

    T result = fire(context);

    // A reply is sent only when replies are enabled and the result is non-null; a processor
    // returning null also suppresses it.
    if (shouldReply) {
      if (result != null) {
        String reply = result.toString();
        if (replyProcessor != null) {
          reply = replyProcessor.apply(result);
          if (reply == null) {
            return;
          }
        }

        try {
          chat.sendMessage(reply);
        } catch (SmackException.NotConnectedException e) {
          logger.error("Tried to send reply '{}' from '{}', but failed because the chat is no "
                  + "longer connected", result, trigger, e);
        }
      }
    }
  }

  @Override
  public T fire(Context context) {
    return trigger.fire(context);
  }

  @Override
  public void stop(Runnable callback) {
    // Returns without running the callback when no chats were registered.
    if (chatRegistry.isEmpty()) {
      // no chats to release
      return;
    }

    for (Chat chat : chatRegistry) {
      // unregister this trigger from the chat
      chat.removeMessageListener(this);
    }
    // Cleared after listeners are removed so a second stop() finds nothing and skips the callback.
    chatRegistry.clear();
    callback.run();
  }
}
