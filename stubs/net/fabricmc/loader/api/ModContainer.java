// Stand-in for Fabric Loader's ModContainer: only what the mod calls.
package net.fabricmc.loader.api;

import java.util.Collection;
import java.util.List;

import net.fabricmc.loader.api.metadata.ModMetadata;

/** A loaded mod: its metadata and the mods its jar nests. */
public final class ModContainer {

    private final ModMetadata metadata;
    private final List<ModContainer> contained;

    ModContainer(ModMetadata metadata, List<ModContainer> contained) {
        this.metadata = metadata;
        this.contained = List.copyOf(contained);
    }

    public ModMetadata getMetadata() {
        return metadata;
    }

    /** The mods nested directly in this one's jar (its "jars" entries). */
    public Collection<ModContainer> getContainedMods() {
        return contained;
    }
}
