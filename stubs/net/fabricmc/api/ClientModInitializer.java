// Stand-in for Fabric's ClientModInitializer: only what the mod calls.
package net.fabricmc.api;

/** A mod's client entrypoint, named under "entrypoints"/"client" in its fabric.mod.json. */
public interface ClientModInitializer {

    /** Called once by the client host after it has loaded the mods. */
    void onInitializeClient();
}
