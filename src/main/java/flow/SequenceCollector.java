/*
 * Collects a Sequence by handing its iterator to the subclass's emitAll; if that suspends, collect
 * returns the suspension marker so its caller suspends too, and otherwise it returns Unit.
 */
package flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import java.util.Iterator;

public abstract class SequenceCollector {

  public abstract Object emitAll(Iterator it, Continuation continuation);

  public abstract Object emit(Object value, Continuation continuation);


  public final Object collect(Sequence sequence, Continuation continuation) {

    Object result = emitAll(sequence.iterator(), continuation);
    if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED())
      return result;
    return Unit.INSTANCE;
  }

}
