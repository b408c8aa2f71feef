// Stand-in for the Minecraft client with Fabric Loader, joined to a stand-in server that challenges it on modguard:verify.
package standin.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.class_8710;

/**
 * A client that loads the mods of a game dir, runs the client entrypoints of the mods on the class
 * path, and is connected to a stand-in server. The server sends challenges (or any text) on
 * {@code modguard:verify} and opens and checks the answers by the layout that
 * {@code org.talrilio.ResponseBuilder} documents.
 *
 * <p>Console: {@code stubs/client [game dir] < script.txt}, one action a line:
 * {@code challenge}, {@code send <text>} (the text runs to the end of the line),
 * {@code player <uuid>|none}, {@code stop}; {@code #} starts a comment (in a {@code send} line only
 * at its start). Client tasks run on the console thread after each action, in order.
 */
public final class Client {

    /** The channel the server challenges on. */
    public static final class_2960 CHANNEL = class_2960.method_60655("modguard", "verify");
    private static final int PROTOCOL_VERSION = 1;
    private static final int HMAC_BYTES = 32;

    private final Path gameDir;
    private final SecureRandom random = new SecureRandom();
    private final List<Received> received = new ArrayList<>();
    private class_310 client;
    private Challenge pending;

    /** A challenge the server sent, with what it keeps to check the answer. */
    public record Challenge(String sessionId, String nonce, String hmacSecret, int protocolVersion, KeyPair keys) {

        /** The CHALLENGE packet. */
        public JsonObject json() {
            JsonObject json = new JsonObject();
            json.addProperty("type", "CHALLENGE");
            json.addProperty("sessionId", sessionId);
            json.addProperty("nonce", nonce);
            json.addProperty("publicKey", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
            json.addProperty("hmacSecret", hmacSecret);
            json.addProperty("protocolVersion", protocolVersion);
            return json;
        }
    }

    /**
     * A packet the server got on the channel: the packet (null if not JSON), its opened body (null
     * if it did not open) and why the checks failed (null if they passed).
     */
    public record Received(JsonObject response, JsonObject body, String failure) {

        public boolean passed() {
            return failure == null;
        }
    }

    public Client(Path gameDir) {
        this.gameDir = gameDir;
    }

    /**
     * Starts afresh: clears the stand-in registries, loads the mods of the game dir, gives the
     * player a random UUID, connects to the server and runs the client entrypoints.
     */
    public void start() throws IOException, ReflectiveOperationException {
        PayloadTypeRegistry.reset();
        ClientPlayNetworking.reset();
        received.clear();
        pending = null;
        client = class_310.start();
        client.field_1724 = new class_746(UUID.randomUUID());
        FabricLoader loader = FabricLoader.load(gameDir);
        ClientPlayNetworking.connect(this::serverReceive);

        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        for (URL url : Collections.list(classLoader.getResources("fabric.mod.json"))) {
            JsonObject metadata;
            try (InputStream in = url.openStream()) {
                metadata = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
            JsonObject entrypoints = metadata.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has("client")) {
                continue;
            }
            for (JsonElement name : entrypoints.getAsJsonArray("client")) {
                Class.forName(name.getAsString(), true, classLoader).asSubclass(ClientModInitializer.class)
                        .getDeclaredConstructor().newInstance().onInitializeClient();
            }
        }
        client.runTasks();
        System.out.println("[client] started: game dir " + gameDir + ", player "
                + client.field_1724.method_5667() + ", " + loader.getAllMods().size() + " mods loaded");
    }

    /** The server sends a fresh challenge (new 2048-bit RSA key pair, session, nonce and secret). */
    public Challenge challenge() throws GeneralSecurityException {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048, random);
        Challenge challenge = new Challenge(UUID.randomUUID().toString(), token(16), token(32),
                PROTOCOL_VERSION, rsa.generateKeyPair());
        pending = challenge;
        System.out.println("[server] challenge session=" + challenge.sessionId());
        serverSend(challenge.json().toString());
        return challenge;
    }

    /** The server sends any text on the channel. */
    public void send(String text) {
        System.out.println("[server] send " + text);
        serverSend(text);
    }

    /** Sets the player's UUID, or leaves the client without a player for null. */
    public void player(UUID uuid) {
        client.field_1724 = uuid == null ? null : new class_746(uuid);
        System.out.println("[client] player " + (uuid == null ? "none" : uuid));
    }

    /** Every packet the server got since start, oldest first. */
    public List<Received> received() {
        return Collections.unmodifiableList(received);
    }

