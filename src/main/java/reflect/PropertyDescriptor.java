/*
 * Callable property with const and lateinit flags and a nested accessor type.
 */
package reflect;

public interface PropertyDescriptor extends Callable {

  boolean isConst();

  boolean isLateinit();

  public static interface Accessor extends FunctionDescriptor {
  }
}
