/*
 * Drives ActivityWebView under Robolectric: each test opens it with a VIEW intent through open,
 * then checks URL loading, the user-agent switch, the Google image-info redirect, the image grid
 * gathered through JavaScript, back navigation, recreation and the options menu. A local
 * ImageServer serves the pages and images. ShadowRequestDirector, registered through @Config, is
 * scripted with answers, and its requests and sentUrl read back what was requested. setUp and
 * tearDown reset the server, the request record, the activity and MyMessage's web list around
 * every test, so no test sees another's state.
 */
package in.searchapp.Searchbypictures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.EditText;

import java.awt.Color;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRequestDirector.class)
public class WebViewTest {
	/**
	 * A new server per test; put returns the full URL that a path is served at, and tests pass
	 * that URL to open.
	 */
	private ImageServer server;
	/**
	 * Set by open and used by tearDown, so every test must call open, or tearDown fails on a null
	 * controller.
	 */
	private ActivityController<ActivityWebView> controller;

	@Before
	public void setUp() throws Exception {
		// Clears the scripted answers and recorded requests left by the previous test before any
		// activity runs.
		ShadowRequestDirector.reset();
		server = new ImageServer();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		server.stop();
		// MyMessage is a process-wide singleton, so the grid's image list would otherwise carry
		// over into the next test.
		MyMessage.getInstance().setWebMessages(null);
	}

