package app.news;

/**
 * Told when a news item is ready to be shown: at once when it has no valid banner or its bitmaps
 * are already held, otherwise when its background load finishes.
 */
public interface GalleryItemListener {
    /**
     * May run before the request that started the load returns, when no background load is needed.
     */
    void onItemLoaded(BackgroundNews item);
}
