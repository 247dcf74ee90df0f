/*
 * Starts the slideshow activity on lists of PNGs served by a local ImageServer and checks its
 * behavior. The tests cover the gallery and its loading bar, swipes, the timed advance taken from
 * CHANGE_SEC, save and web view search from the Other menu, and finishing through Back or a newer
 * slideshow. start() builds the intent extras the activity reads and records each controller so
 * tearDown can destroy it. Menu items are picked by id through the window's options panel, and
 * waits idle the main looper while polling, because images arrive from the server later.
 */
package in.searchapp.Searchbypictures;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Gallery;
import android.widget.ImageView;

import in.solrato.common.CommonMessages;

import java.awt.Color;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SlideShowTest {
	/**
	 * Item ids of the slideshow's options menu, passed to menu().
	 */
	static final int BACK = 0, START = 1, STOP = 2, SETTING = 3, OTHER = 4;
	/**
	 * JUnit builds a new instance for each test, so each test gets its own server, which tearDown
	 * stops.
	 */
	final ImageServer server;
	final List<ActivityController<ActivitySlideShow>> started = new ArrayList<>();

	public SlideShowTest() throws Exception {
		server = new ImageServer();
	}

	@After
	public void tearDown() {
		for (ActivityController<ActivitySlideShow> c : started) {
			c.destroy();
		}
		// The MyMessage singleton lives on between tests, so the slideshow set on it is cleared.
		MyMessage.getInstance().setActSlideshow(null);
		server.stop();
	}

	@Test
	public void showsTheImagesFromTheTappedOneAndASwipeMovesOn() throws Exception {
		// A loopback socket that accepts connections but never replies, so image b stays loading
		// while the test checks the wait bar.
		ServerSocket hold = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		ActivitySlideShow a = start("1", png("/a.png", 20), "http://127.0.0.1:" + hold.getLocalPort() + "/b.png",
				png("/c.png", 30));
		Gallery g = (Gallery) a.findViewById(R.id.SlideGallery);
		// POS "1" selects the second image first.
		assertEquals(1, g.getSelectedItemPosition());
		// Each gallery cell is expected to fill the gallery's full width.
		assertEquals(g.getWidth(), cell(a).getWidth());
		assertEquals(View.VISIBLE, cell(a).findViewById(R.id.IGR_GalleryWaitBar).getVisibility());
		// Closing the socket ends the pending download, after which the cell hides its wait bar
		// and shows the blank drawable.
		hold.close();
		await(() -> cell(a).findViewById(R.id.IGR_GalleryWaitBar).getVisibility() == View.GONE);
		assertEquals(R.drawable.blank, shadowOf(image(a).getDrawable()).getCreatedFromResId());

		long t = SystemClock.uptimeMillis();
		float[] xs = { 250, 200, 150, 100, 50 };
		for (int i = 0; i < xs.length; i++) {
			// Sends one down, three moves and one up, 100 ms apart, dragging from x 250 to 50,
			// which is a leftward swipe towards the next image.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, action, xs[i], 100, 0));
		}
		// Gallery's fling posts itself with no delay: step the clock between its frames
		for (int i = 0; i < 300 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			// Each step advances the clock 16 ms before running one task, for at most 300 steps,
			// so the fling runs frame by frame and the loop cannot spin forever.
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertEquals(2, g.getSelectedItemPosition());
		await(() -> image(a).getDrawable() != null);
		// Image c was served 30 pixels wide, which tells it apart from the 20-pixel images.
		assertEquals(30, ((BitmapDrawable) image(a).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void startMovesOnEveryChangeSecAndWrapsStopStops() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("CHANGE_SEC", 5).commit();
		ActivitySlideShow a = start("1", png("/a.png", 20), png("/b.png", 20), png("/c.png", 20));
		Gallery g = (Gallery) a.findViewById(R.id.SlideGallery);
		// STOP returns false while nothing is running.
		assertFalse(menu(a, STOP));
		// With CHANGE_SEC at 5, the first move is due 5000 ms after START.
		long due = SystemClock.uptimeMillis() + 5000;
		assertTrue(menu(a, START));
		await(() -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() == due);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		// At 4900 ms the slideshow is still on item 1; the next 100 ms reaches the due time and
		// moves it to 2.
		assertEquals(1, g.getSelectedItemPosition());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(2, g.getSelectedItemPosition());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Another 5 seconds past the last of three images wraps back to item 0.
		assertEquals(0, g.getSelectedItemPosition());
		assertTrue(menu(a, STOP));
		// After STOP, 20 seconds pass with no move.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals(0, g.getSelectedItemPosition());

		// START returns false for a slideshow of a single image.
		assertFalse(menu(start("0", png("/a.png", 20)), START));
	}

	@Test
	public void otherSavesTheImageOrSearchesItInTheWebView() throws Exception {
		// "/none.png" was never put on the server, so saving it fails and shows the failure toast.
		assertTrue(menu(start("0", server.url("/none.png")), OTHER));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		await(() -> ShadowToast.shownToastCount() == 1);
		assertEquals("Could not save the image.", ShadowToast.getTextOfLatestToast());

		byte[] red = ImageServer.image("png", 20, 10, Color.RED);
		String url = server.put("/pics/red.png", "image/png", red);
		ActivitySlideShow a = start("1", png("/a.png", 20), url);
		assertTrue(menu(a, OTHER));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		await(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("Image saved.", ShadowToast.getTextOfLatestToast());
		// A saved image is expected under the SearchByPics folder of external storage, with the
		// name taken from the last part of its URL, and with exactly the served bytes.
		File saved = new File(Environment.getExternalStorageDirectory(), "SearchByPics/red.png");
		assertArrayEquals(red, Files.readAllBytes(saved.toPath()));

		assertTrue(menu(a, OTHER));
		// Item 1 of the Other dialog is expected to open the image URL in ActivityWebView.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sent.getAction());
		assertEquals(url, sent.getDataString());
		assertEquals(ActivityWebView.class.getName(), sent.getComponent().getClassName());
	}

	@Test
	public void backAndSettingsAndANewSlideshowFinishesTheEarlierOne() throws Exception {
		ActivitySlideShow a = start("0", png("/a.png", 20));
		assertTrue(menu(a, SETTING));
		assertEquals(Settings.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		ActivitySlideShow b = start("0", png("/a.png", 20));
		// Starting a second slideshow finishes the one before it.
		assertTrue(a.isFinishing());
		assertFalse(b.isFinishing());
		assertTrue(menu(b, BACK));
		assertTrue(b.isFinishing());
	}

	/**
	 * Each URL becomes one Message, used as both its image and its thumbnail; pos is the starting
	 * index, passed as a string.
	 */
	ActivitySlideShow start(String pos, String... urls) throws Exception {
		List<Message> list = new ArrayList<>();
		for (String u : urls) {
			Message m = new Message();
			m.setImage(u);
			m.setThumbnail(u);
			list.add(m);
		}
		CommonMessages cms = new CommonMessages();
		cms.setMessages(list);
		Context c = RuntimeEnvironment.getApplication();
		Intent i = new Intent(c, ActivitySlideShow.class).putExtra("POS", pos).putExtra("messages", cms)
				.putExtra("db_name", "in.searchapp.Searchbypictures").putExtra("db_version", 1)
				.putExtra("google_safe", "").putExtra("save_path", ActivityGridView.SD_FILEPATH)
				.putExtra("webview_app", c.getString(R.string.webview_app))
				.putExtra("webview_activity", c.getString(R.string.webview_activity));
		ActivityController<ActivitySlideShow> ac = Robolectric.buildActivity(ActivitySlideShow.class, i).setup();
		started.add(ac);
		// Runs the work that creation posts, so the gallery is laid out before the test reads it.
		shadowOf(Looper.getMainLooper()).idle();
		return ac.get();
	}

	String png(String path, int width) throws Exception {
		// Every served PNG is 10 pixels high and blue, so tests tell images apart by width.
		return server.put(path, "image/png", ImageServer.image("png", width, 10, Color.BLUE));
	}

	static View cell(ActivitySlideShow a) {
		Gallery g = (Gallery) a.findViewById(R.id.SlideGallery);
		// getChildAt takes an index among the attached children, so the first visible position is
		// subtracted from the selected position.
		return g.getChildAt(g.getSelectedItemPosition() - g.getFirstVisiblePosition());
	}

	static ImageView image(ActivitySlideShow a) {
		return (ImageView) cell(a).findViewById(R.id.IGR_GalleryImage);
	}

	static boolean menu(Activity a, int id) {
		// Performs the item with this id through the options panel and returns whether it was
		// performed.
		return a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			// Fails once 10 seconds pass; each retry sleeps 10 ms and runs the main looper's due
			// tasks.
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
