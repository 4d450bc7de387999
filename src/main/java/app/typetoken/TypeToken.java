/*
 * Wraps a reflective Type in a value object that works as a map key. The type is normalized once,
 * and its raw class and hash code are computed at construction, so equality and hashing depend
 * only on the normalized type.
 */
package app.typetoken;

import j$.util.Objects;

import java.lang.reflect.Type;

import app.types.TypeUtils;

public class TypeToken {
    private final Type type;
    private final Class rawType;
    /**
     * Taken from the normalized type, so tokens that compare equal through TypeUtils share this
     * hash.
     */
    private final int hash;

    private TypeToken(Type type) {
        // Null is rejected before normalization, so every token holds a type.
        Objects.requireNonNull(type);
        this.type = TypeUtils.normalize(type);
        this.rawType = TypeUtils.getRawType(this.type);
        this.hash = this.type.hashCode();
    }

    public static TypeToken of(Class cls) {
        return new TypeToken(cls);
    }

    public static TypeToken of(Type type) {
        return new TypeToken(type);
    }

    public final Class getRawType() {
        return this.rawType;
    }

    public final Type getType() {
        return this.type;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        return (obj instanceof TypeToken) && TypeUtils.typesEqual(this.type, ((TypeToken) obj).type);
    }

    @Override // java.lang.Object
    public final int hashCode() {
        return this.hash;
    }

    @Override // java.lang.Object
    public final String toString() {
        return TypeUtils.typeToString(this.type);
    }
}
