// Stand-in for the Bukkit API type org.bukkit.util.io.BukkitObjectOutputStream, written for the plug-in's own build; not the real server.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/** Writes item stacks (Serializable here) as Java object bytes. */
public class BukkitObjectOutputStream extends ObjectOutputStream {
    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
    }
}
