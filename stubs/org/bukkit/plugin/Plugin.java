// Stand-in for the Paper plugin interface: what the project reads from its own plugin.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {

    String getName();

    Logger getLogger();

    File getDataFolder();

    PluginMeta getPluginMeta();

    FileConfiguration getConfig();

    void reloadConfig();

    void saveResource(String resourcePath, boolean replace);

    InputStream getResource(String filename);
}
