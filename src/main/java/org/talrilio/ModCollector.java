/*
 * Gathers the IDs of mods loaded by Fabric, leaving out the SKIP entries and any mod bundled
 * inside another mod's container. It can also list the file names in the resourcepacks and
 * shaderpacks folders under the game directory. getMods makes two passes over the loader's mod
 * list: the first collects nested IDs, and the second filters against them.
 */
package org.talrilio;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

public class ModCollector {

    // Built-in entries that are not user-installed mods
    private static final List<String> SKIP = List.of(
            "java", "minecraft", "fabricloader"
    );

    public List<String> getMods() {
        Collection<ModContainer> allMods = FabricLoader.getInstance().getAllMods();

        // Collect all embedded mod IDs (bundled deps)
        Set<String> embedded = new HashSet<>();
        // All nested IDs are gathered before filtering because a bundled mod can come before its
        // parent in the loader's iteration order.
        for (ModContainer mod : allMods) {
            for (ModContainer nested : mod.getContainedMods()) {
                embedded.add(nested.getMetadata().getId());
            }
        }

        // Filter out skipped and embedded ones
        List<String> mods = new ArrayList<>();
        for (ModContainer mod : allMods) {
            String id = mod.getMetadata().getId();
            // Example: with minecraft, fabric-api and a nested fabric-api-base loaded, the result
            // is just [fabric-api].
            if (SKIP.contains(id))      continue;
            if (embedded.contains(id))  continue;
            mods.add(id);
        }
        return mods;
    }

    public List<String> getResourcePacks() {
        return listFolder(FabricLoader.getInstance().getGameDir().resolve("resourcepacks").toFile());
    }

    public List<String> getShaderPacks() {
        return listFolder(FabricLoader.getInstance().getGameDir().resolve("shaderpacks").toFile());
    }

    private List<String> listFolder(File dir) {
        List<String> names = new ArrayList<>();
        // A missing path or a plain file gives an empty list rather than null.
        if (dir == null || !dir.exists() || !dir.isDirectory()) return names;
        File[] files = dir.listFiles();
        // listFiles returns null on an I/O error, which is also treated as empty.
        if (files == null) return names;
        // Subdirectories are listed alongside files, in whatever order listFiles gives.
        for (File f : files) names.add(f.getName());
        return names;
    }
}
