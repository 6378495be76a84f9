// Stand-in for the Bukkit API type org.bukkit.Material, written for the plug-in's own build; not the real server.
package org.bukkit;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The item kinds the plug-in names, those of its items-categories.yml and a few common ones, with their stack sizes. */
public enum Material {
    AIR(64),
    // blocks
    STONE(64), COBBLESTONE(64), DIRT(64), GRASS_BLOCK(64), SAND(64), GRAVEL(64), GLASS(64),
    OAK_LOG(64), OAK_PLANKS(64), BRICKS(64), OBSIDIAN(64),
    COAL_BLOCK(64), IRON_BLOCK(64), GOLD_BLOCK(64), DIAMOND_BLOCK(64), EMERALD_BLOCK(64),
    WHITE_WOOL(64), RED_WOOL(64), GREEN_WOOL(64),
    CHEST(64), HOPPER(64), LECTERN(64), TORCH(64), BARRIER(64), OAK_SIGN(16),
    // raw materials
    COAL(64), IRON_INGOT(64), GOLD_INGOT(64), GOLD_NUGGET(64), DIAMOND(64), EMERALD(64),
    REDSTONE(64), CLAY_BALL(64), PAPER(64), BOOK(64), STICK(64), STRING(64), NAME_TAG(64),
    ARROW(64), GLASS_BOTTLE(64), EGG(16), SNOWBALL(16), ENDER_PEARL(16),
    // weapons, tools, armour
    WOODEN_SWORD(1), STONE_SWORD(1), IRON_SWORD(1), DIAMOND_SWORD(1), NETHERITE_SWORD(1),
    BOW(1), CROSSBOW(1), TRIDENT(1), SHIELD(1),
    STONE_PICKAXE(1), IRON_PICKAXE(1), DIAMOND_PICKAXE(1), IRON_AXE(1), DIAMOND_AXE(1),
    IRON_SHOVEL(1), DIAMOND_SHOVEL(1), FISHING_ROD(1), SHEARS(1),
    DIAMOND_HELMET(1), DIAMOND_CHESTPLATE(1), DIAMOND_LEGGINGS(1), DIAMOND_BOOTS(1),
    // food
    BREAD(64), APPLE(64), GOLDEN_APPLE(64), CARROT(64), GOLDEN_CARROT(64), COOKED_BEEF(64), COOKED_PORKCHOP(64),
    // buckets
    BUCKET(16), WATER_BUCKET(1), LAVA_BUCKET(1), MILK_BUCKET(1),
    // books and potions
    ENCHANTED_BOOK(1), WRITABLE_BOOK(1), POTION(1), SPLASH_POTION(1),
    // redstone
    REPEATER(64), COMPARATOR(64), PISTON(64), LEVER(64),
    // transport
    MINECART(1), SADDLE(1), OAK_BOAT(1), RAIL(64);

    private static final Map<String, Material> BY_NAME = new HashMap<>();

    static {
        for (Material m : values()) {
            BY_NAME.put(m.name(), m);
        }
    }

    private final int maxStackSize;

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    /** Case-insensitive; accepts a "minecraft:" prefix, and spaces or dashes for underscores. Null when unknown. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String key = name.trim().toUpperCase(Locale.ROOT);
        if (key.startsWith("MINECRAFT:")) key = key.substring("MINECRAFT:".length());
        key = key.replaceAll("[\\s-]+", "_");
        return BY_NAME.get(key);
    }
}
