/*
 * Describes a callable declaration that can be invoked with positional or mapped arguments and
 * queried for its signature, visibility and modifier flags.
 */
package reflect;

import java.util.List;
import java.util.Map;

public interface Callable extends Declaration {

  Object call(Object... args);

  Object callBy(Map args);

  String getName();

  List getParameters();

  Type getReturnType();

  List getTypeParameters();

  Visibility getVisibility();

  boolean isAbstract();

  boolean isFinal();

  boolean isOpen();

  boolean isSuspend();
}
