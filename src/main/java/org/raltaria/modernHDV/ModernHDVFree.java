/*
 * Free edition of the plugin. It names itself "Free" and, in its migration hook, removes storage
 * auto-transfer settings from the plugin config.
 */
package org.raltaria.modernHDV;

import org.bukkit.configuration.ConfigurationSection;

public class ModernHDVFree extends ModernHDV {

    @Override
    protected String editionName() {
        return "Free";
    }

    @Override
    protected void configMigrationDdbTransfer() {
        boolean changed = false;

        if (getConfig().isSet("storage.auto-transfer-on-storage-change")) {
            getConfig().set("storage.auto-transfer-on-storage-change", null);
            changed = true;
        }

        if (getConfig().isSet("storage.auto-transfer-test")) {
            getConfig().set("storage.auto-transfer-test", null);
            changed = true;
        }

        ConfigurationSection storage = getConfig().getConfigurationSection("storage");
        // An empty storage section is removed even if neither key was present.
        if (storage != null && storage.getKeys(false).isEmpty()) {
            getConfig().set("storage", null);
            changed = true;
        }

        // The config is saved only when something was removed, so an unchanged config is not
        // rewritten.
        if (changed) {
            saveConfig();
        }
    }
}
