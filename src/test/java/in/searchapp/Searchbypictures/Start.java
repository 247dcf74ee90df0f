package in.searchapp.Searchbypictures;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in Robolectric, its host here: the launcher activity created and set going as
 * Android does, then prints each visible control of the screen (and of a dialog over it) with its
 * text. A start, not a test: `mvn test` leaves it out (README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		ActivitySearchByPics activity = Robolectric.buildActivity(ActivitySearchByPics.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView(), "  ");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog");
			print(dialog.getWindow().getDecorView(), "  ");
		}
	}

	private static void print(View view, String indent) {
		if (!view.isShown()) {
			return;
		}
		if (view.getId() >>> 24 == 0x7f || view instanceof TextView || view instanceof AdView) {
			String name = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
			CharSequence label = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
			String text = label != null ? " \"" + label + "\"" : "";
			System.out.println(indent + view.getClass().getSimpleName() + name + text);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent);
			}
		}
	}
}
