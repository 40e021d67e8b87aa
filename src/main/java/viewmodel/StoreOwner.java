package viewmodel;

import androidx.lifecycle.k_2;

/**
 * Owner of a {@link SavedStateStore}.
 */
public interface StoreOwner extends k_2 {

	/**
	 * The store to use for storing a state
	 * @return the store of this owner
	 */
	SavedStateStore getStore ();
}
