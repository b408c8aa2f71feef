// Stand-in for the Paper plugin meta: the name and version read from plugin.yml.
package io.papermc.paper.plugin.configuration;

public record PluginMeta(String getName, String getVersion, String getMainClass) {
}
