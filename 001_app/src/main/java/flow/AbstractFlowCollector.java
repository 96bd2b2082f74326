/*
 * Collects a Kotlin Sequence by passing its iterator to the subclass's collectIterator. It returns
 * the coroutine suspension marker if that call suspends, and Unit otherwise.
 */
package flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.sequences.Sequence;

import java.util.Iterator;

public abstract class AbstractFlowCollector {
  public final Object collectAll(Sequence flow, Continuation completion) {
    Iterator iterator = flow.iterator();
    Object result = this.collectIterator(iterator, completion);
    return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
  }

  public abstract Object emit(Object value, Continuation completion);

  public abstract Object collectIterator(Iterator iterator, Continuation completion);
}
