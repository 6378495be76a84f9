// Stand-in for the Bukkit API type org.bukkit.persistence.PersistentDataType, written for the plug-in's own build; not the real server.
package org.bukkit.persistence;

/** The kind of a persistent value: primitive type stored, complex type handed out. */
public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = new PrimitiveDataType<>(String.class);
    PersistentDataType<Integer, Integer> INTEGER = new PrimitiveDataType<>(Integer.class);
    PersistentDataType<Long, Long> LONG = new PrimitiveDataType<>(Long.class);
    PersistentDataType<Double, Double> DOUBLE = new PrimitiveDataType<>(Double.class);

    Class<P> getPrimitiveType();

    Class<C> getComplexType();
}
