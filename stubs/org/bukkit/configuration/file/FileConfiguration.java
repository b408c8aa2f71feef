// Stand-in for a Paper file configuration: a root section with options.
package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {

    /** The options of this configuration. */
    public final class Options {

        /** When true, getKeys also lists the paths of the defaults. */
        public Options copyDefaults(final boolean value) {
            FileConfiguration.this.copyDefaults(value);
            return this;
        }
    }

    private final Options options = new Options();

    public Options options() {
        return options;
    }
}
