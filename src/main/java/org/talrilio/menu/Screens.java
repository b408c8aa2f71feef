/*
 * Builds the plugin's inventory screens and hands each one to the menu service to open: a main
 * hub, a paged check toggle list, a player list sorted by violations, a per-player detail page and
 * an x-ray suspect list. Each screen is rebuilt from live data on every call. Click actions change
 * state and then call the same screen or a parent screen again, so both navigation and refresh are
 * a fresh render. Each action captures the sentinel, the viewer and any profile or page index as
 * they were when the screen was drawn.
 */
package org.talrilio.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.talrilio.Sentinel;
import org.talrilio.api.check.Check;
import org.talrilio.api.xray.XraySuspect;
import org.talrilio.player.SentinelPlayer;
import org.talrilio.util.Text;

/** Stateless menu definitions, all actions are recreated on rendering. */
public final class Screens {
    private Screens() {}

    /**
     * Three-row hub. Its lore lines read the counters once, when the screen is built, so the
     * figures shown only change when a click re-renders the hub.
     */
    public static void main(final Sentinel sentinel, final Player viewer) {
        final Menu menu = new Menu(Text.parse("<dark_gray>Sentinel"), 3);
        menu.item(10, Material.COMPARATOR, "<aqua>Checks",
            List.of("<gray>Enable or disable detections.",
                "<gray>Registered: <white>" + sentinel.checkManager().all().size()),
            ignored -> checks(sentinel, viewer, 0));
        menu.item(12, Material.PLAYER_HEAD, "<aqua>Players",
            List.of("<gray>Violation overview per player.",
                "<gray>Online: <white>" + sentinel.players().all().size()),
            ignored -> players(sentinel, viewer));
        menu.item(14, Material.DIAMOND_ORE, "<aqua>X-ray",
            List.of("<gray>Obfuscation: <white>" + (sentinel.xrayEngine().obfuscationEnabled() ? "on" : "off"),
                "<gray>Suspects: <white>" + sentinel.analytics().suspects().size()),
            ignored -> xray(sentinel, viewer));
        menu.item(16, Material.SPAWNER, "<aqua>Bot guard",
            List.of("<gray>State: <white>" + (sentinel.botGuard().enabled() ? "on" : "off"),
                "<gray>Blocked: <white>" + sentinel.botGuard().blockedConnections(),
                "<gray>Lockdown: <white>" + (sentinel.botGuard().lockdown() ? "yes" : "no"),
                "<gray>Pending captchas: <white>" + sentinel.botGuard().pendingCaptchas(),
                "",
                "<yellow>Click to toggle lockdown."),
            ignored -> {
                // Toggles lockdown. If it is active, 0L is passed; otherwise the configured
                // seconds are turned into milliseconds, so the default of 30 gives 30000. The hub
                // is then rebuilt so its lore shows the new state.
                sentinel.botGuard().lockdown(sentinel.botGuard().lockdown() ? 0L
                    : sentinel.config().integer("bot.connection.lockdown-seconds", 30) * 1000L);
                main(sentinel, viewer);
            });
        menu.item(22, Material.BARRIER, "<red>Close", List.of(), ignored -> viewer.closeInventory());
        menu.fill(Material.GRAY_STAINED_GLASS_PANE);
        sentinel.menus().open(viewer, menu);
    }

    /**
     * Shows at most 45 checks per page in a six-row menu, which leaves slots 45 to 53 free for
     * Previous, Back and Next.
     */
    public static void checks(final Sentinel sentinel, final Player viewer, final int page) {
        // Copies the registry into a list so checks can be picked by index across pages.
        final List<Check> all = new ArrayList<>(sentinel.checkManager().all());
        final int perPage = 45;
        // Ceiling division with at least one page: 100 checks give (100 + 44) / 45 = 3 pages, and
        // an empty registry still gives 1.
        final int pages = Math.max(1, (all.size() + perPage - 1) / perPage);
        // Clamps the requested page into range, so page 7 of 3 shows index 2 and a negative page
        // shows index 0.
        final int current = Math.max(0, Math.min(page, pages - 1));
        final Menu menu = new Menu(Text.parse("<dark_gray>Checks " + (current + 1) + "/" + pages), 6);
        for (int slot = 0; slot < perPage; slot++) {
            // Global index of the check for this slot. The loop stops at the first slot past the
            // end of the list, so the last page may be partly empty.
            final int itemIndex = current * perPage + slot;
            if (itemIndex >= all.size()) {
                break;
            }
            final Check check = all.get(itemIndex);
            // The state is captured when the screen is drawn. The click writes its inverse and
            // re-renders the same clamped page.
            final boolean enabled = check.enabled();
            menu.item(slot, enabled ? Material.LIME_DYE : Material.GRAY_DYE,
                (enabled ? "<green>" : "<red>") + check.name(),
                List.of("<gray>" + check.description(),
                    "<dark_gray>Category: <gray>" + check.category().id(),
                    "<dark_gray>Decay: <gray>" + check.settings().decayPerSecond() + "/s",
                    "<dark_gray>Maximum: <gray>" + check.settings().maxViolations(),
                    "",
                    "<yellow>Click to toggle."),
                ignored -> {
                    check.settings().enabled(!enabled);
                    checks(sentinel, viewer, current);
                });
        }
        // Arrows appear only when a neighbouring page exists, so the first page has no Previous
        // and the last page has no Next.
        if (current > 0) {
            menu.item(45, Material.ARROW, "<gray>Previous", List.of(), ignored -> checks(sentinel, viewer, current - 1));
        }
        if (current < pages - 1) {
            menu.item(53, Material.ARROW, "<gray>Next", List.of(), ignored -> checks(sentinel, viewer, current + 1));
        }
        menu.item(49, Material.BARRIER, "<red>Back", List.of(), ignored -> main(sentinel, viewer));
        sentinel.menus().open(viewer, menu);
    }

