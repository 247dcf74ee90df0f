/*
 * Checks under Robolectric that the launcher entry opens ActivitySearchByPics in local mode, with
 * its controls, their labels and one ad banner. It also checks that ids from the in.solrato.common
 * R class name the expected resources and strings. Both tests read the application from
 * RuntimeEnvironment and share no state.
 */
package in.searchapp.Searchbypictures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensInLocalModeWithItsControlsAndTheBanner() {
		// The package manager resolves the launcher intent from the manifest, so asserting its
		// component shows the icon starts ActivitySearchByPics.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("in.searchapp.Searchbypictures");
		assertEquals(ActivitySearchByPics.class.getName(), launch.getComponent().getClassName());

		// setup() runs the lifecycle up to visible, so the layout is attached and isShown reflects
		// the whole view tree, not just each view's own flag.
		ActivitySearchByPics activity = Robolectric.buildActivity(ActivitySearchByPics.class, launch).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.fromLocal).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.fromUrl).getVisibility());
		assertTrue(activity.findViewById(R.id.btnSelect).isShown());
		// buttons and labels are parallel arrays, so a new control needs an entry at the same
		// index in both; chkApp is read as a TextView, which CheckBox extends.
		int[] buttons = { R.id.btnFromUrl, R.id.btnLocal, R.id.btnGoogleSimilar, R.id.btnGoogleMoreSize,
				R.id.btnGoogleImageInfo, R.id.btnTinEye, R.id.chkApp };
		String[] labels = { "URL", "Local", "Google Similar", "Google More Size", "Google Image Info", "TinEye",
				"Open the result in another app" };
		for (int i = 0; i < buttons.length; i++) {
			TextView button = (TextView) activity.findViewById(buttons[i]);
			assertTrue(button.isShown());
			assertEquals(labels[i], button.getText().toString());
		}
		// Exactly one AdView child shows the banner was added to main_admob at start-up.
		ViewGroup banner = (ViewGroup) activity.findViewById(R.id.main_admob);
		assertEquals(1, banner.getChildCount());
		assertTrue(banner.getChildAt(0) instanceof AdView);
	}

	@Test
	public void commonIdsResolveToThePinnedResources() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		// Compares type/entry names rather than raw int ids, so the check holds whatever number an
		// id gets.
		assertEquals("layout/act_slideshow", name(res, in.solrato.common.R.layout.act_slideshow));
		assertEquals("layout/image_gallery_rowdata", name(res, in.solrato.common.R.layout.image_gallery_rowdata));
		assertEquals("id/SlideGallery", name(res, in.solrato.common.R.id.SlideGallery));
		assertEquals("id/IGR_GalleryImage", name(res, in.solrato.common.R.id.IGR_GalleryImage));
		assertEquals("id/IGR_GalleryWaitBar", name(res, in.solrato.common.R.id.IGR_GalleryWaitBar));
		assertEquals("drawable/blank", name(res, in.solrato.common.R.drawable.blank));
		assertEquals("Save image", res.getString(in.solrato.common.R.string.common_save_image));
		assertEquals("Google image search", res.getString(in.solrato.common.R.string.common_googleImage));
		assertEquals("Image saved.", res.getString(in.solrato.common.R.string.common_success_save));
		assertEquals("Could not save the image.", res.getString(in.solrato.common.R.string.common_error_save));
	}

	/**
	 * Builds names such as "layout/act_slideshow" from the id's type name and entry name.
	 */
	private static String name(Resources res, int id) {
		return res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id);
	}
}
