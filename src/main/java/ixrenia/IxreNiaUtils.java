/*
 * Keeps per-view data in view tags: a listener holder under one tag key and a Boolean pooling flag
 * under another. notifyViewsReleased visits the given view and all of its descendants, while
 * notifyChildrenReleased visits only the direct children of a group. Both call notifyReleased on
 * each visited view's holder. The holder is fetched from the tag or, if absent, created and stored
 * first, so each view keeps a single holder across calls.
 */
package ixrenia;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewGroupKt;
import androidx.core.view.ViewKt;

import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;

public abstract class IxreNiaUtils {
    private static final int isPoolingTag = PoolingTagIds.is_pooling_container_tag;
    private static final int listenerHolderTag = PoolingTagIds.pooling_container_listener_holder_tag;

    public static final void notifyViewsReleased(View view) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        for (Iterator iterator = ViewKt.getAllViews(view).iterator(); iterator.hasNext();) {
            View child = (View) iterator.next();
            getListenerHolder(child).notifyReleased();
        }
    }

    public static final void notifyChildrenReleased(ViewGroup viewGroup) {
        Intrinsics.checkNotNullParameter(viewGroup, "<this>");
        for (Iterator iterator = ViewGroupKt.getChildren(viewGroup).iterator(); iterator.hasNext();) {
            View view = (View) iterator.next();
            getListenerHolder(view).notifyReleased();
        }
    }

    private static final PoolingListenerHolder getListenerHolder(View view) {
        int tagKey = listenerHolderTag;
        // The holder is created lazily, so a view seen for the first time gets an empty holder
        // attached to its tag, and later calls reuse that same object.
        PoolingListenerHolder poolingListenerHolder = (PoolingListenerHolder) view.getTag(tagKey);
        if (poolingListenerHolder == null) {
            PoolingListenerHolder newHolder = new PoolingListenerHolder();
            view.setTag(tagKey, newHolder);
            return newHolder;
        }
        return poolingListenerHolder;
    }

    public static final void setIsPoolingContainer(View view, boolean poolingContainer) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        // The flag is boxed and stored under the pooling tag key; this class only writes it and
        // never reads it back.
        view.setTag(isPoolingTag, Boolean.valueOf(poolingContainer));
    }
}
