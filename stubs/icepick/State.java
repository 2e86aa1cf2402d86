// Stand-in for the Icepick library, which no registry serves: marks a field that the generated
// <class>$$Icepick injector saves and restores.
package icepick;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
public @interface State {
}
