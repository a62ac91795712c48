/*
 * Turns a trigger result into the reply text, or null for no reply.
 */
package io.toro.martini.endpoint;

import java.util.function.Function;

interface SmackReplyProcessor<T> extends Function<T, String> {
  @Override
  String apply(T input);
}