    public static void players(final Sentinel sentinel, final Player viewer) {
        final List<SentinelPlayer> all = new ArrayList<>(sentinel.players().all());
        // Sorts by total violations, highest first, so the 45 slots show the worst offenders and
        // any further profiles are left out.
        all.sort((left, right) -> Double.compare(right.totalViolations(), left.totalViolations()));
        final Menu menu = new Menu(Text.parse("<dark_gray>Players"), 6);
        for (int slot = 0; slot < Math.min(45, all.size()); slot++) {
            final SentinelPlayer profile = all.get(slot);
            // The click captures this profile object and opens its detail page.
            menu.item(slot, Material.PLAYER_HEAD,
                "<white>" + profile.name(),
                List.of("<gray>Violations: <white>" + Text.round(profile.totalViolations(), 1),
                    "<gray>Ping: <white>" + profile.ping() + "ms",
                    "<gray>Bot score: <white>" + Text.round(profile.botScore(), 0),
                    "<gray>Mining score: <white>" + Text.round(profile.mining().score(), 1),
                    "",
                    "<yellow>Click for details."),
                ignored -> player(sentinel, viewer, profile));
        }
        menu.item(49, Material.BARRIER, "<red>Back", List.of(), ignored -> main(sentinel, viewer));
        sentinel.menus().open(viewer, menu);
    }

    public static void player(final Sentinel sentinel, final Player viewer, final SentinelPlayer profile) {
        // Four-row detail page for one profile. Every button acts on the captured profile and then
        // redraws this page.
        final Menu menu = new Menu(Text.parse("<dark_gray>" + profile.name()), 4);
        final List<String> lore = new ArrayList<>();
        // One lore line per entry in the violation snapshot, rounded to one decimal, in the
        // snapshot's own iteration order.
        for (final Map.Entry<String, Double> entry : profile.violationSnapshot().entrySet()) {
            lore.add("<gray>" + entry.getKey() + ": <white>" + Text.round(entry.getValue(), 1));
        }
        // Keeps the lore from being empty when the profile has no entries.
        if (lore.isEmpty()) {
            lore.add("<gray>No violations.");
        }
        // Display-only item; no click action is passed.
        menu.item(11, Material.PAPER, "<aqua>Violations", lore);
        menu.item(13, Material.DIAMOND_PICKAXE, "<aqua>Mining",
            List.of("<gray>Blocks: <white>" + profile.mining().totalBlocks(),
                "<gray>Ores: <white>" + profile.mining().totalOres(),
                "<gray>Ore ratio: <white>" + Text.round(profile.mining().oreRatio()*100, 2) + "%",
                "<gray>Tunnel ratio: <white>" + Text.round(profile.mining().tunnelRatio()*100, 1) + "%",
                "<gray>Beeline ratio: <white>" + Text.round(profile.mining().beelineRatio()*100, 1) + "%",
                "<gray>Score: <white>" + Text.round(profile.mining().score(), 1)));
        menu.item(15, Material.SPAWNER, "<aqua>Bot guard",
            List.of("<gray>Score: <white>" + Text.round(profile.botScore(), 0),
                "<gray>Signals: <white>" + profile.signals(),
                "<gray>Verified: <white>" + (profile.verified() ? "yes" : "no"),
                "",
                "<yellow>Click to mark as verified."),
            ignored -> {
                // The bot guard is told first, then the profile's own flags are set, so the
                // redrawn page shows Verified: yes.
                sentinel.botGuard().verify(profile.uuid());
                // As /sentinel bot verify does, so the re-rendered screen shows the new state.
                profile.verified(true);
                profile.verifying(false);
                player(sentinel, viewer, profile);
            });
        menu.item(29, Material.LIME_DYE, "<green>Clear violations", List.of(), ignored -> {
            // Clears the profile's violations, then redraws so the lore shows the now-empty state.
            sentinel.violationService().clear(profile);
            player(sentinel, viewer, profile);
        });
        menu.item(31, Material.ENDER_EYE, "<aqua>Reveal hidden blocks", List.of(), ignored -> {
            sentinel.xrayEngine().revealAll(profile.player());
            player(sentinel, viewer, profile);
        });
        // Returns to the player list, which is sorted again from current totals.
        menu.item(33, Material.BARRIER, "<red>Back", List.of(), ignored -> players(sentinel, viewer));
        sentinel.menus().open(viewer, menu);
    }

    public static void xray(final Sentinel sentinel, final Player viewer) {
        // Suspects come in the order analytics returns them; only the first 45 are shown.
        final List<XraySuspect> suspects = sentinel.analytics().suspects();
        final Menu menu = new Menu(Text.parse("<dark_gray>X-ray suspects"), 6);
        for (int slot = 0; slot < Math.min(45, suspects.size()); slot++) {
            final XraySuspect suspect = suspects.get(slot);
            menu.item(slot, Material.DIAMOND_ORE,
                "<white>" + suspect.playerName(),
                List.of("<gray>Score: <white>" + Text.round(suspect.score(), 1),
                    "<gray>Blocks: <white>" + suspect.blocks(),
                    "<gray>Ores: <white>" + suspect.ores(),
                    "",
                    "<yellow>Click to remove from the list."),
                ignored -> {
                    // Removes the suspect by player and redraws the list, so the entry disappears
                    // from the next render.
                    sentinel.analytics().clear(suspect.player());
                    xray(sentinel, viewer);
                });
        }
        menu.item(49, Material.BARRIER, "<red>Back", List.of(), ignored -> main(sentinel, viewer));
        sentinel.menus().open(viewer, menu);
    }
}
