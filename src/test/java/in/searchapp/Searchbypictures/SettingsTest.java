/*
 * Drives the app's Settings screen through Robolectric and checks that each saved choice reaches
 * the code that uses it. The safe search choice must show up as a safe parameter on every Google
 * search URL, and the slideshow interval must set how long the slideshow waits before moving on.
 * Google is answered by ShadowRequestDirector from pages each test registers, and the requests it
 * records are checked in order. Every activity is started through start(), so tearDown can close
 * them all. Helpers open Settings from an activity's menu, tap a preference, and wait on the main
 * looper for results that arrive later.
 */
package in.searchapp.Searchbypictures;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.SeekBar;
import android.widget.TextView;

import in.solrato.common.CommonMessages;

import java.awt.Color;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRequestDirector.class)
public class SettingsTest {
	static final String G = "https://www.google.com/", ASK = G + "searchbyimage?image_url=http%3A%2F%2Fx%2Fa.png&hl=en";
	final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * This is the default preference store, which the tests read to see what Settings saved and
	 * seed before an activity starts.
	 */
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	/**
	 * Holds every controller built by start(), so tearDown can pause, stop and destroy each of
	 * them in start order.
	 */
	final List<ActivityController<?>> started = new ArrayList<>();

	@Before
	public void setUp() {
		// The shadow's answers and recorded requests are static, so they are cleared here;
		// otherwise sentUrl(0) could return a request left over from an earlier test.
		ShadowRequestDirector.reset();
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : started) c.pause().stop().destroy();
		// The MyMessage singleton outlives each test, so the slideshow set on it is cleared here.
		MyMessage.getInstance().setActSlideshow(null);
	}

	@Test
	public void safeSearchPickedInSettingsReachesEveryGoogleRequest() throws Exception {
		ActivitySearchByPics main = main();
		// Entry 2 of the safe search list is expected to store "active".
		pickSafe(main, 2);
		assertEquals("active", prefs.getString("google_safe", null));

		String ask = ASK + "&safe=active", done = G + "search?tbs=sbi:x";
		// The page holds two simg tokens with HTML-escaped ampersands; the asserts below expect
		// Similar to open the first and More sizes the second, with "&amp;" turned into "&" and
		// the trailing x=1 dropped.
		ShadowRequestDirector.answer("GET", ask, "href=\"/search?tbs=simg:CAEabc&amp;q=cat&amp;x=1\" \"tbs=simg:CAQdef&amp;q=cat\"");
		assertEquals(G + "search?tbm=isch&tbs=simg:CAEabc&q=cat&hl=en&safe=active", search(main, R.id.btnGoogleSimilar));
		assertEquals(G + "search?tbm=isch&tbs=simg:CAQdef&q=cat&hl=en&safe=active", search(main, R.id.btnGoogleMoreSize));
		// This replaces the answer for ask with a 302 to done, so Image info follows the redirect
		// and opens the final URL with "&safe=active" appended.
		ShadowRequestDirector.redirect("GET", ask, 302, done);
		ShadowRequestDirector.answer("GET", done, "tbs=simg:CAQ");
		assertEquals(done + "&safe=active", search(main, R.id.btnGoogleImageInfo));
		// Each of the three presses first sends ask; the redirect hop of the last press is
		// recorded after them, at index 3.
		for (int i = 0; i < 3; i++) assertEquals(ask, ShadowRequestDirector.sentUrl(i));

		ImageServer server = new ImageServer();
		try {
			String img = server.put("/a.png", "image/png", ImageServer.image("png", 4, 4, Color.RED));
			// The web view is expected to use the http form of the Google address, not G, with the
			// served image URL encoded and the saved safe value added.
			String info = "http://www.google.com/searchbyimage?image_url=" + URLEncoder.encode(img, "UTF-8") + "&hl=en&safe=active";
			ShadowRequestDirector.answer("GET", info, "tbs=simg:CAQ");
			Activity web = start(ActivityWebView.class, new Intent(Intent.ACTION_VIEW, Uri.parse(img))
					.setClassName(ctx, ActivityWebView.class.getName()));
			// Lets the web view's posted and delayed work run before the test starts polling its
			// URL box.
			looper().idleFor(Duration.ofSeconds(1));
			EditText box = web.findViewById(R.id.WV_EditText01);
			await(() -> box.getText().toString().equals(info));
		} finally {
			server.stop();
		}
	}

	@Test
	public void defaultSafeSearchSendsNoSafeParameter() throws Exception {
		prefs.edit().putString("google_safe", "active").commit();
		ActivitySearchByPics main = main();
		pickSafe(main, 0);
		// Entry 0 replaces the "active" value seeded above, so no safe parameter is added after
		// this point.
		assertEquals("", prefs.getString("google_safe", null));
		ShadowRequestDirector.answer("GET", ASK, "\"tbs=simg:CAEabc&amp;q=cat\"");
		assertEquals(G + "search?tbm=isch&tbs=simg:CAEabc&q=cat&hl=en", search(main, R.id.btnGoogleSimilar));
		// The only request sent is ASK as it stands, with no safe parameter.
		assertEquals(ASK, ShadowRequestDirector.sentUrl(0));
	}

	@Test
	public void slideshowMovesOnAtTheIntervalSavedInItsDialog() throws Exception {
		List<Message> list = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			list.add(new Message());
			list.get(i).setImage("http://127.0.0.1:1/" + i + ".png");
		}
		CommonMessages cms = new CommonMessages();
		cms.setMessages(list);
		Activity show = start(ActivitySlideShow.class, new Intent(ctx, ActivitySlideShow.class).putExtra("POS", "0")
				.putExtra("messages", cms).putExtra("save_path", ctx.getCacheDir().getPath())
				.putExtra("webview_app", ctx.getString(R.string.webview_app))
				.putExtra("webview_activity", ctx.getString(R.string.webview_activity)));
		// Menu item 3 of the slideshow opens Settings, and position 1 of its list is the interval
		// preference, which shows " 3" (three seconds, padded to two characters) before anything
		// is saved.
		Settings settings = settings(show, 3);
		SeekBar bar = bar(open(settings, 1), " 3");
		// The SeekBar clamps progress to its range, so 99 gives the maximum (60 seconds) and -1
		// gives 0 (1 second); the seconds shown are progress plus one.
		bar.setProgress(99);
		assertEquals("Every 60 seconds", text(bar));
		bar.setProgress(-1);
		assertEquals("Every  1 seconds", text(bar));
		click(AlertDialog.BUTTON_NEGATIVE);
		// Cancel must leave CHANGE_SEC unset.
		assertFalse(prefs.contains("CHANGE_SEC"));
		bar = bar(open(settings, 1), " 3");
		// Progress 4 means 5 seconds, which the dialog shows again when it is reopened below.
		bar.setProgress(4);
		click(AlertDialog.BUTTON_POSITIVE);
		bar(open(settings, 1), " 5");
		click(AlertDialog.BUTTON_NEGATIVE);

		Gallery gallery = show.findViewById(in.solrato.common.R.id.SlideGallery);
		// Menu item 1 starts the slideshow at position 0; its next move should be scheduled
		// exactly 5000 ms ahead.
		shadowOf(show).clickMenuItem(1);
		long due = SystemClock.uptimeMillis() + 5000;
		// Waits until the timer is queued on the main looper, so that idleFor below counts from
		// the right start.
		await(() -> looper().getNextScheduledTaskTime().toMillis() == due);
		// At 4999 ms the gallery has not moved; the next millisecond reaches the due time and
		// selects item 1.
		looper().idleFor(Duration.ofMillis(4999));
		assertEquals(0, gallery.getSelectedItemPosition());
		looper().idleFor(Duration.ofMillis(1));
		assertEquals(1, gallery.getSelectedItemPosition());
	}

	ActivitySearchByPics main() {
		return start(ActivitySearchByPics.class, new Intent(ctx, ActivitySearchByPics.class));
	}

	<T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start, resume and visible, as a launch does.
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		started.add(c);
		return c.get();
	}

	/** Selects the menu item that opens Settings, and starts the intent it sends. */
	Settings settings(Activity from, int item) {
		shadowOf(from).clickMenuItem(item);
		// Robolectric only records the intent an activity sends, so the test starts the Settings
		// activity from that intent itself.
		return start(Settings.class, shadowOf(from).getNextStartedActivity());
	}

	/** Taps the preference at the position, returning its dialog once drawn (ListPreference posts its dismiss to the drawn window). */
	AlertDialog open(Settings settings, int position) {
		settings.getListView().performItemClick(null, position, 0);
		// Lets the click's posted work run, so the dialog exists when it is fetched below.
		looper().idleFor(Duration.ofMillis(100));
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Opens Settings from the main menu and picks the safe search entry. */
	void pickSafe(Activity main, int entry) {
		shadowOf(open(settings(main, 0), 0)).clickOnItem(entry);
		// Runs the dismiss and the preference save that the item click posts.
		looper().idle();
	}

	static void click(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
		// Runs what the button click posted, such as the dismiss and any saved value.
		looper().idle();
	}

	/** The dialog's seek bar, once its text shows the seconds. */
	static SeekBar bar(AlertDialog dialog, String seconds) {
		// Finds the first SeekBar in the dialog's views, searching depth first.
		SeekBar bar = find(dialog.getWindow().getDecorView());
		assertEquals("Every " + seconds + " seconds", text(bar));
		return bar;
	}

	static SeekBar find(View v) {
		// Children are searched first, in child order, and the first SeekBar found is returned; a
		// view that is not a ViewGroup skips the loop; null means no SeekBar was found.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			SeekBar bar = find(((ViewGroup) v).getChildAt(i));
			if (bar != null) return bar;
		}
		return v instanceof SeekBar ? (SeekBar) v : null;
	}

	static String text(SeekBar bar) {
		// Reads the label as the first child of the SeekBar's parent, so it depends on the label
		// being placed before the bar in the dialog layout.
		return ((TextView) ((ViewGroup) bar.getParent()).getChildAt(0)).getText().toString();
	}

	/** Types the URL in URL mode, taps the button and returns the URL the search opens. */
	String search(Activity main, int button) throws Exception {
		main.findViewById(R.id.btnFromUrl).performClick();
		((EditText) main.findViewById(R.id.txtURL)).setText("http://x/a.png");
		main.findViewById(button).performClick();
		// The request is answered later, so this polls until an activity start is recorded and
		// returns the URL that activity was given.
		return await(() -> shadowOf(main).getNextStartedActivity()).getDataString();
	}

	static ShadowLooper looper() {
		return shadowOf(Looper.getMainLooper());
	}

	static <T> T await(Callable<T> done) throws Exception {
		// Polls every 10 ms for up to 20 seconds, running the main looper's due tasks before each
		// check.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			looper().idle();
			T t = done.call();
			// Accepts any non-null result except Boolean.FALSE, so the same helper serves both
			// yes/no conditions and lookups that return a value.
			if (t != null && !Boolean.FALSE.equals(t)) return t;
		}
		throw new AssertionError("timed out");
	}
}