    /**
     * Opens an answer by the layout that {@code org.talrilio.ResponseBuilder} documents and
     * returns its JSON body; throws if it does not open or its HMAC does not match.
     */
    public static JsonObject open(String ciphertext, PrivateKey key, String hmacSecret) throws GeneralSecurityException {
        byte[] wrappedKey;
        byte[] iv = new byte[12];
        byte[] sealed;
        try {
            ByteBuffer in = ByteBuffer.wrap(Base64.getDecoder().decode(ciphertext));
            wrappedKey = new byte[in.getShort() & 0xFFFF];
            in.get(wrappedKey).get(iv);
            sealed = new byte[in.remaining()];
            in.get(sealed);
        } catch (IllegalArgumentException | BufferUnderflowException e) {
            throw new GeneralSecurityException("ciphertext is not Base64 of the layout");
        }
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.DECRYPT_MODE, key,
                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        byte[] aesKey = rsa.doFinal(wrappedKey);
        if (aesKey.length != 32) {
            throw new GeneralSecurityException("wrapped key is not an AES-256 key");
        }
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, iv));
        byte[] plaintext = aes.doFinal(sealed);
        if (plaintext.length < HMAC_BYTES) {
            throw new GeneralSecurityException("plaintext is shorter than its HMAC");
        }
        byte[] body = Arrays.copyOfRange(plaintext, HMAC_BYTES, plaintext.length);
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(hmacSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        if (!MessageDigest.isEqual(Arrays.copyOf(plaintext, HMAC_BYTES), hmac.doFinal(body))) {
            throw new GeneralSecurityException("HMAC mismatch");
        }
        try {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new GeneralSecurityException("body is not a JSON object");
        }
    }

    /** The server's bytes go on the wire; the client reads them with the registered S2C codec. */
    private void serverSend(String text) {
        class_2540 wire = new class_2540();
        wire.method_52983(text.getBytes(StandardCharsets.UTF_8));
        class_8710 payload = PayloadTypeRegistry.playS2C().decode(CHANNEL, wire);
        ClientPlayNetworking.Context context = () -> client;
        if (!ClientPlayNetworking.deliver(payload, context)) {
            System.out.println("[client] no receiver for " + CHANNEL);
        }
        client.runTasks();
    }

    /** The client's payload goes on the wire with its C2S codec; the server reads the bytes. */
    private void serverReceive(class_8710 payload) {
        class_2540 wire = new class_2540();
        PayloadTypeRegistry.playC2S().encode(payload, wire);
        byte[] bytes = new byte[wire.readableBytes()];
        wire.method_52979(bytes);
        if (!CHANNEL.equals(payload.method_56479().id())) {
            System.out.println("[server] ignored a packet on " + payload.method_56479().id());
            return;
        }
        Received r = check(new String(bytes, StandardCharsets.UTF_8));
        received.add(r);
        StringBuilder line = new StringBuilder("[server] response session=")
                .append(r.response() == null ? null : text(r.response(), "sessionId"));
        if (r.body() != null) {
            JsonElement mods = r.body().get("mods");
            List<String> ids = new ArrayList<>();
            if (mods != null && mods.isJsonArray()) {
                mods.getAsJsonArray().forEach(id -> ids.add(id.isJsonPrimitive() ? id.getAsString() : id.toString()));
            }
            line.append(" player=").append(text(r.body(), "playerUuid")).append(" mods=").append(ids);
        }
        System.out.println(line.append(r.passed() ? " checks=passed" : " checks=FAILED (" + r.failure() + ")"));
    }

    /** Checks a packet against the open challenge; an answer to it closes it. */
    private Received check(String text) {
        JsonObject response;
        try {
            response = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return new Received(null, null, "not a JSON object");
        }
        Challenge c = pending;
        if (!"RESPONSE".equals(text(response, "type"))) {
            return new Received(response, null, "not a RESPONSE");
        }
        if (c == null || !c.sessionId().equals(text(response, "sessionId"))) {
            return new Received(response, null, "no open challenge for this session");
        }
        pending = null;
        JsonObject body;
        try {
            body = open(String.valueOf(text(response, "ciphertext")), c.keys().getPrivate(), c.hmacSecret());
        } catch (GeneralSecurityException e) {
            return new Received(response, null, "cannot open: " + e.getMessage());
        }
        String version = String.valueOf(c.protocolVersion());
        String player = client.field_1724 == null ? null : client.field_1724.method_5667().toString();
        String failure = !c.sessionId().equals(text(body, "sessionId")) ? "session mismatch"
                : !c.nonce().equals(text(body, "nonce")) ? "nonce mismatch"
                : player == null || !player.equals(text(body, "playerUuid")) ? "player mismatch"
                : !version.equals(text(body, "protocolVersion")) || !version.equals(text(response, "protocolVersion"))
                        ? "protocol version mismatch"
                : !body.has("mods") || !body.get("mods").isJsonArray() ? "no mod list"
                : null;
        return new Received(response, body, failure);
    }

    private static String text(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private String token(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return Base64.getEncoder().encodeToString(value);
    }

    /** Runs one console line; returns false for {@code stop}. */
    private boolean command(String line) {
        String text = line.strip();
        if (!text.startsWith("send ") && text.indexOf('#') >= 0) {
            text = text.substring(0, text.indexOf('#')).strip();
        }
        if (text.isEmpty()) {
            return true;
        }
        String[] parts = text.split("\\s+", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        try {
            boolean bare = arg.isEmpty();
            if (parts[0].equals("challenge") && bare) {
                challenge();
            } else if (parts[0].equals("send") && !bare) {
                send(arg);
            } else if (parts[0].equals("player") && !bare) {
                player(arg.equals("none") ? null : UUID.fromString(arg));
            } else if (parts[0].equals("stop") && bare) {
                System.out.println("[client] stopped");
                return false;
            } else {
                System.out.println("[client] unknown line: " + line);
            }
        } catch (Exception e) {
            System.out.println("[client] " + parts[0] + " failed: " + e);
        }
        return true;
    }

    public static void main(String[] args) throws Exception {
        Client host = new Client(Path.of(args.length > 0 ? args[0] : "run/client"));
        host.start();
        System.out.println("[client] lines: challenge | send <text> | player <uuid>|none | stop   (# comment)");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        boolean prompt = System.console() != null;
        while (true) {
            if (prompt) {
                System.out.print("> ");
                System.out.flush();
            }
            String line = in.readLine();
            if (line == null || !host.command(line)) {
                break;
            }
        }
    }
}
