package org.talrilio;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import org.bukkit.configuration.file.YamlConfiguration;
import org.talrilio.player.SentinelPlayer;

import standin.server.Console;
import standin.server.StandInServer;

/**
 * The plugin on the stand-in server in a temporary folder, as a user starts it, with the shipped
 * config.yml and some values changed. Unless a test sets them back: no join exemption, no bot
 * guard and no timer check (tests send moves faster than a client would), and no lag exemption.
 */
final class Harness implements AutoCloseable {

    final StandInServer server;
    final Sentinel sentinel;

    private Harness(final Path dir) {
        server = new StandInServer(dir, new PrintStream(OutputStream.nullOutputStream()));
        server.start();
        sentinel = (Sentinel) ((SentinelPlugin) server.plugin("Sentinel")).api();
    }

    /** Settings are path and value pairs over the shipped config.yml. */
    static Harness start(final Path dir, final Object... settings) {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new InputStreamReader(
                Objects.requireNonNull(Harness.class.getResourceAsStream("/config.yml")), StandardCharsets.UTF_8));
        config.set("exemptions.join-millis", 0);
        config.set("bot.enabled", false);
        config.set("checks.timer.enabled", false);
        config.set("performance.min-tps", 0.0);
        for (int index = 0; index < settings.length; index += 2) {
            config.set((String) settings[index], settings[index + 1]);
        }
        File folder = dir.resolve("plugins/Sentinel").toFile();
        folder.mkdirs();
        try {
            config.save(new File(folder, "config.yml"));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return new Harness(dir);
    }

    /** Plays console lines, as typed at the stand-in server. */
    Harness play(final String... lines) {
        for (String line : lines) {
            Console.perform(server, line);
        }
        return this;
    }

    SentinelPlayer profile(final String name) {
        return sentinel.players().find(name).orElseThrow();
    }

    double vl(final String name, final String check) {
        return profile(name).violations(check);
    }

    /** Output lines that contain the text. */
    List<String> lines(final String text) {
        return server.output().stream().filter(line -> line.contains(text)).toList();
    }

    boolean printed(final String text) {
        return !lines(text).isEmpty();
    }

    static void sleep(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        server.stop();
    }
}
