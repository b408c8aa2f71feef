// Stand-in for Fabric Loader's FabricLoader: only what the mod calls.
package net.fabricmc.loader.api;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * The loader: the game dir and every loaded mod, that is the built-ins, the mods on the class path
 * (each fabric.mod.json resource) and each jar in {@code <game dir>/mods} with, after it, the mods
 * its "jars" entries nest (at any depth).
 */
public final class FabricLoader {

    private static final List<String> BUILT_INS = List.of("java", "minecraft", "fabricloader");
    private static final String METADATA = "fabric.mod.json";

    private static volatile FabricLoader instance;

    private final Path gameDir;
    private final List<ModContainer> mods;

    private FabricLoader(Path gameDir, List<ModContainer> mods) {
        this.gameDir = gameDir;
        this.mods = Collections.unmodifiableList(mods);
    }

    /** The running loader; fails before the host has loaded one. */
    public static FabricLoader getInstance() {
        FabricLoader loader = instance;
        if (loader == null) {
            throw new IllegalStateException("No loader: the host has not loaded the mods");
        }
        return loader;
    }

    /** Every loaded mod, nested ones included. */
    public Collection<ModContainer> getAllMods() {
        return mods;
    }

    public Path getGameDir() {
        return gameDir;
    }

    // --- Host side (not part of the real API) ---

    /**
     * Loads the mods for a game dir (making it and its mods folder if missing) and makes this the
     * running loader. A mods jar that cannot be read is skipped with a line on standard error.
     */
    public static FabricLoader load(Path gameDir) throws IOException {
        Path modsDir = Files.createDirectories(gameDir.resolve("mods"));
        List<ModContainer> mods = new ArrayList<>();
        for (String id : BUILT_INS) {
            mods.add(new ModContainer(new ModMetadata(id), List.of()));
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (URL url : Collections.list(loader.getResources(METADATA))) {
            try (InputStream in = url.openStream()) {
                mods.add(new ModContainer(new ModMetadata(id(parse(in.readAllBytes()), url.toString())), List.of()));
            }
        }
        List<Path> jars;
        try (Stream<Path> files = Files.list(modsDir)) {
            jars = files.filter(p -> p.toString().endsWith(".jar") && Files.isRegularFile(p)).sorted().toList();
        }
        for (Path jar : jars) {
            try (InputStream in = Files.newInputStream(jar)) {
                addWithNested(mods, readJar(in, "mods/" + jar.getFileName()));
            } catch (IOException | RuntimeException e) {
                System.err.println("[loader] skipped mods/" + jar.getFileName() + ": " + e.getMessage());
            }
        }
        instance = new FabricLoader(gameDir, mods);
        return instance;
    }

    private static void addWithNested(List<ModContainer> mods, ModContainer mod) {
        mods.add(mod);
        for (ModContainer nested : mod.getContainedMods()) {
            addWithNested(mods, nested);
        }
    }

    /** Reads a mod jar: its fabric.mod.json and, through its "jars" entries, the jars it nests. */
    private static ModContainer readJar(InputStream in, String source) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        try (JarInputStream jar = new JarInputStream(in)) {
            for (JarEntry entry; (entry = jar.getNextJarEntry()) != null; ) {
                if (entry.getName().equals(METADATA) || entry.getName().endsWith(".jar")) {
                    entries.put(entry.getName(), jar.readAllBytes());
                }
            }
        }
        byte[] json = entries.get(METADATA);
        if (json == null) {
            throw new IOException(source + " has no " + METADATA);
        }
        JsonObject metadata = parse(json);
        List<ModContainer> contained = new ArrayList<>();
        if (metadata.has("jars")) {
            for (JsonElement nested : metadata.getAsJsonArray("jars")) {
                String file = nested.getAsJsonObject().get("file").getAsString();
                byte[] bytes = entries.get(file);
                if (bytes == null) {
                    throw new IOException(source + " names " + file + " in \"jars\" but does not hold it");
                }
                contained.add(readJar(new ByteArrayInputStream(bytes), source + "!/" + file));
            }
        }
        return new ModContainer(new ModMetadata(id(metadata, source)), contained);
    }

    private static JsonObject parse(byte[] json) {
        return JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String id(JsonObject metadata, String source) throws IOException {
        JsonElement id = metadata.get("id");
        if (id == null || !id.isJsonPrimitive() || id.getAsString().isEmpty()) {
            throw new IOException(source + ": " + METADATA + " has no id");
        }
        return id.getAsString();
    }
}
