package reflect;

import u0.a_2;

/**
 * A delegated property read with no receiver argument.
 */
public interface DelegatedProperty extends PropertyDescriptor, a_2 {

  Object get();
}
