package reflect;

import h0.c_2;

/**
 * A callable function that adds function-only modifiers.
 */
public interface FunctionDescriptor extends Callable, c_2 {

  boolean isExternal();

  boolean isInfix();

  boolean isInline();

  boolean isOperator();

  @Override
  boolean isSuspend();
}
