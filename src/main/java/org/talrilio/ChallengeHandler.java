/*
 * Reads a server JSON message and, when its type is CHALLENGE, replies with an encrypted list of
 * installed mods. The challenge fields, the local player's UUID and the mod IDs from ModCollector
 * go to ResponseBuilder. The ciphertext it returns is wrapped in a JSON RESPONSE and sent back on
 * the RawPayload channel. One collector and one builder are created with the handler and reused
 * for every challenge. Any exception on the way is caught and logged, so a malformed packet gets
 * no reply.
 */
package org.talrilio;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_310;

public class ChallengeHandler {

    private final ModCollector   collector;
    private final ResponseBuilder builder;

    public ChallengeHandler() {
        this.collector = new ModCollector();
        this.builder   = new ResponseBuilder();
    }

    public void handle(byte[] data) {
        try {
            String json = new String(data, StandardCharsets.UTF_8);
            // Only the first 80 characters are logged, and Math.min keeps substring in range, so a
            // 30-character message is logged whole.
            SentinelLog.info("Received packet: " + json.substring(0, Math.min(json.length(), 80)));

            JsonObject msg = JsonParser.parseString(json).getAsJsonObject();

            if (!msg.has("type") || !"CHALLENGE".equals(msg.get("type").getAsString())) {
                SentinelLog.info("Not a CHALLENGE packet, ignoring");
                return;
            }

            // These four fields are required: if one is missing, get returns null and getAsString
            // throws, which the catch below turns into a log line with no reply.
            String sessionId       = msg.get("sessionId").getAsString();
            String nonce           = msg.get("nonce").getAsString();
            String publicKey       = msg.get("publicKey").getAsString();
            String hmacSecret      = msg.get("hmacSecret").getAsString();
            // A challenge without protocolVersion is treated as version 1, and the same value is
            // echoed in the response.
            int    protocolVersion = msg.has("protocolVersion") ? msg.get("protocolVersion").getAsInt() : 1;

            SentinelLog.challengeReceived(sessionId);

            class_310 mc = class_310.method_1551();
            // With this field null no UUID can be read for the next step, so the handler stops
            // without replying.
            if (mc.field_1724 == null) {
                SentinelLog.warn("Player is null — cannot respond");
                return;
            }
            String playerUuid = mc.field_1724.method_5667().toString();

            List<String> mods = collector.getMods();
            SentinelLog.info("Collected " + mods.size() + " mods, building response...");

            String ciphertext = builder.build(
                    sessionId, nonce, publicKey, hmacSecret,
                    playerUuid, mods, protocolVersion
            );

            // A null ciphertext means no response is sent at all.
            if (ciphertext == null) {
                SentinelLog.error("Encryption returned null — cannot respond");
                return;
            }

            JsonObject response = new JsonObject();
            response.addProperty("type",            "RESPONSE");
            // The reply carries the challenge's sessionId and protocolVersion unchanged next to
            // the ciphertext.
            response.addProperty("sessionId",       sessionId);
            response.addProperty("ciphertext",      ciphertext);
            response.addProperty("protocolVersion", protocolVersion);

            byte[] payload = response.toString().getBytes(StandardCharsets.UTF_8);
            SentinelLog.info("Sending response (" + payload.length + " bytes)...");
            ClientPlayNetworking.send(new RawPayload(payload));
            SentinelLog.responseSent(sessionId, mods.size());

        } catch (Exception e) {
            SentinelLog.error("Exception in ChallengeHandler: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            e.printStackTrace();
        }
    }
}
