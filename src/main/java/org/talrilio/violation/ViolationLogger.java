/*
 * Buffers formatted violation lines in memory and writes them in batches to a single append-only
 * log file, which rotate() deletes whole once it is old enough. append() touches the queue only
 * under its lock. flush() drains the queue under the same lock and does the disk write outside it,
 * so producers do not wait on the file write. Nothing reaches disk until flush() is called.
 */
package org.talrilio.violation;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.talrilio.api.violation.Violation;
import org.talrilio.config.SentinelConfig;

/**
 * Queues violation lines and appends them to a log file on each flush.
 */
public final class ViolationLogger {

    private static final DateTimeFormatter STAMP = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    private final Path directory;
    private final SentinelConfig config;
    private final Logger logger;
    private final Deque<String> pending = new ArrayDeque<>();

    public ViolationLogger(final Path directory, final SentinelConfig config,
                           final Logger logger) {
        this.directory = directory;
        this.config = config;
        this.logger = logger;
    }

    public void append(final Violation violation) {
        // The logging.file flag is read per violation, so lines queued before it is turned off are
        // still written by the next flush.
        if (!config.flag("logging.file", true)) {
            return;
        }
        String line = STAMP.format(Instant.ofEpochMilli(violation.timestamp()))
                + " | " + violation.playerName()
                + " | " + violation.check()
                + " | vl=" + String.format(Locale.ROOT, "%.2f", violation.total())
                + " | ping=" + violation.ping()
                + " | tps=" + String.format(Locale.ROOT, "%.1f", violation.tps())
                + " | " + violation.details() + System.lineSeparator();
        synchronized (pending) {
            pending.addLast(line);
        }
    }

    /** Write queued entries to disk. Safe to call from an async task. */
    public void flush() {
        StringBuilder batch = new StringBuilder();
        synchronized (pending) {
            if (pending.isEmpty()) {
                return;
            }
            while (!pending.isEmpty()) {
                // The whole queue is drained in arrival order into one string, so the file is
                // opened once per flush.
                batch.append(pending.removeFirst());
            }
        }
        try {
            Files.createDirectories(directory);
            // The file name is read from config on each flush, so a renamed file takes effect from
            // the next batch.
            Path file = directory.resolve(config.text("logging.file-name", "violations.log"));
            Files.writeString(file, batch.toString(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        } catch (IOException exception) {
            // Drained lines are not put back in the queue, so this warning is all that remains of
            // a failed batch.
            logger.log(Level.WARNING, "could not write the violation log", exception);
        }
    }

    /** Delete the log once it was last modified longer ago than the configured retention. */
    public void rotate() {
        int keepDays = config.integer("logging.keep-days", 14);
        // A keep-days value of zero or less turns rotation off.
        if (keepDays <= 0) {
            return;
        }
        Path file = directory.resolve(config.text("logging.file-name", "violations.log"));
        try {
            if (!Files.exists(file)) {
                return;
            }
            long age = System.currentTimeMillis()
                    - Files.getLastModifiedTime(file).toMillis();
            // The long literal makes the product long, so large day counts do not overflow int; 14
            // days is 1,209,600,000 ms.
            if (age < keepDays * 86_400_000L) {
                return;
            }
            Files.deleteIfExists(file);
        } catch (IOException exception) {
            logger.log(Level.WARNING, "could not rotate the violation log", exception);
        }
    }
}
