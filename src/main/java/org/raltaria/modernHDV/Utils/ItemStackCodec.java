package org.raltaria.modernHDV.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;
import org.raltaria.modernHDV.ModernHDV;

/**
 * Turns an ItemStack into the bytes stored in the database, and back, through the Bukkit object
 * streams.
 */
public class ItemStackCodec {

    public static byte[] toBytes(ItemStack item) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
            out.writeObject(item);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to encode item", e);
        }
        return bytes.toByteArray();
    }

    /**
     * Throws a RuntimeException when the bytes are not a readable ItemStack.
     */
    public static ItemStack fromBytes(byte[] bytes) {
        try (BukkitObjectInputStream in = new BukkitObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (ItemStack) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Unable to decode item", e);
        }
    }

    /**
     * Like fromBytes, but logs the auction id and gives null instead of throwing.
     */
    public static ItemStack fromBytesOrNull(byte[] bytes, ModernHDV modernHDV, long id) {
        try {
            return fromBytes(bytes);
        } catch (RuntimeException e) {
            modernHDV.logAuctionItemBytesInvalid(id);
            return null;
        }
    }
}
