/*
 * Holds one value replaced by compare-and-set through the shared updater; a null start is kept as
 * Markers.NULL.
 */
package stateflow;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import stateinternal.Markers;

/** Holds one state, swapped atomically; null is stored as Markers.NULL. */
public final class StateBox {
    public static final AtomicReferenceFieldUpdater<StateBox, Object> STATE =
            AtomicReferenceFieldUpdater.newUpdater(StateBox.class, Object.class, "state");

    private volatile Object state;

    public StateBox(Object initial) {
        state = initial == null ? Markers.NULL : initial;
    }

    public boolean compareAndSet(Object expect, Object update) {
        // Compares by identity: expect must be the stored object, Markers.NULL for a null start.
        return STATE.compareAndSet(this, expect, update);
    }
}
