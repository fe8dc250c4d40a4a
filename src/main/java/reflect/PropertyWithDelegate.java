/*
 * Property read from a receiver object, also a one-argument function, exposing that receiver's
 * delegate and a getter accessor.
 */
package reflect;

import kotlin.jvm.functions.Function1;

public interface PropertyWithDelegate extends PropertyDescriptor, Function1 {

  Object get(Object o);

  Object getDelegate(Object o);

  Getter getGetter();

  public static interface Getter extends PropertyDescriptor.Accessor, Function1 {
  }
}
