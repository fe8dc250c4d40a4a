/*
 * Named declaration with simple and fully qualified names and a match test.
 */
package reflect;

public interface Descriptor extends Named, Declaration {

  String getSimpleName();

  String getFqName();

  boolean matches(Object o);
}
