package location.client;

import android.os.IInterface;

/**
 * Access to the remote service of a connected client, for the helpers that call it.
 */
public interface LocationClient<T extends IInterface> {

    /**
     * Throws IllegalStateException when the client is not connected.
     */
    void checkConnected();

    /**
     * The service interface of the connected client.
     */
    T getService();
}
