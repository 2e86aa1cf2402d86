// Stand-in for the Icepick library, which no registry serves: the base class of the generated
// <class>$$Icepick injectors and the helper they store their fields through.
package icepick;

import android.os.Bundle;

import java.util.Map;

public class Injector {

    /**
     * Base of a generated injector. Subclasses save and restore their own fields and call super;
     * at the base there is nothing to save.
     */
    public static class Object<T> {
        public void restore(T target, Bundle state) {
        }

        public void save(T target, Bundle state) {
        }
    }

    /**
     * Stores values in the bundle under the injector's prefix plus the field name.
     */
    public static class Helper {
        private final String prefix;

        public Helper(String prefix, Map<String, Bundler<?>> bundlers) {
            // The bundlers map is ignored here, unlike Icepick's Helper, which uses it for fields
            // with a custom bundler.
            this.prefix = prefix;
        }

        public boolean getBoolean(Bundle state, String key) {
            return state.getBoolean(prefix + key);
        }

        public void putBoolean(Bundle state, String key, boolean value) {
            state.putBoolean(prefix + key, value);
        }
    }
}
