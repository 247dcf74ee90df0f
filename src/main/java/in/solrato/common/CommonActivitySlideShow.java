package in.solrato.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

/**
 * Slideshow screen: the images of the "messages" extra, one a screen, in a Gallery that opens at
 * the "POS" extra. restartSlideshow moves on every CHANGE_SEC seconds until stopSlideshow. The
 * Gallery's context menu saves the current image into SD_FILEPATH or opens it in the web view
 * activity that the "webview_app" and "webview_activity" extras name.
 */
public class CommonActivitySlideShow extends Activity {
	private static final String OPT_SEEKBAR_KEY = "CHANGE_SEC";
	private static final int OPT_SEEKBAR_DEF = 3;
	private static final int MENU_SAVE_IMAGE = 0;
	private static final int MENU_GOOGLE_IMAGE = 1;

	protected List<? extends CommonMessage> messages;
	protected volatile boolean mblnSlideshow = false;
	protected Activity mActivity;
	protected Gallery mImageGrid;
	protected String SD_FILEPATH;
	private String mWebviewApp;
	private String mWebviewActivity;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Moves to the next image, after the last back to the first, and comes again after the
	 * interval while the slideshow runs.
	 */
	private final Runnable mNextImage = new Runnable() {
		public void run() {
			if (!mblnSlideshow) {
				return;
			}
			int next = mImageGrid.getSelectedItemPosition() + 1;
			mImageGrid.setSelection(next < messages.size() ? next : 0);
			mHandler.postDelayed(this, getInterval());
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_slideshow);
		mActivity = this;

		Intent intent = getIntent();
		messages = ((CommonMessages) intent.getSerializableExtra("messages")).getMessages();
		SD_FILEPATH = intent.getStringExtra("save_path");
		mWebviewApp = intent.getStringExtra("webview_app");
		mWebviewActivity = intent.getStringExtra("webview_activity");
		String pos = intent.getStringExtra("POS");

		mImageGrid = (Gallery) findViewById(R.id.SlideGallery);
		mImageGrid.setAdapter(new ImageAdapter());
		mImageGrid.setSelection(pos == null ? 0 : Integer.parseInt(pos));
		registerForContextMenu(mImageGrid);
	}

	@Override
	protected void onDestroy() {
		stopSlideshow();
		super.onDestroy();
	}

	/**
	 * Safe to call from any thread: the moves run on the main thread.
	 */
	public void restartSlideshow() {
		mHandler.removeCallbacks(mNextImage);
		mblnSlideshow = true;
		mHandler.postDelayed(mNextImage, getInterval());
	}

	public void stopSlideshow() {
		mblnSlideshow = false;
		mHandler.removeCallbacks(mNextImage);
	}

	private long getInterval() {
		return PreferenceManager.getDefaultSharedPreferences(this)
				.getInt(OPT_SEEKBAR_KEY, OPT_SEEKBAR_DEF) * 1000L;
	}

	/**
	 * Leaves each touch to the view, so the Gallery's own swipe moves on.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(Menu.NONE, MENU_SAVE_IMAGE, MENU_SAVE_IMAGE, R.string.common_save_image);
		menu.add(Menu.NONE, MENU_GOOGLE_IMAGE, MENU_GOOGLE_IMAGE, R.string.common_googleImage);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final String url = messages.get(mImageGrid.getSelectedItemPosition()).getImage();
		switch (item.getItemId()) {
		case MENU_SAVE_IMAGE:
			new Thread(new Runnable() {
				public void run() {
					final boolean saved = saveImage(url);
					mHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(mActivity,
									saved ? R.string.common_success_save : R.string.common_error_save,
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}).start();
			return true;
		case MENU_GOOGLE_IMAGE:
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.setClassName(mWebviewApp, mWebviewActivity);
			startActivity(intent);
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Saves the image under the last segment of its URL's path, kept as it stands (not decoded),
	 * so that it names a file inside SD_FILEPATH.
	 */
	private boolean saveImage(String url) {
		try {
			URL source = new URL(url);
			String path = source.getPath();
			File dir = new File(SD_FILEPATH);
			dir.mkdirs();
			InputStream is = source.openStream();
			try {
				OutputStream os = new FileOutputStream(new File(dir, path.substring(path.lastIndexOf('/') + 1)));
				try {
					byte[] buf = new byte[8192];
					int len;
					while ((len = is.read(buf)) > 0) {
						os.write(buf, 0, len);
					}
				} finally {
					os.close();
				}
			} finally {
				is.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private static Bitmap loadBitmap(String url) {
		try {
			InputStream is = new CommonPatchInputStream(new URL(url).openStream());
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * One cell a message: the wait bar shows while its image loads on a worker thread, and blank
	 * stands where it can't be loaded.
	 */
	private class ImageAdapter extends BaseAdapter {
		public int getCount() {
			return messages.size();
		}

		public Object getItem(int position) {
			return messages.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = (convertView != null) ? convertView
					: getLayoutInflater().inflate(R.layout.image_gallery_rowdata, parent, false);
			final ImageView image = (ImageView) v.findViewById(R.id.IGR_GalleryImage);
			final View waitBar = v.findViewById(R.id.IGR_GalleryWaitBar);
			final String url = messages.get(position).getImage();
			image.setTag(url);
			image.setImageDrawable(null);
			waitBar.setVisibility(View.VISIBLE);
			new Thread(new Runnable() {
				public void run() {
					final Bitmap bitmap = loadBitmap(url);
					mHandler.post(new Runnable() {
						public void run() {
							// the cell may show another image by now
							if (!url.equals(image.getTag())) {
								return;
							}
							if (bitmap != null) {
								image.setImageBitmap(bitmap);
							} else {
								image.setImageResource(R.drawable.blank);
							}
							waitBar.setVisibility(View.GONE);
						}
					});
				}
			}).start();
			return v;
		}
	}
}
