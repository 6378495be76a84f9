// Stand-in for part of the Bukkit API type org.bukkit.persistence.PersistentDataType (its built-in types), written for the plug-in's own build; not the real server.
package org.bukkit.persistence;

/** A data type whose stored and handed-out types are the same class. */
final class PrimitiveDataType<T> implements PersistentDataType<T, T> {
    private final Class<T> type;

    PrimitiveDataType(Class<T> type) {
        this.type = type;
    }

    @Override
    public Class<T> getPrimitiveType() {
        return type;
    }

    @Override
    public Class<T> getComplexType() {
        return type;
    }

    @Override
    public String toString() {
        return type.getSimpleName();
    }
}
