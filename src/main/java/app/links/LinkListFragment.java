/*
 * Shows a LinkListAdapter in a ListView with a close button that asks the bridge to clear the
 * screen. The adapter can be given before the view exists, through newInstance, or swapped later;
 * bindViews attaches whichever adapter is current once the layout is inflated. Replacing the
 * adapter or destroying the view recycles the adapter.
 */
package app.links;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.meldetec.rutando.visitaVillanueva.R;

import app.view.BaseFragment;
import app.params.ViewUtils;

public class LinkListFragment extends BaseFragment {



	private ListView listView;
	private LinkListAdapter adapter;
	
	View.OnClickListener closeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Nothing happens while no bridge is set.
			if( bridge != null )
				bridge.clearScreen();
		}
	};

	public LinkListFragment() {
		listView = null;
	}

	private View bindViews( View view ) {
		if( view != null ) {
			ViewUtils.setOnClick(view.findViewById(R.id.btnHidePOIList), closeClickListener);
			listView = (ListView)view.findViewById(R.id.listView);

			if( listView != null )
				listView.setAdapter( adapter );
		}

		return view;
	}

	private void releaseAdapter() {
		if( adapter != null )
			adapter.recycle();
	}


	public static LinkListFragment newInstance( LinkListAdapter adapter ) {
		LinkListFragment lf =new LinkListFragment();
		lf.setAdapter(adapter);
		return lf;
	}


	@Override
	protected String getFragmentName() {
		return "LinkListFragment";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate( R.layout.fragment_linklist, container, false );
		return bindViews(view);
	}

	@Override
	public void onDestroyView() {
		// The adapter is detached from the list before it is recycled, so the list stops drawing
		// rows that are being unbound.
		if( listView != null )
			listView.setAdapter( null );

		releaseAdapter();
		super.onDestroyView();
	}

	public void setAdapter( LinkListAdapter adapter) {
		// Recycles the previous adapter before taking the new one; if the view already exists, the
		// list switches at once.
		releaseAdapter();
		this.adapter = adapter;
		if( listView != null )
			listView.setAdapter( adapter );
	}
}
