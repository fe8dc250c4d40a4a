/*
 * Checks SequenceCollector.collect through a subclass whose emitAll either passes each element of
 * the iterator to emit or returns the coroutine-suspended marker. The second test passes only if
 * collect hands back emitAll's result unchanged.
 */
package flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import org.junit.Test;

public class SequenceCollectorTest {

    /** Collects into a list; suspends instead when told to. */
    static final class ListCollector extends SequenceCollector {
        final List<Object> items = new ArrayList<>();
        boolean suspend;

        public Object emitAll(Iterator it, Continuation continuation) {
            if (suspend)
                return IntrinsicsKt.getCOROUTINE_SUSPENDED();
            while (it.hasNext())
                emit(it.next(), continuation);
            return Unit.INSTANCE;
        }

        public Object emit(Object value, Continuation continuation) {
            items.add(value);
            return Unit.INSTANCE;
        }
    }

    @Test
    public void collectsEveryElement() {
        ListCollector collector = new ListCollector();
        Sequence sequence = () -> Arrays.asList("a", "b", "c").iterator();
        // A null continuation is passed because ListCollector never uses it.
        assertSame(Unit.INSTANCE, collector.collect(sequence, null));
        assertEquals(Arrays.asList("a", "b", "c"), collector.items);

        // Collecting the empty sequence adds nothing, so the size stays at the 3 items from the
        // first collect.
        assertSame(Unit.INSTANCE, collector.collect(EmptySequence.EMPTY, null));
        assertSame(EmptySequence.EMPTY, EmptySequence.EMPTY.getElement(3));
        assertEquals(3, collector.items.size());
    }

    @Test
    public void passesSuspensionOn() {
        ListCollector collector = new ListCollector();
        collector.suspend = true;
        // With suspend set, even an empty sequence yields the suspended marker rather than Unit,
        // which shows collect returns emitAll's result instead of its own.
        assertSame(IntrinsicsKt.getCOROUTINE_SUSPENDED(), collector.collect(EmptySequence.EMPTY, null));
    }
}
