// Stand-in for Minecraft's RegistryEntry (class_6880): only what ShadowCrates calls.
package net.minecraft;

public interface class_6880<T> {
    /** value */
    T comp_349();

    /** Reference: a registered entry with its key. Identity equality (one per entry). */
    final class class_6883<T> implements class_6880<T> {
        private final class_5321<T> key;
        private final T value;

        public class_6883(class_5321<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public T comp_349() {
            return value;
        }

        /** registryKey */
        public class_5321<T> method_40237() {
            return key;
        }

        @Override
        public String toString() {
            return key.method_29177().toString();
        }
    }
}
