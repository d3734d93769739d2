/*
 * Wraps a non-null Type in canonical form together with its raw class, caching the hash at
 * construction.
 */
package types;

import typeutil.Preconditions;
import typeutil.TypeUtils;

import java.lang.reflect.Type;

/**
 * Holds a canonical type together with its raw class.
 */
public class TypeRef {
    public final Type type;
    public final Class rawClass;
    public final int hash;

    public TypeRef(Type type) {
        // A null type is rejected by checkNotNull before canonicalizing; the raw class and hash
        // are both taken from the canonical form.
        this.type = TypeUtils.canonicalize(Preconditions.checkNotNull(type));
        this.rawClass = TypeUtils.getRawType(this.type);
        this.hash = this.type.hashCode();
    }

    public static TypeRef ofClass(final Class type) {
        return new TypeRef(type);
    }

    public static TypeRef ofType(final Type type) {
        return new TypeRef(type);
    }

    public final Class getRawClass() {
        return rawClass;
    }

    public final Type getType() {
        return type;
    }

    @Override
    public final boolean equals(Object obj) {
        // Compares canonical types with TypeUtils.typeEquals; any argument that is not a TypeRef,
        // null included, is unequal.
        return (obj instanceof TypeRef) && TypeUtils.typeEquals(type, ((TypeRef) obj).type);
    }

    @Override
    public final int hashCode() {
        return hash;
    }

    @Override
    public final String toString() {
        return TypeUtils.typeToString(type);
    }
}
