/*
 * Robolectric tests of ActivityGridView fed from a local ImageServer: thumbnails and their cache,
 * taps and menus that start slideshows, downloads through MyService with cancelling, and the back
 * key. open() puts the messages in MyMessage, builds the grid in web mode and waits, through
 * waitFor, until loaded() sees every cell finished; the other helpers then read cells by child
 * index. Each test gets a new server and an emptied save folder in setUp, and tearDown destroys
 * every controller in controllers, clears MyMessage and stops the server. Worker threads do the
 * loading, so waiting means polling with real sleeps while stepping the main looper.
 */
package in.searchapp.Searchbypictures;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import in.solrato.common.CommonMessage;
import in.solrato.common.CommonMessages;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GridViewTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every activity a test builds, so tearDown can take each one through pause, stop and destroy.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<>();
	private final File dir = new File(ActivityGridView.SD_FILEPATH);
	private ImageServer server;
	private ActivityGridView grid;
	private GridView view;

	@Before
	public void setUp() throws Exception {
		// A fresh server for each test, on its own free port, so served files never carry over
		// between tests.
		server = new ImageServer();
		// listFiles gives null while the folder doesn't exist yet, which the loop condition
		// allows; emptying it lets saved() list only this test's downloads.
		File[] old = dir.listFiles();
		for (int i = 0; old != null && i < old.length; i++) {
			old[i].delete();
		}
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : controllers) {
			c.pause().stop().destroy();
		}
		// MyMessage is a process-wide singleton, so its lists are cleared to keep one test's
		// messages and slideshow out of the next.
		MyMessage.getInstance().setWebMessages(null);
		MyMessage.getInstance().setActSlideshow(null);
		server.stop();
	}

	private String png(String path, int w, int h) throws Exception {
		return server.put(path, "image/png", ImageServer.image("png", w, h, java.awt.Color.RED));
	}

	/** Opens the grid as ActivityWebView does; each message has image = thumbnail = url, or "image thumbnail". */
	private void open(String... urls) throws Exception {
		List<Message> messages = new ArrayList<Message>();
		for (String url : urls) {
			Message m = new Message();
			String[] it = url.split(" ");
			m.setImage(it[0]);
			m.setThumbnail(it[it.length - 1]);
			messages.add(m);
		}
		MyMessage.getInstance().setWebMessages(messages);
		// The messages are in MyMessage before setup() runs the activity's creation.
		Intent intent = new Intent(app, ActivityGridView.class).putExtra("WEB_MODE", true).putExtra("LOCAL_MODE", false);
		ActivityController<ActivityGridView> c = Robolectric.buildActivity(ActivityGridView.class, intent).setup();
		controllers.add(c);
		grid = c.get();
		view = (GridView) grid.findViewById(R.id.ImageGrid);
		// With no URLs there is nothing to load, so the empty case returns at once; the thumbnail
		// test relies on this to reach the no-image dialog.
		if (urls.length > 0) {
			waitFor(this::loaded);
		}
	}

	/**
	 * True once every shown cell has hidden its wait bar and every item has a cell; without the
	 * count check an empty or half laid out grid would pass, since the loop over zero children
	 * returns nothing false.
	 */
	private boolean loaded() {
		for (int i = 0; i < view.getChildCount(); i++) {
			if (view.getChildAt(i).findViewById(R.id.GridWaitBar).getVisibility() != View.GONE) {
				return false;
			}
		}
		return view.getChildCount() == view.getCount();
	}

	private static void waitFor(BooleanSupplier done) throws Exception {
		// Gives up after 20 s of wall time; the real sleep lets worker threads run, and idling the
		// main looper for 20 ms runs what they posted, which would otherwise wait in the queue.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	private Bitmap thumb(int i) {
		// Child i is item i only because loaded() checked that every item has a cell; this is the
		// bitmap shown in that cell's thumbnail view.
		return ((BitmapDrawable) ((ImageView) view.getChildAt(i).findViewById(R.id.GridImageThumb)).getDrawable()).getBitmap();
	}

	private int mark(int i) {
		// The tests expect CYAN here for a selected cell and BLACK for an unselected one.
		return ((ColorDrawable) view.getChildAt(i).findViewById(R.id.GridviewSelect).getBackground()).getColor();
	}

	private void tap(int... positions) {
		for (int i : positions) {
			// Position and id are both i, so the grid sees an ordinary click on item i.
			view.performItemClick(view.getChildAt(i), i, i);
		}
	}

	private void click(int id) {
		grid.findViewById(id).performClick();
		// Runs what the click posted to the main thread before the test looks at toasts, dialogs
		// or visibility.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void menu(MenuGridView type) {
		// Builds a fresh menu as the options panel would: prepare it, require the item to be
		// enabled, then select it; item ids are taken to be the MenuGridView ordinals.
		Menu menu = new RoboMenu(grid);
		grid.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(type.ordinal()).isEnabled());
		grid.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(type.ordinal()));
	}

	private List<String> images(Intent intent) {
		List<String> images = new ArrayList<String>();
		// The image URLs, in order, of the list the started activity receives as its "messages"
		// extra.
		for (CommonMessage m : ((CommonMessages) intent.getSerializableExtra("messages")).getMessages()) {
			images.add(m.getImage());
		}
		return images;
	}

	private int cachedRows() {
		// The helper is closed after each count, so every poll opens the database again.
		try (DatabaseHelper db = new DatabaseHelper(app)) {
			return (int) DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "thumbnail_cache");
		}
	}

	@Test
	public void thumbnailsAreFetchedScaledCachedAndReadBack() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: what is no image decodes to null
		String wide = png("/wide.png", 200, 150);
		String big = server.put("/big.jpg", "image/jpeg", ImageServer.image("jpg", 600, 600, java.awt.Color.BLUE));
		open(wide, big, server.url("/missing.png"));
		// The test expects 200×150 to come back as 160×120 (both sides times 0.8) and 600×600 as
		// 120×120 (times 0.2); the 404 shows the notfound resource and only the two real images
		// leave a row in thumbnail_cache.
		assertEquals(Arrays.asList(160, 120), Arrays.asList(thumb(0).getWidth(), thumb(0).getHeight()));
		assertEquals(Arrays.asList(120, 120), Arrays.asList(thumb(1).getWidth(), thumb(1).getHeight()));
		assertEquals(R.drawable.notfound, shadowOf(((ImageView) view.getChildAt(2).findViewById(R.id.GridImageThumb))
				.getDrawable()).getCreatedFromResId());
		assertEquals(2, cachedRows());

		// the server has lost the image: the grid shows it again from thumbnail_cache
		server.put("/wide.png", "image/png", new byte[0]);
		((BaseAdapter) view.getAdapter()).notifyDataSetChanged();
		// The empty body is answered with status 200 and no content; the 100 ms idle lets the grid
		// lay out again first, else loaded() could pass at once on the old, finished cells.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		waitFor(this::loaded);
		assertEquals(160, thumb(0).getWidth());

		// A second grid with no messages: the test expects the error_no_Image dialog.
		open();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(grid.getString(R.string.error_no_Image), shadowOf(error).getMessage().toString());
	}

	@Test
	public void tapOpensTheSlideshowAtThatImage() throws Exception {
		String a = png("/a.png", 200, 200), b = png("/b.png", 200, 200);
		open(a, b);
		tap(1);
		// Tapping cell 1 starts the slideshow with POS as the string "1", the whole list and the
		// save folder; a slideshow built from that same intent opens its gallery at position 1.
		Intent intent = shadowOf(grid).getNextStartedActivity();
		assertEquals(ActivitySlideShow.class.getName(), intent.getComponent().getClassName());
		assertEquals("1", intent.getStringExtra("POS"));
		assertEquals(Arrays.asList(a, b), images(intent));
		assertEquals(ActivityGridView.SD_FILEPATH, intent.getStringExtra("save_path"));
		ActivityController<ActivitySlideShow> show = Robolectric.buildActivity(ActivitySlideShow.class, intent).setup();
		controllers.add(show);
		assertEquals(1, ((AdapterView<?>) show.get().findViewById(in.solrato.common.R.id.SlideGallery))
				.getSelectedItemPosition());
	}

	@Test
	public void selectSlideshowShowsTheSelectedOrToastsWhenNone() throws Exception {
		String a = png("/a.png", 200, 200), b = png("/b.png", 200, 200), c = png("/c.png", 200, 200);
		open(a, b, c);
		// Selection mode shows the start panel and a marker on each cell; starting with nothing
		// selected only toasts and starts no activity.
		menu(MenuGridView.SELSLIDESHOW);
		assertEquals(View.VISIBLE, grid.findViewById(R.id.gridSelSlideshow).getVisibility());
		assertEquals(View.VISIBLE, view.getChildAt(0).findViewById(R.id.GridviewSelect).getVisibility());
		click(R.id.btnSelSlideshowStart);
		assertEquals(grid.getString(R.string.not_select_image), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(grid).getNextStartedActivity());
		tap(0, 2);
		// Tapping 0 and 2 marks those two and leaves 1 unmarked, so only a and c go to the
		// slideshow, in grid order.
		assertEquals(Arrays.asList(Color.CYAN, Color.BLACK, Color.CYAN), Arrays.asList(mark(0), mark(1), mark(2)));
		click(R.id.btnSelSlideshowStart);
		assertEquals(Arrays.asList(a, c), images(shadowOf(grid).getNextStartedActivity()));
	}

	@Test
	public void slideshowMenuShowsAll() throws Exception {
		String a = png("/a.png", 200, 200), b = png("/b.png", 200, 200);
		open(a, b);
		menu(MenuGridView.SLIDESHOW);
		Intent intent = shadowOf(grid).getNextStartedActivity();
		assertEquals(ActivitySlideShow.class.getName(), intent.getComponent().getClassName());
		assertEquals(Arrays.asList(a, b), images(intent));
	}

	private NotificationManager bindService() {
		// Creates the service and gives its binder to Robolectric, so a bindService call for
		// MyService connects and the test can count bound and unbound connections.
		MyService service = Robolectric.buildService(MyService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyService.class),
				service.onBind(null));
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static String text(NotificationManager nm) {
		// Text of the notification posted under the id R.string.app_name, read from its
		// android.text extra.
		return shadowOf(nm).getNotification(R.string.app_name).extras.getCharSequence("android.text").toString();
	}

	private List<String> saved() {
		// Names sorted so the comparison doesn't hang on listing order; setUp emptied the folder,
		// so they are this test's files.
		String[] names = dir.list();
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	@Test
	public void downloadSavesTheSelectedImages() throws Exception {
		// Five images: two called a.png in different folders, a JPEG at a path with no extension,
		// a 404 and b.png.
		open(png("/p/a.png", 50, 50), png("/q/a.png", 50, 50),
				server.put("/pic", "image/jpeg", ImageServer.image("jpg", 50, 50, java.awt.Color.GREEN)),
				server.url("/gone.png"), png("/b.png", 50, 50));
		menu(MenuGridView.DOWNLOAD);
		assertEquals(View.VISIBLE, grid.findViewById(R.id.gridDownload).getVisibility());
		// Check all then uncheck all turns the last cell CYAN then BLACK; b.png stays unselected,
		// so four images are downloaded.
		click(R.id.btnAllCheck);
		assertEquals(Color.CYAN, mark(4));
		click(R.id.btnAllUncheck);
		assertEquals(Color.BLACK, mark(4));
		tap(0, 1, 2, 3);
		NotificationManager nm = bindService();
		click(R.id.btnDlStart);
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(progress.isShowing());
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		// The count in the downloading text may already be anywhere from 0 to 4 of 4, since the
		// worker runs while the test checks.
		assertTrue(text(nm).matches(grid.getString(R.string.downloading) + " \\([0-4]/4\\)"));
		// The run has ended once a new dialog, the result, has replaced the progress dialog.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != progress);
		String counts = grid.getString(R.string.success) + " : 3\n" + grid.getString(R.string.failure) + " : 1";
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(counts));
		assertFalse(progress.isShowing());
		// Three of four succeed and the 404 fails; the expected names keep the second a.png as
		// a_1.png and give the extensionless JPEG the name pic.jpg.
		assertEquals(Arrays.asList("a.png", "a_1.png", "pic.jpg"), saved());
		// Afterwards the service has been unbound once, the notification reads download_end and
		// selection mode is closed.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertEquals(grid.getString(R.string.download_end), text(nm));
		assertEquals(View.GONE, grid.findViewById(R.id.gridSelect).getVisibility());
	}

	@Test
	public void cancelStopsBetweenImages() throws Exception {
		// A bare socket with a backlog of 5 and a 10 s accept timeout lets the test decide when
		// the first download gets its answer.
		ServerSocket slow = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		slow.setSoTimeout(10000);
		String first = "http://127.0.0.1:" + slow.getLocalPort() + "/s.png";
		// The first message's thumbnail comes from the test server so the grid loads; only its
		// full image points at the bare socket.
		open(first + " " + png("/t1.png", 50, 50), png("/t.png", 50, 50));
		menu(MenuGridView.DOWNLOAD);
		click(R.id.btnAllCheck);
		NotificationManager nm = bindService();
		click(R.id.btnDlStart);
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		// accept() returns once the download asks for the first image, so the cancel lands while
		// that image is in flight.
		try (Socket s = slow.accept()) {
			// the first image is on its way: cancel now
			progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			// Reads the request headers up to the blank line before answering; the HTTP/1.0 reply
			// with Content-Length tells the client where the body ends.
			while (!in.readLine().isEmpty()) {
			}
			byte[] body = ImageServer.image("png", 50, 50, java.awt.Color.RED);
			OutputStream out = s.getOutputStream();
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
			out.write(body);
		}
		slow.close();
		waitFor(() -> grid.findViewById(R.id.gridSelect).getVisibility() == View.GONE);
		// The image in flight is still saved after the cancel, but t.png is never fetched; no
		// result dialog follows the progress one, no notification is left and the service is
		// unbound once.
		assertEquals(Arrays.asList("s.png"), saved());
		assertFalse(progress.isShowing());
		assertSame(progress, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void backLeavesSelectionModeThenClearsCachesAndGoesBack() throws Exception {
		open(png("/a.png", 200, 200));
		// Opening one image leaves one cached thumbnail row.
		assertEquals(1, cachedRows());
		// For each selection mode, back closes the mode without finishing; with null no mode is
		// open, so back finishes the screen.
		for (MenuGridView mode : new MenuGridView[] { MenuGridView.SELSLIDESHOW, MenuGridView.DOWNLOAD, null }) {
			if (mode != null) {
				menu(mode);
				assertEquals(View.VISIBLE, grid.findViewById(R.id.gridSelect).getVisibility());
			}
			grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			assertEquals(View.GONE, grid.findViewById(R.id.gridSelect).getVisibility());
			assertEquals(mode == null, grid.isFinishing());
		}
		// Polled rather than checked once, since the rows need not be gone at the moment the
		// screen finishes.
		waitFor(() -> cachedRows() == 0);
	}
}
