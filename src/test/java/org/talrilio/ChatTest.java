/*
 * Plays chat and command lines for four players through the Harness and reads each one's violation
 * level after a short wait. Talker speaks at a normal pace, Fast sends two lines at once, Parrot
 * repeats a line changed only in case and trailing space, and Typist sends the same command twice.
 */
package org.talrilio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Chat spam (too fast, repeated) and command spam are flagged; plain talk is not. */
class ChatTest {

    @TempDir
    Path dir;

    @Test
    void spamIsFlaggedAndPlainTalkIsNot() {
        try (Harness h = Harness.start(dir)) {
            h.play("join Talker", "join Fast", "join Parrot", "join Typist",
                    "chat Talker hello", "chat Fast one", "chat Fast two", "chat Parrot hi",
                    "cmd Typist sentinel", "cmd Typist sentinel");
            // The one-second pause spaces Talker's two lines, so pace alone cannot flag them.
            Harness.sleep(1000);
            h.play("chat Talker how are you", "chat Parrot Hi ");
            // One tick lets work queued for the next tick run before the levels are read.
            h.server.advance(1);
            assertEquals(0.0, h.vl("Talker", "chat-spam"));
            assertTrue(h.printed("[chat] <Talker> how are you"));
            assertEquals(1.0, h.vl("Fast", "chat-spam"));
            assertEquals(1.0, h.vl("Parrot", "chat-spam"));
            assertEquals(1.0, h.vl("Typist", "command-spam"));
        }
    }
}
