/*
 * Callable that is also a Function, adding flags for modifiers such as inline and infix.
 */
package reflect;

import kotlin.Function;

public interface FunctionDescriptor extends Callable, Function {

  boolean isExternal();

  boolean isInfix();

  boolean isInline();

  boolean isOperator();

  @Override
  boolean isSuspend();
}
