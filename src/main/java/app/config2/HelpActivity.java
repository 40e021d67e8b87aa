/*
 * Shows a paged series of help images one at a time in an ImageSwitcher, with a row of indicator
 * buttons and left or right swipes to move between pages. onCreate reads drawable names from a
 * string array, turns them into resource ids and builds one button per page. Button taps, swipes
 * and the start page taken from the intent all end in showPage, which swaps the image and moves
 * the selected state between indicators. currentPage starts at -1 so that the first showPage knows
 * there is no earlier indicator to clear.
 */
package app.config2;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.meldetec.rutando.visitaVillanueva.R;

import app.diag.BitmapCache;
import app.diag.LogManager;
import app.diag.MemoryManager;
import app.params.CollectionUtils;
import app.params.ViewUtils;

abstract public class HelpActivity extends Activity implements ViewSwitcher.ViewFactory {

	/**
	 * Indicator button width in pixels: screen density times 30, rounded up, so density 1.5 gives
	 * 45 and density 2.0 gives 60. It is computed once, when the class loads.
	 */
	private final static int itemWidth = (int)Math.ceil( BitmapCache.getInstance().getDensity()  * 30);
	
    /**
     * Direction the current in and out animations were set for; animateSlide compares against it
     * to skip needless reloads.
     */
    protected boolean slideForward;
	protected ImageSwitcher imageSwitcher;
	/**
	 * pageIds[i] is the drawable id shown for page i.
	 */
	private int[]          pageIds;
	private int            pageCount,currentPage;
	private ImageButton[]  indicatorButtons;
	private LinearLayout   indicatorLayout;

	private GestureDetector gestureDetector;	
	/**
	 * Delayed retry posted after a second out-of-memory failure, kept so that a later page change
	 * or onDestroy can cancel it.
	 */
	private Runnable pendingRunnable;
	
