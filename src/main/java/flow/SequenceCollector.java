package flow;

import h0.r;
import l0.d_2;
import m0.b_2;

import java.util.Iterator;

public abstract class SequenceCollector {

  public abstract Object emitAll(Iterator it, d_2 continuation);

  public abstract Object emit(Object value, d_2 continuation);


  /**
   * Returns the suspension marker unchanged so the caller can resume; otherwise returns a
   * completion value.
   */
  public final Object collect(Sequence sequence, d_2 continuation) {

    Object result = emitAll(sequence.iterator(), continuation);
    if (result == b_2.c())
      return result;
    return r.a;
  }

}
