package viewmodel;

import androidx.lifecycle.LifecycleOwner;

/**
 * Owner of a {@link SavedStateStore}.
 */
public interface StoreOwner extends LifecycleOwner {

	/**
	 * The store to use for storing a state
	 * @return the store of this owner
	 */
	SavedStateStore getStore ();
}
