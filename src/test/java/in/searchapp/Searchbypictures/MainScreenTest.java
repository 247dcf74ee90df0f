/*
 * Robolectric tests of the launcher ActivitySearchByPics and its IntentSearchByPics entry: picking
 * an image, switching URL and local input, the four search buttons, the start prompts, the menu,
 * back and shared links. Web traffic goes through ShadowRequestDirector, whose pages a test
 * registers per method and URL and whose requests list holds what was sent. The Media provider and
 * a registered input stream give the picked image a file path and bytes. The helpers chain: picked
 * starts the screen and delivers a document URI, search clicks a button and waits out the progress
 * dialog, and searchBoth runs one button from a typed URL and then from the picked file.
 */
package in.searchapp.Searchbypictures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.http.HttpEntityEnclosingRequest;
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
import org.robolectric.shadows.ShadowToast;

/** The main screen (launcher) and shared or viewed links. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRequestDirector.class)
public class MainScreenTest {
	static final String IMAGE = "http://example.com/cat.jpg";
	/**
	 * The GET address for IMAGE: the URL percent-encoded as image_url, followed by hl=en.
	 */
	static final String BY_URL = "https://www.google.com/searchbyimage?image_url=http%3A%2F%2Fexample.com%2Fcat.jpg&hl=en";
	static final String UPLOAD = "https://www.google.com/searchbyimage/upload";
	static final String TINEYE = "https://www.tineye.com/search";
	/**
	 * Result pages are this prefix followed by the simg value taken from the answered page.
	 */
	static final String RESULTS = "https://www.google.com/search?tbm=isch&tbs=simg:";
	/**
	 * A media documents URI whose id is "image:" plus the number appended, %3A being the encoded
	 * colon.
	 */
	static final String DOC = "content://com.android.providers.media.documents/document/image%3A";
	/**
	 * The four search buttons, looped over in the empty-input test.
	 */
	static final int[] BUTTONS = { R.id.btnGoogleSimilar, R.id.btnGoogleMoreSize, R.id.btnGoogleImageInfo, R.id.btnTinEye };
	final List<ActivityController<?>> started = new ArrayList<>();
	/**
	 * The 64×48 PNG each test uses as the picked image's bytes.
	 */
	byte[] png;

	@Before
	public void setUp() throws Exception {
		// ShadowRequestDirector is used through static calls, so its pages and recorded requests
		// are cleared before each test.
		ShadowRequestDirector.reset();
		png = ImageServer.image("png", 64, 48, Color.RED);
		// The same bytes also go to a temp file, whose path Media hands out as the image's file,
		// so an upload can name it.
		File file = File.createTempFile("pic", ".png");
		file.deleteOnExit();
		Files.write(file.toPath(), png);
		Media.path = file.getPath();
		Robolectric.setupContentProvider(Media.class, "media");
		// The picked image's bytes (a provider's openFile can't be closed under Robolectric on Java 17).
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(
				Uri.parse("content://media/external/images/media/42"), () -> new ByteArrayInputStream(png));
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : started) {
			c.pause().stop().destroy();
		}
	}

	/** Stands in for the device's media store, holding one image, _id 42. */
	public static class Media extends ContentProvider {
		/**
		 * Set in setUp before any query: the temp file's path.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(cols);
			// The first column asked for picks the lookup: for "_id" it maps a path back to id 42;
			// otherwise the id comes from the URI's last segment when there is no selection, else
			// from args[0]. For example a query for id 43 returns "/sdcard/gone.png", and an "_id"
			// query with that path then finds no row.
			String id = sel == null ? uri.getLastPathSegment() : args[0];
			// Image 43's file has no row of its own.
			if (cols[0].equals("_id") ? path.equals(args[0]) : id.matches("4[23]")) {
				c.addRow(new Object[] { cols[0].equals("_id") ? 42 : id.equals("42") ? path : "/sdcard/gone.png" });
			}
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The screen is only expected to read, so insert, delete and update change nothing.
			return null;
		}

		@Override
		public int delete(Uri uri, String sel, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String sel, String[] args) {
			return 0;
		}
	}

	<T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup() runs create, start and resume; the controller is kept so tearDown destroys it.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		started.add(c);
		return c.get();
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// Idles the main looper before each check so results posted by workers land; gives up
			// after 30 s of real time, sleeping 20 ms between checks so the workers can run.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Picks an image as the gallery answers ACTION_GET_CONTENT: a document URI. */
	ActivitySearchByPics picked(String document) {
		ActivitySearchByPics a = start(ActivitySearchByPics.class, null);
		a.findViewById(R.id.btnSelect).performClick();
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent()
				.setData(Uri.parse(document)));
		return a;
	}

	/** Clicks a search button and returns the result intent once the progress dialog is gone. */
	static Intent search(ActivitySearchByPics a, int button) throws InterruptedException {
		a.findViewById(button).performClick();
		// Needs a search that has created progressDialog; what it returns is the intent started by
		// the time the dialog closed, or null.
		await(() -> !a.progressDialog.isShowing());
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Searches from the typed URL (result in the web view), then from the picked image with chkApp
	 * ticked (a plain VIEW intent, IntentSearchByPics disabled so it doesn't take it back).
	 */
	void searchBoth(int button, String byUrl, String byFile, String field) throws Exception {
		// Picking first leaves a local image ready for the second half of the run.
		ActivitySearchByPics a = picked(DOC + 42);
		a.findViewById(R.id.btnFromUrl).performClick();
		a.txtUrl.setText(IMAGE);
		Intent result = search(a, button);
		assertEquals(ActivityWebView.class.getName(), result.getComponent().getClassName());
		// From a typed URL the result opens in ActivityWebView with the address built from the
		// answered page.
		assertEquals(byUrl, result.getDataString());

		// Requests sent so far, so the upload is the next one, at index sent.
		int sent = ShadowRequestDirector.requests.size();
		a.findViewById(R.id.btnLocal).performClick();
		// Ticking chkApp makes the result a plain VIEW intent with no component instead of the
		// in-app web view.
		a.chkApp.performClick();
		result = search(a, button);
		assertNull(result.getComponent());
		assertEquals(Intent.ACTION_VIEW, result.getAction());
		assertEquals(byFile, result.getDataString());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, a.getPackageManager()
				.getComponentEnabledSetting(new ComponentName(a, IntentSearchByPics.class)));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		((HttpEntityEnclosingRequest) ShadowRequestDirector.requests.get(sent)).getEntity().writeTo(body);
		// ISO-8859-1 maps each byte to one char and back, so the PNG bytes can be looked for
		// inside the multipart body as a string.
		String upload = body.toString("ISO-8859-1");
		// The file part carries the search's field name and the temp file's name.
		assertTrue(upload.contains("name=\"" + field + "\"; filename=\"" + new File(Media.path).getName() + "\""));
		assertTrue(upload.contains(new String(png, "ISO-8859-1")));
	}

	/** Starts the launcher up to {@code tries} times until it shows the prompt, answers it, returns the intent sent. */
	Intent answer(int message, int button, int tries) {
		for (int i = 0; i < tries; i++) {
			// Clears the last dialog so that a dialog found here came from this start.
			ShadowAlertDialog.reset();
			ActivityController<ActivitySearchByPics> c = Robolectric.buildActivity(ActivitySearchByPics.class).setup();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			Intent sent = null;
			if (dialog != null) {
				assertEquals(c.get().getString(message), shadowOf(dialog).getMessage().toString());
				dialog.getButton(button).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				sent = shadowOf(c.get()).getNextStartedActivity();
			}
			// Each start is destroyed before the next; the first start that shows a dialog is
			// checked, answered, and gives back the intent it started, which may be null.
			c.pause().stop().destroy();
			if (dialog != null) {
				return sent;
			}
		}
		fail("no prompt");
		return null;
	}

	@Test
	public void startPromptsAskUntilAnsweredAndKeepTheAnswers() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// The negative button stores nothing, so the same prompt is shown on the next start; the
		// neutral button stores "no".
		assertNull(answer(R.string.please_search4twitter, DialogInterface.BUTTON_NEGATIVE, 1));
		assertEquals("", prefs.getString("SEARCH4TWITTER", ""));
		assertNull(answer(R.string.please_search4twitter, DialogInterface.BUTTON_NEUTRAL, 1));
		assertEquals("no", prefs.getString("SEARCH4TWITTER", ""));
		// The review and tweet prompts may take many starts to appear, hence up to 200; the
		// positive button opens the store page or a share and stores "yes".
		Intent market = answer(R.string.please_review, DialogInterface.BUTTON_POSITIVE, 200);
		assertEquals("market://details?id=in.searchapp.Searchbypictures", market.getDataString());
		assertEquals("yes", prefs.getString("REVIEWS", ""));
		Intent tweet = answer(R.string.please_tweet, DialogInterface.BUTTON_POSITIVE, 200);
		assertEquals(Intent.ACTION_SEND, tweet.getAction());
		assertEquals("text/plain", tweet.getType());
		assertEquals(" Reverse image search from my phone with Searchbypictures ", tweet.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("yes", prefs.getString("TWEET", ""));
	}

	@Test
	public void urlAndLocalButtonsSwitchTheInputMode() {
		ActivitySearchByPics a = start(ActivitySearchByPics.class, null);
		a.findViewById(R.id.btnFromUrl).performClick();
		assertTrue(a.txtUrl.isShown());
		assertEquals(View.GONE, a.findViewById(R.id.fromLocal).getVisibility());
		a.findViewById(R.id.btnLocal).performClick();
		assertTrue(a.findViewById(R.id.btnSelect).isShown());
		assertEquals(View.GONE, a.findViewById(R.id.fromUrl).getVisibility());
	}

	@Test
	public void pickedImageIsResolvedAndItsThumbnailShown() {
		ActivitySearchByPics a = picked(DOC + 42);
		// The document id 42 is turned into its media store URI.
		assertEquals("content://media/external/images/media/42", a.mPath.toString());
		BitmapDrawable thumb = (BitmapDrawable) a.imgView.getDrawable();
		assertEquals(64, thumb.getBitmap().getWidth());
	}

	@Test
	public void pickedDocumentWithoutMediaRowOrNumericIdKeepsItsUri() {
		// Neither resolves: 43 has a path but no media row to map back to, and msf:18 is no media
		// image id, so both keep the picked URI.
		for (String document : new String[] { DOC + 43, "content://com.android.providers.downloads.documents/document/msf%3A18" }) {
			assertEquals(document, picked(document).mPath.toString());
		}
	}

	@Test
	public void googleSimilarFromUrlAndFromPickedImage() throws Exception {
		ShadowRequestDirector.answer("GET", BY_URL, "<a href=\"/search?tbs=simg:CAESEgl&amp;q=red+car&amp;sa=X\">");
		ShadowRequestDirector.answer("POST", UPLOAD, "<a href=\"/search?tbs=simg:CAEUp\">");
		// The link /search?tbs=simg:CAESEgl&amp;q=red+car&amp;sa=X gives RESULTS +
		// "CAESEgl&q=red+car&hl=en": the entity unescaped, q kept, sa dropped and hl=en added.
		searchBoth(R.id.btnGoogleSimilar, RESULTS + "CAESEgl&q=red+car&hl=en", RESULTS + "CAEUp&&hl=en", "encoded_image");
	}

	@Test
	public void googleMoreSizeFromUrlAndFromPickedImage() throws Exception {
		ShadowRequestDirector.answer("GET", BY_URL, "<a href=\"/search?tbs=simg:CAQSEgl&amp;q=cat\">");
		// Single quotes around the href are read too; here x=1 is the parameter left out.
		ShadowRequestDirector.answer("POST", UPLOAD, "<a href='/search?tbs=simg:CAQUp&amp;q=tabby&amp;x=1'>");
		searchBoth(R.id.btnGoogleMoreSize, RESULTS + "CAQSEgl&q=cat&hl=en", RESULTS + "CAQUp&q=tabby&hl=en", "encoded_image");
	}

	@Test
	public void googleImageInfoOpensWhereTheRequestEnded() throws Exception {
		// Both requests are redirected to a page holding a simg marker; the result opens the
		// address the redirect led to rather than a RESULTS URL.
		ShadowRequestDirector.redirect("GET", BY_URL, 302, "https://www.google.com/search?tbs=sbi:AMu&hl=en");
		ShadowRequestDirector.answer("GET", "https://www.google.com/search?tbs=sbi:AMu&hl=en", "tbs=simg:CAQ");
		ShadowRequestDirector.redirect("POST", UPLOAD, 303, "https://www.google.com/search?tbs=sbi:AMf");
		ShadowRequestDirector.answer("GET", "https://www.google.com/search?tbs=sbi:AMf", "tbs=simg:CAQ");
		searchBoth(R.id.btnGoogleImageInfo, "https://www.google.com/search?tbs=sbi:AMu&hl=en",
				"https://www.google.com/search?tbs=sbi:AMf", "encoded_image");
	}

	@Test
	public void tinEyeOpensTheIconLinkAsSearch() throws Exception {
		// The answer is read for its icon link, and /query/ in that link becomes /search/ in the
		// page opened.
		ShadowRequestDirector.answer("POST", TINEYE, "<link rel=\"icon\" href=\"https://tineye.com/query/5f1c\" type=\"image/x-icon\" />");
		searchBoth(R.id.btnTinEye, "https://tineye.com/search/5f1c", "https://tineye.com/search/5f1c", "image");
		ByteArrayOutputStream form = new ByteArrayOutputStream();
		((HttpEntityEnclosingRequest) ShadowRequestDirector.requests.get(0)).getEntity().writeTo(form);
		// requests.get(0) is the URL-mode form post, carrying IMAGE as its url field.
		assertEquals("url=http%3A%2F%2Fexample.com%2Fcat.jpg", form.toString());
	}

	@Test
	public void emptyUrlOrNoPickedImageToastsAndSendsNothing() {
		ActivitySearchByPics a = start(ActivitySearchByPics.class, null);
		// For each button a blank URL toasts no_url and local mode with no picked image toasts
		// no_image; nothing reaches the network and no progress dialog is created.
		for (int button : BUTTONS) {
			a.findViewById(R.id.btnFromUrl).performClick();
			a.txtUrl.setText(" ");
			a.findViewById(button).performClick();
			assertEquals(a.getString(R.string.no_url), ShadowToast.getTextOfLatestToast());
			a.findViewById(R.id.btnLocal).performClick();
			a.findViewById(button).performClick();
			assertEquals(a.getString(R.string.no_image), ShadowToast.getTextOfLatestToast());
		}
		assertNull(a.progressDialog);
		assertTrue(ShadowRequestDirector.requests.isEmpty());
	}

	@Test
	public void pageWithoutMarkerOrFailedRequestToastsInvalidUrl() throws Exception {
		// Pages with no marker; UPLOAD gets no page at all in this test, so the picked-image
		// Google search fails outright.
		ShadowRequestDirector.answer("GET", BY_URL, "<html>no match</html>");
		ShadowRequestDirector.answer("POST", TINEYE, "<html>no match</html>");
		ActivitySearchByPics failed = picked(DOC + 42);
		failed.findViewById(R.id.btnGoogleMoreSize).performClick();
		// That failure gives the first toast, invalid_url.
		await(() -> ShadowToast.shownToastCount() == 1);
		assertEquals(failed.getString(R.string.invalid_url), ShadowToast.getTextOfLatestToast());
		// Both wait out their 10 s retry loop, side by side.
		ActivitySearchByPics similar = start(ActivitySearchByPics.class, null);
		similar.findViewById(R.id.btnFromUrl).performClick();
		similar.txtUrl.setText(IMAGE);
		similar.findViewById(R.id.btnGoogleSimilar).performClick();
		ActivitySearchByPics tinEye = picked(DOC + 42);
		tinEye.findViewById(R.id.btnTinEye).performClick();
		// The screen goes while its search waits for the page.
		started.remove(started.size() - 1).pause().stop().destroy();
		// The TinEye screen was taken out of started so tearDown doesn't destroy it again; three
		// toasts are still awaited, one of them common_invalid_url, and none of the three screens
		// starts an activity.
		await(() -> ShadowToast.shownToastCount() == 3);
		assertTrue(ShadowToast.showedToast(failed.getString(R.string.common_invalid_url)));
		for (ActivitySearchByPics a : new ActivitySearchByPics[] { failed, similar, tinEye }) {
			assertNull(shadowOf(a).getNextStartedActivity());
		}
	}

	@Test
	public void menuOpensSettingsAndMoreApps() {
		ActivitySearchByPics a = start(ActivitySearchByPics.class, null);
		a.openOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		Menu menu = shadowOf(a).getOptionsMenu();
		// Item 0 opens the Settings screen and item 1 a market search, both through
		// performIdentifierAction.
		assertEquals("Settings", menu.getItem(0).getTitle().toString());
		assertTrue(menu.performIdentifierAction(menu.getItem(0).getItemId(), 0));
		assertEquals(Settings.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals("More apps", menu.getItem(1).getTitle().toString());
		assertTrue(menu.performIdentifierAction(menu.getItem(1).getItemId(), 0));
		Intent market = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://search?q=pub%3Asample", market.getDataString());
	}

	@Test
	public void backLeaves() {
		ActivitySearchByPics a = start(ActivitySearchByPics.class, null);
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// On the launcher a back press finishes the screen.
		assertTrue(a.isFinishing());
	}

	@Test
	public void sharedTextOrViewedUrlOpensInUrlMode() {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, IMAGE);
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/b.png"));
		Intent noText = new Intent(Intent.ACTION_SEND).setType("text/plain");
		for (Intent intent : new Intent[] { send, view, noText }) {
			// Each intent must resolve through the manifest to IntentSearchByPics; each opens in
			// URL mode with the sent text, the viewed address, or an empty field when the send
			// carries no text.
			assertEquals(IntentSearchByPics.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
					.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
			ActivitySearchByPics a = start(IntentSearchByPics.class, intent);
			assertTrue(a.txtUrl.isShown());
			assertEquals(View.GONE, a.findViewById(R.id.fromLocal).getVisibility());
			assertEquals(intent == send ? IMAGE : intent == view ? "https://example.com/b.png" : "", a.txtUrl.getText().toString());
		}
	}
}