	/** Starts the web view as the app does (explicit VIEW of the URL) and lets onResume load it. */
	private ActivityWebView open(String url, boolean pageLoads) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.setClassName("in.searchapp.Searchbypictures", "in.searchapp.Searchbypictures.ActivityWebView");
		// Only create runs here, so page callbacks can be armed on the WebView before onResume
		// loads the URL.
		controller = Robolectric.buildActivity(ActivityWebView.class, intent).create();
		if (pageLoads) {
			// With pageLoads, later loads also run the WebViewClient page callbacks, and the grid
			// test relies on this to find btnShowGrid enabled; without it, a load only records its
			// URL.
			web(controller.get()).performSuccessfulPageLoadClientCallbacks();
		}
		controller.start().resume().visible();
		// Advances the main looper by 400 ms of simulated time, enough for the load that onResume
		// schedules to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		return controller.get();
	}

	private static WebView view(ActivityWebView a) {
		return a.findViewById(R.id.WV_webView01);
	}

	private static ShadowWebView web(ActivityWebView a) {
		return shadowOf(view(a));
	}

	private static EditText box(ActivityWebView a) {
		return a.findViewById(R.id.WV_EditText01);
	}

	@Test
	public void opensSentAndTypedUrlsAndPcBoxSwitchesAgentAndReloads() {
		String page = server.put("/page.html", "text/html", "<html><title>t</title></html>".getBytes());
		ActivityWebView a = open(page, false);
		ShadowWebView web = web(a);
		assertEquals(page, web.getLastLoadedUrl());
		// not an image: no Google image info
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(ShadowRequestDirector.requests.isEmpty());

		// The surrounding spaces check that the go button trims the typed URL before loading it.
		box(a).setText(" http://example.com/go ");
		a.findViewById(R.id.WV_ImageButton01).performClick();
		assertEquals("http://example.com/go", web.getLastLoadedUrl());
		box(a).setText("http://example.com/enter");
		box(a).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("http://example.com/enter", web.getLastLoadedUrl());

		// Kept so the second click can be checked to restore the default agent.
		String agent = view(a).getSettings().getUserAgentString();
		box(a).setText("http://example.com/pc");
		// Each click toggles the agent and reloads whatever is typed at that moment, which is why
		// a new URL is typed before each click.
		a.findViewById(R.id.chkPC).performClick();
		assertEquals(JavascriptInterface.userAgent, view(a).getSettings().getUserAgentString());
		assertEquals("http://example.com/pc", web.getLastLoadedUrl());
		box(a).setText("http://example.com/mobile");
		a.findViewById(R.id.chkPC).performClick();
		assertEquals(agent, view(a).getSettings().getUserAgentString());
		assertEquals("http://example.com/mobile", web.getLastLoadedUrl());

		// Sent again while this screen is still there: the new screen loads it.
		ActivityController<ActivityWebView> first = controller;
		// open replaces controller with the second activity; first is kept so it can be destroyed
		// here, since tearDown only handles the newer one.
		String again = server.url("/again.html");
		assertEquals(again, web(open(again, false)).getLastLoadedUrl());
		first.pause().stop().destroy();
	}

	@Test
	public void sentImageUrlRunsGoogleImageInfoAndLoadsWhereItEnded() throws Exception {
		// The query string is appended after put, so the served path stays /cat.png while the URL
		// sent carries w=20 and h=10.
		String image = server.put("/cat.png", "image/png", ImageServer.image("png", 20, 10, Color.RED)) + "?w=20&h=10";
		// The saved safe-search value appears as safe=active in the expected Google URL; commit
		// writes it before the activity starts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("google_safe", "active").commit();
		// The image URL is form-encoded into image_url, so ':' becomes %3A and '/' becomes %2F,
		// and it must match the recorded request exactly.
		String google = "http://www.google.com/searchbyimage?image_url=" + URLEncoder.encode(image, "UTF-8") + "&hl=en&safe=active";
		String result = "https://www.google.com/search?tbs=sbi:AMhZ&hl=en";
		// The lookup answers with a 302 to the result page, whose body holds a more-sizes link;
		// the WebView is expected to end on that redirect target.
		ShadowRequestDirector.redirect("GET", google, 302, result);
		ShadowRequestDirector.answer("GET", result, "<a href=\"/search?tbs=simg:CAQSEg\">more sizes</a>");

		// A slow image server: the screen goes on while the image is fetched.
		server.gate = new CountDownLatch(1);
		// While the gate is closed the image fetch cannot finish, so no dialog may appear yet and
		// the UI must not wait for it.
		ActivityWebView a = open(image, false);
		assertNull(ShadowDialog.getLatestDialog());
		// Opening the gate lets the fetch finish; the loop sleeps in real time and idles the main
		// looper so posted results arrive, and gives up after 10 seconds.
		server.gate.countDown();
		long end = System.currentTimeMillis() + 10000;
		while (!result.equals(web(a).getLastLoadedUrl()) && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(result, web(a).getLastLoadedUrl());
		// The box shows the page where the redirect ended, not the image URL the screen was opened
		// with.
		assertEquals(result, box(a).getText().toString());
		// The first recorded request is the Google lookup, with hl and safe built into its URL.
		assertEquals(google, ShadowRequestDirector.sentUrl(0));
	}

	@Test
	public void showGridCollectsThePageImagesThroughJavascript() throws Exception {
		String page = "https://www.google.com/search?tbm=isch&q=cat";
		// Loaded with page callbacks so the finished page can enable the grid button.
		ActivityWebView a = open(page, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.findViewById(R.id.btnShowGrid).isEnabled());

		Intent grid = showGrid(a, page, "http://a.test/1.jpg\thttp://a.test/about.html\t"
				+ "https://www.google.com/imgres?imgurl=http%3A%2F%2Fb.test%2F2.png&imgrefurl=http%3A%2F%2Fb.test%2F\t"
				+ "http://a.test/1.jpg\thttp://c.test/3.GIF", "http://a.test/1.jpg\thttp://d.test/logo");
		assertEquals(ActivityGridView.class.getName(), grid.getComponent().getClassName());
		// The grid is started with WEB_MODE true, and the collected URLs are left in MyMessage's
		// web messages.
		assertTrue(grid.getBooleanExtra("WEB_MODE", false));
		List<String> images = new ArrayList<String>();
		for (Message m : MyMessage.getInstance().getWebMessages()) {
			images.add(m.getImage());
		}
		assertEquals(Arrays.asList("http://a.test/1.jpg", "http://b.test/2.png", "http://c.test/3.GIF",
				"http://d.test/logo"), images);

		// A page without links, such as an image opened directly, still gives its image.
		String image = "http://a.test/cat.png";
		// Page callbacks are switched back on because showGrid turned them off for its javascript:
		// loads.
		web(a).performSuccessfulPageLoadClientCallbacks();
		box(a).setText(image);
		a.findViewById(R.id.WV_ImageButton01).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(showGrid(a, image, "", image));
		assertEquals(image, MyMessage.getInstance().getWebMessages().get(0).getImage());

		String none = "http://a.test/none.html";
		web(a).performSuccessfulPageLoadClientCallbacks();
		box(a).setText(none);
		a.findViewById(R.id.WV_ImageButton01).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Neither the links nor the images give an image, so a toast comes instead of a grid and
		// the grid button ends disabled.
		assertNull(showGrid(a, none, "http://a.test/about.html", ""));
		assertEquals("No images found on this page.", ShadowToast.getTextOfLatestToast());
		assertFalse(a.findViewById(R.id.btnShowGrid).isEnabled());
	}

	/**
	 * Taps the grid button and plays the browser: each script that the app loads as a javascript:
	 * URL is answered through the WebChromeClient's onJsPrompt. Returns the activity started, or
	 * null when a toast came instead.
	 */
	private Intent showGrid(ActivityWebView a, String page, String links, String images) throws Exception {
		ShadowWebView web = web(a);
		// Robolectric would run page callbacks for javascript: URLs too; a browser does not
		web.performNoPageLoadClientCallbacks();
		a.findViewById(R.id.btnShowGrid).performClick();
		// The URL before the click counts as already answered, so only scripts loaded after it get
		// a reply.
		String answered = web.getLastLoadedUrl();
		long end = System.currentTimeMillis() + 10000;
		// Polls for up to 10 seconds of wall time, since each reply may lead the app to load
		// another script.
		while (System.currentTimeMillis() < end) {
			String js = web.getLastLoadedUrl();
			// A script is answered once: only a javascript:prompt('android.jsReturn' URL that
			// differs from the last one answered gets a reply.
			if (!js.equals(answered) && js.startsWith("javascript:prompt('android.jsReturn'")) {
				answered = js;
				// Robolectric takes a javascript: URL as the page's URL; a browser keeps the page's
				ReflectionHelpers.setField(web, "originalUrl", page);
				// Values are tab-separated URL lists; a script reading document.links gets links,
				// one reading document.images gets images, and any other script gets "Cats".
				String value = js.contains("document.links") ? links : js.contains("document.images") ? images : "Cats";
				// a new string, as the browser hands it over
				web.getWebChromeClient().onJsPrompt(view(a), page, "android.jsReturn", new String(value),
						new JsPromptResult(r -> { }));
			}
			// Idling delivers what the reply posted to the main thread before the check for a
			// started activity or a toast.
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(a).getNextStartedActivity();
			// A toast ends the wait with null, which tells the caller that no grid was opened.
			if (next != null || ShadowToast.getLatestToast() != null) {
				return next;
			}
			Thread.sleep(5);
		}
		throw new AssertionError("neither the grid nor a toast");
	}

	@Test
	public void backGoesBackInHistoryMenuWorksAndTypedUrlSurvivesRecreation() {
		ActivityWebView a = open("http://example.com/a", false);
		// the history the browser keeps: a, then a link followed to b
		web(a).pushEntryToHistory("http://example.com/a");
		web(a).pushEntryToHistory("http://example.com/b");
		// Robolectric's WebView neither takes focus nor dispatches keys (its provider answers false),
		// so the key goes to its key listener as View.dispatchKeyEvent would hand it on
		View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(view(a), "mListenerInfo"),
				"mOnKeyListener");
		// Returning true means the listener consumed Back by going back in history, so the view
		// shows a and the activity stays open.
		assertTrue(keys.onKey(view(a), KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("http://example.com/a", view(a).getUrl());

		box(a).setText("http://example.com/typed");
		// recreate builds a new activity from saved state; controller.get() then returns the new
		// one, whose box must keep the typed text and, after the delay, load it.
		controller.recreate();
		a = controller.get();
		assertEquals("http://example.com/typed", box(a).getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals("http://example.com/typed", web(a).getLastLoadedUrl());

		// The menu is new and empty, so all three items must come from onPrepareOptionsMenu alone.
		Menu menu = new RoboMenu(a);
		a.onPrepareOptionsMenu(menu);
		assertEquals("Exit", menu.getItem(0).getTitle().toString());
		assertEquals("Settings", menu.getItem(1).getTitle().toString());
		assertEquals("More apps", menu.getItem(2).getTitle().toString());
		// Selecting through onMenuItemSelected with FEATURE_OPTIONS_PANEL follows the path of a
		// tapped options item.
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(1));
		assertEquals(Settings.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(2));
		Intent market = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertTrue(market.getDataString().startsWith("market://"));
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(0));
		// Exit finishes the activity; tearDown still runs the rest of its lifecycle.
		assertTrue(a.isFinishing());
	}
}
