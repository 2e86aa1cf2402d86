// Stand-in for the Icepick library, which no registry serves: finds the generated
// <class>$$Icepick injector of the target (or of its nearest superclass that has one) by reflection
// and lets it save or restore the target's @State fields.
package icepick;

import android.os.Bundle;

public final class Icepick {

    private Icepick() {
    }

    public static void saveInstanceState(Object target, Bundle state) {
        Injector.Object<Object> injector = injectorFor(target);
        if (injector != null) {
            injector.save(target, state);
        }
    }

    public static void restoreInstanceState(Object target, Bundle state) {
        Injector.Object<Object> injector = injectorFor(target);
        if (injector != null) {
            injector.restore(target, state);
        }
    }

    /**
     * Returns null when no class in the target's hierarchy has a generated injector.
     */
    @SuppressWarnings("unchecked")
    private static Injector.Object<Object> injectorFor(Object target) {
        // Each call searches again by reflection, while Icepick itself keeps the injectors it
        // finds in a map.
        for (Class<?> cls = target.getClass(); cls != null; cls = cls.getSuperclass()) {
            try {
                Class<?> injector = Class.forName(cls.getName() + "$$Icepick", true, cls.getClassLoader());
                return (Injector.Object<Object>) injector.getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // No injector for this class: try its superclass.
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Unable to create " + cls.getName() + "$$Icepick", e);
            }
        }
        return null;
    }
}
