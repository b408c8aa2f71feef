/*
 * Flags a chat message that arrives sooner than a configured delay after the same player's
 * previous message, or whose lowercased, trimmed text matches one of their last few messages. Both
 * tests use per-player state stored under "chat"; bypassing players are ignored entirely.
 */
package org.talrilio.checks.chat;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

import org.talrilio.api.check.Check;
import org.talrilio.api.check.CheckCategory;
import org.talrilio.api.data.PlayerProfile;

public final class ChatSpamCheck extends Check {

    private static final class ChatState {
        private long lastMessage;
        private final Deque<String> recent = new ArrayDeque<>();
    }

    public ChatSpamCheck() {
        super("chat-spam", CheckCategory.CHAT, "Chat messages sent too fast or repeated");
    }

    @Override
    public void onChat(final PlayerProfile profile, final String message) {
        if (profile.bypassing()) {
            return;
        }
        ChatState chat = state(profile, "chat", ChatState::new);
        long now = System.currentTimeMillis();

        long minDelay = settings().getLong("min-delay-millis", 900);
        // A zero timestamp means no earlier message, so the first is never flagged. With the
        // default of 900, messages at 1000 ms and 1600 ms are 600 ms apart and get flagged. The
        // timestamp is updated even when a message is flagged.
        if (chat.lastMessage != 0 && now - chat.lastMessage < minDelay) {
            flag(profile, 1.0, "sent two messages " + (now - chat.lastMessage)
                    + "ms apart, minimum " + minDelay + "ms");
        }
        chat.lastMessage = now;

        String normalized = message.toLowerCase(Locale.ROOT).trim();
        int window = settings().getInt("duplicate-window", 4);
        // The repeat test runs before the message is added, and the deque is trimmed afterwards to
        // at most window entries. With a window of 4, only the last four messages count. With a
        // window of zero or less, the deque is emptied every time and repeats are never flagged.
        if (chat.recent.contains(normalized)) {
            flag(profile, 1.0, "repeated a message within the last " + window + " messages");
        }
        chat.recent.addLast(normalized);
        while (chat.recent.size() > window) {
            chat.recent.removeFirst();
        }
    }
}
