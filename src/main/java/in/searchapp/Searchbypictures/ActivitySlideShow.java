/*
 * Runs a slideshow screen on top of CommonActivitySlideShow and keeps at most one registered
 * slideshow in the MyMessage singleton. onCreate finishes any other registered slideshow before
 * registering this one, and onDestroy removes the registration only while it still points here.
 * The options menu is rebuilt on every prepare, using enum ordinals as item ids that
 * onOptionsItemSelected maps back through values().
 */
package in.searchapp.Searchbypictures;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import in.solrato.common.CommonActivitySlideShow;

public class ActivitySlideShow extends CommonActivitySlideShow implements View.OnTouchListener{
	private boolean isWebMode = false;
	private boolean isLocalMode = false;
	/**
	 * Request code passed to startActivityForResult when the Settings screen is opened.
	 */
	static final int ACT_SETTING = 1;

    /**
     * Each ordinal is both a menu item id and its order, so reordering the constants changes both.
     */
    private enum SlideshowMenuType{ BACK,START,STOP,SETTING,OTHER}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
				 // Ends an older slideshow that is still registered, so the singleton never points
				 // at two live slideshows.
				 if (MyMessage.getInstance().getActSlideShow() != null && MyMessage.getInstance().getActSlideShow() != this){
					 MyMessage.getInstance().getActSlideShow().finish();
				 }
				 MyMessage.getInstance().setActSlideshow(this);
				 // Only the web grid opens a slideshow, so onDestroy clears this registration.
				 isWebMode = true;
		}catch(Exception ex){
			
		}
		// Storage folder under the external storage root, ending in a slash.
		SD_FILEPATH = Environment.getExternalStorageDirectory().getPath() + "/SearchByPics/";
		
	}
	public void onDestroy(){
		super.onDestroy();
		try{
			if (isWebMode || isLocalMode){
				// Clears only when the registration is this instance, so a newer slideshow whose
				// onCreate finished this one keeps its own registration.
				if (MyMessage.getInstance().getActSlideShow() != null &&
						MyMessage.getInstance().getActSlideShow() == this){
					MyMessage.getInstance().setActSlideshow(null);
				}
			}
		}catch(Exception ex){
			
		}
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing first means Start and Stop never appear together and the shown one tracks
		// mblnSlideshow at each prepare.
		menu.clear();
		menu.add(Menu.NONE, SlideshowMenuType.BACK.ordinal(), SlideshowMenuType.BACK.ordinal(), R.string.back)
			.setIcon(android.R.drawable.ic_menu_revert);
        // Start and Stop are offered only when there are at least two images.
        if (messages.size() > 1) {
			if (!mblnSlideshow){
				menu.add(Menu.NONE, SlideshowMenuType.START.ordinal(), SlideshowMenuType.START.ordinal(), R.string.start)
					.setIcon(android.R.drawable.ic_media_play);
			} else {
				menu.add(Menu.NONE, SlideshowMenuType.STOP.ordinal(), SlideshowMenuType.STOP.ordinal(), R.string.stop)
					.setIcon(android.R.drawable.ic_media_pause);
			}
		}
		menu.add(Menu.NONE, SlideshowMenuType.SETTING.ordinal(), SlideshowMenuType.SETTING.ordinal(), R.string.setting)
			.setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(Menu.NONE, SlideshowMenuType.OTHER.ordinal(), SlideshowMenuType.OTHER.ordinal(), R.string.other)
			.setIcon(android.R.drawable.ic_menu_more);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Valid because the only items added are these ordinals; for example, Stop has id 2 and
		// maps back to STOP.
		SlideshowMenuType mt = SlideshowMenuType.values()[item.getItemId()];
		switch (mt) {
		case BACK:
			stopSlideshow();
			finish();
			break;
		case START:
			// restartSlideshow runs off the UI thread, and any exception it throws is only
			// printed.
			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						restartSlideshow();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			thread.start();
			break;
		case STOP:
			stopSlideshow();
			break;
		case SETTING:
			Intent intent = new Intent(this, Settings.class);
			startActivityForResult(intent, ACT_SETTING);
			break;
		case OTHER:
			stopSlideshow();
			// Turns the adapter position into a child index of the visible rows; selected 12 with
			// first visible 10 gives child 2.
			mActivity.openContextMenu(mImageGrid.getChildAt(mImageGrid.getSelectedItemPosition()-mImageGrid.getFirstVisiblePosition()));
			break;
		default:
			break;
		}
		return true;
	}
}
