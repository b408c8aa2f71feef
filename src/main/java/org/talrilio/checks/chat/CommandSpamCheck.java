/*
 * Flags a command sent less than a configured delay (350 ms by default) after the same player's
 * previous command, keeping the last time in per-player state under "commands"; bypassing players
 * are skipped.
 */
package org.talrilio.checks.chat;

import org.talrilio.api.check.Check;
import org.talrilio.api.check.CheckCategory;
import org.talrilio.api.data.PlayerProfile;

public final class CommandSpamCheck extends Check {

    private static final class CommandState {
        private long lastCommand;
    }

    public CommandSpamCheck() {
        super("command-spam", CheckCategory.CHAT, "Commands sent faster than a human can type");
    }

    @Override
    public void onCommand(final PlayerProfile profile, final String command) {
        if (profile.bypassing()) {
            return;
        }
        CommandState state = state(profile, "commands", CommandState::new);
        long now = System.currentTimeMillis();

        long minDelay = settings().getLong("min-delay-millis", 350);
        // Zero means no earlier command. The time is updated whether or not the command is
        // flagged, so three commands 200 ms apart flag the second and the third.
        if (state.lastCommand != 0 && now - state.lastCommand < minDelay) {
            flag(profile, 1.0, "sent two commands " + (now - state.lastCommand)
                    + "ms apart, minimum " + minDelay + "ms");
        }
        state.lastCommand = now;
    }
}