	/**
	 * Runs on each layout pass until the indicator row has a real width. It then shares that width
	 * evenly among the buttons, capped at itemWidth, and unregisters itself. With a 300 px row and
	 * 8 pages each button gets 37 px; with 3 pages the 100 px share is cut back to itemWidth.
	 */
	private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			if( getIndicatorLayout(HelpActivity.this).getWidth() > 0 ) {
				int width = getIndicatorLayout(HelpActivity.this).getWidth() / getPageCount(HelpActivity.this);
				
				if( width > getItemWidth() )
					width = getItemWidth();
				
				for( ImageButton button : getIndicatorButtons(HelpActivity.this)) {
					ViewGroup.LayoutParams params = button.getLayoutParams();
					
					params.width = width;
					button.setLayoutParams(params);
				}
				
				ViewUtils.removeLayoutListener(getIndicatorLayout(HelpActivity.this), getLayoutListener(HelpActivity.this));
			}
		}
	};

	private final View.OnClickListener buttonClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// The tag set in createIndicatorButton is the page index.
			Integer index=(Integer)v.getTag();
			
			// Tapping the indicator of the page already shown does nothing and logs nothing.
			if(index!=getCurrentPage(HelpActivity.this)) {
				// determine if we are going forward or backwards
				animateSlide( index > getCurrentPage(HelpActivity.this));
				goToPage(HelpActivity.this,index);
				LogManager.logData(64, String.valueOf(index));
			}
		}
	};
	
	/**
	 * Decodes the full bitmap on every call with no caching, so each page change allocates a new
	 * bitmap; this is the allocation that showPage guards against running out of memory.
	 */
	private Drawable decodeDrawable(int resid, Resources resources) {
		return new BitmapDrawable( resources, BitmapFactory.decodeResource( resources, resid ));
	}
	
	/**
	 * Each button carries its page index as its tag and has no background. It starts at itemWidth
	 * wide until the layout listener narrows it to fit the row.
	 */
	private ImageButton createIndicatorButton( int buttonIndex ) {
		ImageButton newButton = new ImageButton( this.getApplicationContext() );
		
		newButton.setImageResource(R.drawable.view_help_button);
		newButton.setTag(buttonIndex);
		ViewUtils.setBackgroundDrawable(newButton, null);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT );
		params.gravity = Gravity.CENTER_VERTICAL;
		
		newButton.setLayoutParams( params);
		newButton.setOnClickListener(buttonClickListener);
		return newButton;
	}
	
	/**
	 * Ignores indices outside 0 to pageCount - 1. Decoding is tried twice right away: after the
	 * first OutOfMemoryError the MemoryManager cache is recycled, and after the second the
	 * switcher is blanked and one more try is posted 250 ms later. The new indicator is marked
	 * selected even when the image could not be loaded.
	 */
	private void showPage( int newPage ){
		if( newPage <pageCount && newPage >= 0 ){
			boolean first = this.currentPage == -1;
			
			if( first == false)
				ViewUtils.setSelectedState(indicatorButtons[currentPage], false);
			currentPage = newPage;
			if( imageSwitcher != null ) {

				// Cancel a retry for an earlier page so that it cannot overwrite the page being
				// shown now.
				if( pendingRunnable != null ) { 
					imageSwitcher.removeCallbacks(pendingRunnable);
					pendingRunnable = null;
				}
				
				try {
					imageSwitcher.setImageDrawable(decodeDrawable(pageIds[newPage], imageSwitcher.getResources()));
				}
				catch(OutOfMemoryError e) {
					// free cached bitmaps and retry once
					MemoryManager.getInstance().recycleAll();

					try {
						imageSwitcher.setImageDrawable(decodeDrawable(pageIds[newPage], imageSwitcher.getResources()));
					}
					catch(OutOfMemoryError e2) {
						imageSwitcher.setImageDrawable(null);
						
						// try again a little later
						pendingRunnable = new Runnable() {
							public void run() {
								try {
									// A third failure is only logged, and the switcher stays
									// blank.
									imageSwitcher.setImageDrawable(loadDrawable( HelpActivity.this, getPageIds(HelpActivity.this)[newPage], imageSwitcher.getResources()));
								} catch(OutOfMemoryError e3) {
									Log.e("Help Activity", "unable to load Drawable: " + String.valueOf(newPage));
								}

								// Cleared on both success and failure, so showPage and onDestroy
								// see no pending work.
								setPendingRunnable( HelpActivity.this, null);
							}
						};
						
						imageSwitcher.postDelayed( pendingRunnable, 250);
					}
				}
			}
			ViewUtils.setSelectedState(indicatorButtons[currentPage], true);
		}
	}
	
	
	/**
	 * Reloads the animations only when the direction changes: forward brings the new image in from
	 * the right, backward brings it in from the left.
	 */
	protected void animateSlide( boolean slideForward ) {
		
		if( this.slideForward != slideForward) {
			this.slideForward = slideForward;
			imageSwitcher.setInAnimation(this,slideForward ? R.anim.slide_in_right : R.anim.slide_in_left) ;
			imageSwitcher.setOutAnimation(this,  slideForward ? R.anim.slide_out_left : R.anim.slide_out_right) ;
		}
	}
	
	/**
	 * Factory the ImageSwitcher calls to build its child views. Each view fills the switcher and
	 * scales the page to fit while keeping its aspect ratio.
	 */
	public View makeView() {
		ImageView v = new ImageView(this);
		
		v.setScaleType( ImageView.ScaleType.FIT_CENTER );
		v.setLayoutParams( new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT ));
		return v;
	}

	
	
	@Override
	public void onBackPressed() {
		LogManager.log( 6 );
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Requests portrait again after any configuration change the activity handles itself.
		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		Context appContext=this.getApplicationContext();
		String[] items=getResources().getStringArray(R.array.help_items);
		String packageName=appContext.getPackageName();

		pageIds=new int[items.length];
		pendingRunnable = null;
		
		setContentView(R.layout.activity_skhelp);

		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
	
		indicatorLayout = (LinearLayout)this.findViewById(R.id.helpIndicator);
		pageCount=items.length;
		
		if( pageCount > 0) {
			indicatorButtons = new ImageButton[pageCount];
			
			for (int i=0;i<items.length;i++) {
				// Resolves each array entry as a drawable name in the app package; a name with no
				// matching drawable yields id 0.
				pageIds[i]=appContext.getResources().getIdentifier(items[i], "drawable", packageName);
				indicatorButtons[i] = createIndicatorButton(i);
				if( indicatorLayout != null)
					indicatorLayout.addView(indicatorButtons[i]);
			}					
		}

		if( indicatorLayout != null)
			indicatorLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		
		// Must be -1 before the first showPage so that it skips deselecting a previous indicator.
		currentPage=-1;
		
		imageSwitcher = (ImageSwitcher)findViewById(R.id.imageSwitcher);
		if( imageSwitcher != null ){
			// The factory must be set before any image is shown. slideForward is forced to false
			// so that animateSlide(true) really installs the forward animations.
			imageSwitcher.setFactory(this);
			slideForward = false;
			animateSlide(true);
		}
		
		// The start page comes from the intent extra and defaults to 0; an out-of-range value
		// leaves no page shown.
		showPage(getIntent().getIntExtra("com.meldetec.rutando.JGHelpActivity.default",0));
		
		gestureDetector = new GestureDetector( this, new CollectionUtils.SwipeListener() {
			@Override
			public void onSwipeRight() { 
				animateSlide( false);
				
				// Swiping right goes back one page and wraps from the first page to the last: on
				// page 0 of 5 this computes 5 - 1 = 4.
				goToPage( HelpActivity.this, ((getCurrentPage(HelpActivity.this) == 0) ? getPageCount(HelpActivity.this) : getCurrentPage(HelpActivity.this) ) - 1);
				LogManager.logData( 63, String.valueOf(getCurrentPage(HelpActivity.this)));
				
			}
			
			@Override
			public void onSwipeLeft() { 
				animateSlide( true );
				
				// Swiping left goes forward and wraps with modulo: page 4 of 5 goes to (4 + 1) % 5
				// = 0.
				goToPage( HelpActivity.this, (getCurrentPage(HelpActivity.this) +1) % getPageCount(HelpActivity.this) );
				LogManager.logData( 63, String.valueOf(getCurrentPage(HelpActivity.this)));
			}
		});
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Returning false keeps the options menu from being shown.
		return false;
	}
	
	@Override
	protected void onDestroy() {
		// Drop a posted retry so that it does not run after the activity is gone.
		if( pendingRunnable != null && imageSwitcher != null ) {
			imageSwitcher.removeCallbacks( pendingRunnable );
		}
		
		super.onDestroy();
	}
	
	
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Ends the LogManager session whenever the activity leaves the foreground; onResume begins
		// it again.
		if( LogManager.getInstance() != null)
			LogManager.getInstance().endSession();
	}

	
	/**
	 * Click handler that routes to onBackPressed, so this back action is logged the same way.
	 */
	public void onPressBack( View _v ) {
		onBackPressed();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if( LogManager.getInstance() != null)
			LogManager.getInstance().beginSession();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Swipes taken by the gesture detector stop here; other touches get the default handling.
		if( gestureDetector.onTouchEvent(event))
			return true;
		else
			return super.onTouchEvent(event);
	}

	/**
	 * Static accessors through which the anonymous listeners reach the activity's private state.
	 */
	static int getCurrentPage(HelpActivity activity) {
		return activity.currentPage;
	}

	static void goToPage(HelpActivity activity, int newPage ) {
		activity.showPage( newPage);
	}

	static int[] getPageIds(HelpActivity activity) {
		return activity.pageIds;
	}

	static LinearLayout getIndicatorLayout(HelpActivity activity) {
		return activity.indicatorLayout;
	}

	static ImageButton[] getIndicatorButtons(HelpActivity helpActivity) {
		return helpActivity.indicatorButtons;
	}

	static int getItemWidth() {
		return itemWidth;
	}

	static int getPageCount(HelpActivity helpActivity) {
		return helpActivity.pageCount;
	}
	
	static Drawable loadDrawable( HelpActivity activity, int id, Resources resources) {
		return activity.decodeDrawable(id, resources);
	}

	static void setPendingRunnable( HelpActivity activity, Runnable r) {
		activity.pendingRunnable = r;
	}

	static ViewTreeObserver.OnGlobalLayoutListener getLayoutListener(HelpActivity activity) {
		return activity.layoutListener;
	}


}
