package org.talrilio;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

/**
 * Client entry point — registers the modguard:verify payload and
 * answers server challenges with the list of installed mods.
 */
public class SentinelMod implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // Register our custom payload type
        PayloadTypeRegistry.playS2C().register(RawPayload.ID, RawPayload.CODEC);
        // Both directions are registered because the response goes back on the same
        // modguard:verify channel.
        PayloadTypeRegistry.playC2S().register(RawPayload.ID, RawPayload.CODEC);

        ChallengeHandler handler = new ChallengeHandler();

        // Challenges arrive on modguard:verify and are handled on the client thread
        ClientPlayNetworking.registerGlobalReceiver(
                RawPayload.ID,
                (payload, context) -> {
                    // Handling is queued through context.client().execute, so handle runs as a
                    // client task rather than inside the receiver callback.
                    context.client().execute(() -> handler.handle(payload.data()));
                }
        );

        SentinelLog.info("Sentinel initialised — listening on modguard:verify");
    }
}
