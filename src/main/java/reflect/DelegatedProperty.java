/*
 * Property descriptor that is also a no-argument function, read through get.
 */
package reflect;

import kotlin.jvm.functions.Function0;

public interface DelegatedProperty extends PropertyDescriptor, Function0 {

  Object get();
}
