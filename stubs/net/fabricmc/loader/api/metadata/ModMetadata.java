// Stand-in for Fabric Loader's ModMetadata: only what the mod calls.
package net.fabricmc.loader.api.metadata;

/** What a mod's fabric.mod.json says about it; here only its id. */
public final class ModMetadata {

    private final String id;

    public ModMetadata(String id) {
        this.id = id;
    }

    /** The mod id, e.g. {@code sentinel}. */
    public String getId() {
        return id;
    }
}
