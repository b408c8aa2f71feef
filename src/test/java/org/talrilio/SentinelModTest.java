/*
 * Tests the client mod on a client rooted in a temp game directory holding two mod jars, one
 * nesting a third. Start registers the payload channel both ways with a receiver. A challenge sent
 * to the client must be answered with an encrypted body naming the session, nonce, player and
 * top-level mod ids, while malformed or foreign packets, or a missing player, get no answer.
 * ModCollector lists the resource and shader pack folders.
 */
package org.talrilio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import com.google.gson.JsonObject;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.client.Client;

class SentinelModTest {

    @TempDir
    Path dir;
    Client client;

    /** Mods "alpha" (nesting "nested") and "beta" in the game dir, then the host starts. */
    @BeforeEach
    void start() throws Exception {
        Path mods = Files.createDirectories(dir.resolve("mods"));
        // a.jar declares 'nested' under META-INF/jars, so it counts as nested, not top level.
        Files.write(mods.resolve("a.jar"), jar("alpha", "META-INF/jars/n.jar", jar("nested", null, null)));
        Files.write(mods.resolve("b.jar"), jar("beta", null, null));
        client = new Client(dir);
        client.start();
    }

    /**
     * Builds an in-memory jar holding fabric.mod.json with the id and, when nested is given, a
     * jars list naming nestedName, plus an entry of that name with the nested bytes.
     */
    static byte[] jar(String id, String nestedName, byte[] nested) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes)) {
            String jars = nested == null ? "" : ",\"jars\":[{\"file\":\"" + nestedName + "\"}]";
            out.putNextEntry(new JarEntry("fabric.mod.json"));
            out.write(("{\"id\":\"" + id + "\"" + jars + "}").getBytes(StandardCharsets.UTF_8));
            if (nested != null) {
                out.putNextEntry(new JarEntry(nestedName));
                out.write(nested);
            }
        }
        return bytes.toByteArray();
    }

    @Test
    void startRegistersThePayloadBothWaysAndAReceiver() {
        assertEquals(Set.of(Client.CHANNEL), PayloadTypeRegistry.playS2C().ids());
        assertEquals(Set.of(Client.CHANNEL), PayloadTypeRegistry.playC2S().ids());
        assertNotNull(ClientPlayNetworking.receiver(Client.CHANNEL));
    }

    @Test
    void aChallengeIsAnsweredWithTheTopLevelMods() throws Exception {
        UUID player = UUID.randomUUID();
        client.player(player);
        Client.Challenge challenge = client.challenge();

        Client.Received got = client.received().get(0);
        assertTrue(got.passed(), got.failure());
        // Opened with the challenge's own private key and HMAC secret.
        JsonObject body = Client.open(got.response().get("ciphertext").getAsString(),
                challenge.keys().getPrivate(), challenge.hmacSecret());
        assertEquals(challenge.sessionId(), body.get("sessionId").getAsString());
        assertEquals(challenge.nonce(), body.get("nonce").getAsString());
        assertEquals(player.toString(), body.get("playerUuid").getAsString());
        List<String> mods = new ArrayList<>();
        body.getAsJsonArray("mods").forEach(id -> mods.add(id.getAsString()));
        mods.sort(null);
        // Sorted because order is not checked; 'nested' is absent and the mod itself is listed as
        // 'sentinel'.
        assertEquals(List.of("alpha", "beta", "sentinel"), mods);
    }

    @Test
    void otherPacketsAndNoPlayerGetNoResponse() throws Exception {
        JsonObject noNonce = client.challenge().json();
        noNonce.remove("nonce");
        client.send(noNonce.toString());
        client.send("{\"type\":\"PING\"}");
        client.send("not json");
        client.player(null);
        client.challenge();
        // The one answer is to the first challenge, sent without a player() call; every later
        // packet, the null-player challenge included, goes unanswered.
        assertEquals(1, client.received().size());
    }

    @Test
    void listsTheResourceAndShaderPackFolders() throws Exception {
        ModCollector collector = new ModCollector();
        // No shaderpacks folder exists yet, and the result is an empty list.
        assertEquals(List.of(), collector.getShaderPacks());
        Files.createFile(Files.createDirectories(dir.resolve("resourcepacks")).resolve("r.zip"));
        Files.createFile(Files.createDirectories(dir.resolve("shaderpacks")).resolve("s.zip"));
        // Only file names are returned, read from folders under the game directory.
        assertEquals(List.of("r.zip"), collector.getResourcePacks());
        assertEquals(List.of("s.zip"), collector.getShaderPacks());
    }
}
