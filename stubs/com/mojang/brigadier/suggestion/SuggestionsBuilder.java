// Stand-in for Brigadier's suggestions builder.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Keeps bare texts with no input or range, unlike Brigadier's builder.
 */
public final class SuggestionsBuilder {

    private final List<String> texts = new ArrayList<>();

    public SuggestionsBuilder suggest(final String text) {
        texts.add(text);
        return this;
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(new Suggestions(List.copyOf(texts)));
    }
}
