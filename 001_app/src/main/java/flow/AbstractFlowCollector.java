package flow;

import C8.F_2;
import G8.e_2;
import H8.b_2;

import java.util.Iterator;

public abstract class AbstractFlowCollector {
  public final Object collectAll(Flow flow, e_2 completion) {
    Iterator iterator = flow.iterator();
    Object result = this.collectIterator(iterator, completion);
    return result == b_2.e() ? result : F_2.a;
  }

  public abstract Object emit(Object value, e_2 completion);

  public abstract Object collectIterator(Iterator iterator, e_2 completion);
}
