/*
 * Integer keys that IxreNiaUtils passes to View.setTag and View.getTag to store per-view data.
 */
package ixrenia;

public abstract class PoolingTagIds {
    public final static int is_pooling_container_tag = 2131362088;
    public final static int pooling_container_listener_holder_tag = 2131362154;
}
