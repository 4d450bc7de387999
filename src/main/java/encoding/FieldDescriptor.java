/*
 * An immutable field key made of a name and a map of annotations keyed by annotation type, passed
 * to ObjectEncoderContext.add. Instances come from of(name), which has no properties, or from
 * builder(name). In a builder, addProperty collects annotations and build snapshots them into an
 * unmodifiable copy. Equality and hashing use both the name and the map, so the same name with
 * different annotations gives different keys.
 */
package encoding;

import j$.util.DesugarCollections;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FieldDescriptor {
    private final String name;
    private final Map properties;

    public static final class Builder {
        /**
         * Stays null until the first addProperty, so a builder with no properties builds with the
         * shared empty map.
         */
        private Map properties = null;
        private final String name;

        Builder(String name) {
            this.name = name;
        }

        public FieldDescriptor build() {
            String fieldDescriptor = this.name;
            Map mapUnmodifiableMap = this.properties;
            if (mapUnmodifiableMap == null) {
                mapUnmodifiableMap = Collections.EMPTY_MAP;
            } else {
                // The map is copied before it is wrapped, so later addProperty calls on this
                // builder don't change descriptors already built.
                mapUnmodifiableMap = DesugarCollections.unmodifiableMap(new HashMap(mapUnmodifiableMap));
            }
            return new FieldDescriptor(fieldDescriptor, mapUnmodifiableMap);
        }

        public Builder addProperty(Annotation annotation) {
            if (this.properties == null) {
                this.properties = new HashMap();
            }
            // Keyed by annotation type, so adding a second annotation of the same type replaces
            // the first.
            this.properties.put(annotation.annotationType(), annotation);
            return this;
        }
    }

    private FieldDescriptor(String str, Map map) {
        this.name = str;
        this.properties = map;
    }

    public static Builder builder(String str) {
        return new Builder(str);
    }

    public static FieldDescriptor of(String str) {
        return new FieldDescriptor(str, Collections.EMPTY_MAP);
    }

    public String getName() {
        return this.name;
    }

    /**
     * Returns null when no annotation of that type was added.
     */
    public Annotation getProperty(Class cls) {
        return (Annotation) this.properties.get(cls);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FieldDescriptor)) {
            return false;
        }
        FieldDescriptor fieldDescriptor = (FieldDescriptor) obj;
        return this.name.equals(fieldDescriptor.name) && this.properties.equals(fieldDescriptor.properties);
    }

    public int hashCode() {
        return (this.name.hashCode() * 31) + this.properties.hashCode();
    }

    public String toString() {
        return "FieldDescriptor{name=" + this.name + ", properties=" + this.properties.values() + "}";
    }
}
