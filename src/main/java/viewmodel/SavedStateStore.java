package viewmodel;

import android.os.Bundle;

/**
 * Store of saved state bundles, looked up by key.
 */
public abstract class SavedStateStore {

	/**
	 * Get the saved state for the given key
	 * @return state for the key
	 */
	public abstract Bundle getState (String key);

	/**
	 * Removes the store associated with the given class.
	 * @param clazz class of the store
	 */
	public abstract void removeStore (Class clazz);

	/**
	 * Interface implemented by objects which want to get notified about changes to a
	 * {@link SavedStateStore}
	 */
	public interface OnStoreChangeListener {
		/**
		 * Called with the {@link StoreOwner} whose store changed
		 * @param removed the affected {@link StoreOwner}
		 */
		void onStoreChanged (StoreOwner removed);
	}
}
