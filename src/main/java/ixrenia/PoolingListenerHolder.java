package ixrenia;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

/**
 * One per view, kept in that view's tag by IxreNiaUtils.getListenerHolder.
 */
final class PoolingListenerHolder {
    private final ArrayList listeners = new ArrayList();

    public final void notifyReleased() {
        int lastIndex = CollectionsKt.getLastIndex(this.listeners);
        if (-1 < lastIndex) {
            throw null;
        }
    }
}
