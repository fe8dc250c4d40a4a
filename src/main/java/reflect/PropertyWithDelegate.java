package reflect;

import u0.l_2;

/**
 * A delegated property read through a receiver object.
 */
public interface PropertyWithDelegate extends PropertyDescriptor, l_2 {

  Object get(Object o);

  Object getDelegate(Object o);

  Getter getGetter();

  public static interface Getter extends PropertyDescriptor.Accessor, l_2 {
  }
}
