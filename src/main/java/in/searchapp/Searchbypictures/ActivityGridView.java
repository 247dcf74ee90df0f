/*
 * Shows the image list held by MyMessage.getInstance() as a thumbnail grid and lets the user open
 * a slideshow of all or of selected images, or select images and save them to SD_FILEPATH.
 * onResume calls dispList, whose worker thread posts showFeed to the UI handler; showFeed builds
 * ListTemplateAdapter, and each getView call starts an ImageGetTask thread. That task reads the
 * thumbnail_cache table, or fetches over the network through getBitmap, which writes back to that
 * cache. Downloads run through doBindService, then downloadAll, then downloadImage on a worker
 * thread, then saveImage for each selected item, with progress posted back through mHandler. The
 * messages list, with its per-item selection flags, and the mode flags are shared by the UI thread
 * and these workers.
 */
package in.searchapp.Searchbypictures;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import in.solrato.common.CommonGlobalVariable;
import in.solrato.common.CommonInsertBlobThumb;
import in.solrato.common.CommonMessages;
import in.solrato.common.CommonPatchInputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * State is not kept across recreation, because onSaveInstanceState does nothing. A new instance
 * therefore finds messages null and reloads the list from MyMessage in onResume.
 */
public class ActivityGridView extends Activity {
	private GridView mImageGrid;
	private LinearLayout mLayoutId;
	private LinearLayout mLayoutSelect;
	private LinearLayout mLayoutSelSlideshow;
	private LinearLayout mLayoutDownload;
	private Button mSelectButton;
	private Button mUnselectButton;
	private Button mDlCancelButton;
	private Button mDlStartButton;
	private Button mSelSlideshowCancelButton;
	private Button mSelSlideshowStartButton;
	/**
	 * Static and set to the application context in onCreate and again in onResume, then nulled in
	 * onDestroy. Background code reads it for preferences in getBitmapOption and for the not-found
	 * drawable.
	 */
	private static Context mContext;
	private WindowManager wm;
	private boolean isFlip = false;

	/**
	 * While either this flag or selSlideshowMode is true, a tap toggles an item's selection
	 * instead of opening the slideshow. The Back key leaves the mode instead of closing the
	 * screen. The menu offers both modes only when both flags are false.
	 */
	private boolean downloadMode = false;
	private boolean selSlideshowMode = false;
	ListTemplateAdapter adapter;
	/**
	 * Counts thumbnail network fetches in flight. It is read and changed only inside
	 * synchronized(ActivityGridView.this). ImageGetTaskMax is 0 until showFeed sets it to 4, so no
	 * task fetches from the network before then.
	 */
	protected int ImageGetTaskCount = 0;
	protected int ImageGetTaskMax = 0;

	private boolean blnSwipeMsg = false;
	private Handler mHandler;

	static String LOG_TAG = "ActivityGridView";
	private ProgressDialog progressDialog;
	/**
	 * Set by the progress dialog's cancel listener and read by the download loop before each item,
	 * so the file being saved finishes before the loop stops.
	 */
	private boolean mDlCancel = false;
	static final int REQUEST_OK = 1;
	/**
	 * Passed to the slideshow as "db_name", together with the version of the database opened here.
	 */
	private static final String TABLE_FILE_NAME = "in.searchapp.Searchbypictures";
	/**
	 * Both handles come from the same helper. _ReadDb serves the thumbnail lookups, and _WriteDb
	 * serves the cache deletes and thumbnail inserts. Both are closed in onDestroy.
	 */
	private SQLiteDatabase _ReadDb;
	private SQLiteDatabase _WriteDb;
	private DatabaseHelper _helper;

	private ActivityGridView mActivity;

	private float firstTouch;

	/**
	 * Request code for the slideshow; onActivityResult clears isOpenSlideshow when it comes back.
	 */
	private static final int ACT_SLIDESHOW = 10;

	static final String SWIPE = "SWIPE";
	static final String ENGINE_KEY = "engine";
	static final String FROM_GOO = "from_goo";
	static final String FROM_FLICKR = "from_flickr";
	static final String FROM_PICASA = "from_picasa";
	static final String FROM_IMGUR = "from_imgur";
	static final String FROM_TWITPIC = "from_twitpic";
	static final String FROM_PHOTOZOU = "from_photozou";
	static final String FROM_HATENA_KEYWORD = "from_hatena_keyword";
	static final String FROM_HATENA_TAG = "from_hatena_tag";
	static final String FROM_INSTAGRAM = "from_instagram";
	static final String IMAGE_QUALITY = "image_quality";

	/**
	 * Every ViewHolder that getView creates is added here, so onDestroy can clear images even in
	 * recycled cells that are no longer attached to the grid.
	 */
	private List<ViewHolder> holders;

	private boolean isDestroy;

	// ダウンロード関係
	private NotificationManager mNM;
	private static final int ACT_SETTING = 1;
	private static final int WAIT_TIME = 10;
	private int mDlSucceed; // 成功件数
	private int mDlFailed; // 失敗件数
	private int mDlPos; // 現在の出力位置
	private long _DlCount;
	/**
	 * Reset to null for each item, then set to SUCCEED or FAILED once that item's download ends.
	 */
	private DlStatusType mDlStatus;
	/**
	 * Keeps doUnbindService from unbinding twice. Unbinding is requested on completion, on cancel,
	 * on error, on leaving download mode and in onDestroy.
	 */
	private boolean mIsBound;
	private MyService mBoundService;
	private Menu _menu = null;
	/**
	 * Only one scanner connection is used at a time. saveImage waits while the previous one is
	 * connected, then replaces it, and the scan callback disconnects it and sets it back to null.
	 */
	MediaScannerConnection _MediaScannerConnection;
	String _savePath;
	/**
	 * Same list object as MyMessage's web messages, assigned by reference in showFeed, so the
	 * selection flags live on the shared Message objects. It is null until showFeed runs, and
	 * onResume uses that null to decide whether to load.
	 */
	private List<Message> messages;
	// SD カード保存先
	static String SD_FILEPATH = Environment.getExternalStorageDirectory()
			.getPath() + "/SearchByPics/";
	/**
	 * Decoded once in onCreate and recycled in onDestroy.
	 */
	protected Bitmap mNotFoundImage;
	/**
	 * True while the slideshow is open. Thumbnail tasks that are waiting for a network slot then
	 * retry without their 100 ms sleep.
	 */
	private boolean isOpenSlideshow = false;

	@Override
	public void onCreate(Bundle icicle) {
		// Any exception during setup finishes the activity.
		try {
			super.onCreate(icicle);

			try {
				// Keeps at most one registered grid screen. An earlier instance still registered
				// in MyMessage is finished before this one takes its place.
				if (MyMessage.getInstance().getActGridView() != null) {
					if (MyMessage.getInstance().getActGridView() != this) {
						MyMessage.getInstance().getActGridView().finish();
					}
				}
				MyMessage.getInstance().setActGridView(this);
			} catch (Exception e) {
			}

			// ソフトキーボードを常に非表示にする
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			setContentView(R.layout.act_gridview);

			mNotFoundImage = BitmapFactory.decodeResource(getResources(),
					R.drawable.notfound);

			mActivity = this;
			mSelectButton = (Button) findViewById(R.id.btnAllCheck);
			mUnselectButton = (Button) findViewById(R.id.btnAllUncheck);
			mDlCancelButton = (Button) findViewById(R.id.btnDlCancel);
			mDlStartButton = (Button) findViewById(R.id.btnDlStart);
			mSelSlideshowCancelButton = (Button) findViewById(R.id.btnSelSlideshowCancel);
			mSelSlideshowStartButton = (Button) findViewById(R.id.btnSelSlideshowStart);

			mImageGrid = (GridView) findViewById(R.id.ImageGrid);
			mContext = getApplicationContext();

			mLayoutId = (LinearLayout) findViewById(R.id.LayoutId);
			mLayoutSelect = (LinearLayout) findViewById(R.id.gridSelect);
			mLayoutSelSlideshow = (LinearLayout) findViewById(R.id.gridSelSlideshow);
			mLayoutDownload = (LinearLayout) findViewById(R.id.gridDownload);
			mHandler = new Handler();

			// データベースオープン
			_helper = new DatabaseHelper(mContext);
			// Both handles stay open for the activity's whole life and are closed in onDestroy.
			_ReadDb = _helper.getReadableDatabase();
			_WriteDb = _helper.getWritableDatabase();

			mImageGrid
					.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView parent, View view,
								int position, long id) {
							try {
								// The grid position is also the index into messages, because
								// showFeed adds one adapter entry per message, in list order. The
								// cell overlay turns CYAN when the item is selected and BLACK when
								// it is not.
								if (downloadMode == true
										|| selSlideshowMode == true) {
									// 画像選択処理
									boolean select = messages.get(position)
											.isSelect();

									if (select == true) {
										select = false;
									} else {
										select = true;
									}

									messages.get(position).setSelect(select);

									LinearLayout lay = (LinearLayout) view
											.findViewById(R.id.GridviewSelect);

									if (messages.get(position).isSelect() == true) {
										// 選択した場合
										lay.setBackgroundColor(Color.CYAN);
									} else {
										// 選択解除した場合
										lay.setBackgroundColor(Color.BLACK);
									}
								} else {
									// スライドショー開始処理
									if (isFlip != true) {
										// Opens the slideshow at the tapped item, passing the
										// position as a String under "POS" and the full list in a
										// CommonMessages extra.
										if (messages != null) {
											// スライドショーへ遷移
											Intent intent = new Intent(
													mContext,
													ActivitySlideShow.class);
											{
												// 画像ポジション
												intent.putExtra("POS",
														String.valueOf(position));

												// 画像リスト
												CommonMessages cms = new CommonMessages();
												cms.setMessages(messages);
												intent.putExtra("messages", cms);
												intent.putExtra("db_name",
														TABLE_FILE_NAME);
												intent.putExtra("db_version",
														_ReadDb.getVersion());
												intent.putExtra("google_safe",
														MyMessage.getInstance()
																.getSafeSearch());
												// 保存先ディレクトリ
												intent.putExtra("save_path",
														SD_FILEPATH);
												// SEARCHBYPICS WebViewアプリ
												intent.putExtra(
														"webview_app",
														getString(R.string.webview_app));
												// SEARCHBYPICS WebViewActivity
												intent.putExtra(
														"webview_activity",
														getString(R.string.webview_activity));
											}

											// The flag is set and pending thumbnail tasks are
											// flagged cancelled before the slideshow starts, so
											// their wait loops return instead of loading in the
											// background.
											isOpenSlideshow = true;

											if (adapter != null) {
												adapter.clearTask();
											}
											startActivityForResult(intent,
													ACT_SLIDESHOW);
										}
									}
								}
							} catch (Exception e) {
								System.out.println(e);
							}
						}

					});

			mSelectButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						selectAll();
					} catch (Exception e) {
					}
				}
			});
			mUnselectButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						unselectAll();
					} catch (Exception e) {
					}
				}
			});
			mSelSlideshowCancelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						endSelSlideshowMode();
					} catch (Exception e) {
					}
				}
			});
			mSelSlideshowStartButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(mContext,
								ActivitySlideShow.class);
						{
							CommonMessages cms = new CommonMessages();
							// A null list means the selection could not be read, and an empty list
							// means nothing was selected. Either case shows a toast and starts
							// nothing.
							List<Message> msg = getSelectMessage();
							if (msg == null) {
								Toast.makeText(mActivity,
										R.string.cannot_get_image,
										Toast.LENGTH_LONG).show();
								return;
							} else if (msg.size() == 0) {
								Toast.makeText(mActivity,
										R.string.not_select_image,
										Toast.LENGTH_LONG).show();
								return;
							}
							cms.setMessages(msg);
							intent.putExtra("messages", cms);
							intent.putExtra("db_name", TABLE_FILE_NAME);
							intent.putExtra("db_version", _ReadDb.getVersion());
							intent.putExtra("google_safe", MyMessage
									.getInstance().getSafeSearch());
							// 保存先ディレクトリ
							intent.putExtra("save_path", SD_FILEPATH);
							// SEARCHBYPICS WebViewアプリ
							intent.putExtra("webview_app",
									getString(R.string.webview_app));
							// SEARCHBYPICS WebViewActivity
							intent.putExtra("webview_activity",
									getString(R.string.webview_activity));
						}

						isOpenSlideshow = true;

						if (adapter != null) {
							adapter.clearTask();
						}
						startActivityForResult(intent, ACT_SLIDESHOW);
					} catch (Exception e) {
					}
				}
			});

			mDlCancelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						endDownloadMode();
					} catch (Exception e) {
					}
				}
			});

			// The service binding is requested before the worker thread starts, and it is released
			// through doUnbindService when the download ends, is cancelled or fails.
			mDlStartButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Service実行
						doBindService();
						downloadAll();
					} catch (Exception e) {
					}
				}
			});
			// 広告（バナー）をセット
			LinearLayout lay = (LinearLayout) findViewById(R.id.grid_admob);
			// Clears the container so only one AdView is ever attached, even if onCreate runs
			// again on this layout.
			lay.removeAllViewsInLayout();
			myAdView = new AdView(this);
			myAdView.setAdUnitId(getString(R.string.MY_AD_UNIT_ID));
			myAdView.setAdSize(AdSize.BANNER);
			lay.addView(myAdView);
			AdRequest adRequest = new AdRequest.Builder().build();
			myAdView.loadAd(adRequest);

			wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

			// 初期化
			holders = new ArrayList<ViewHolder>();
		} catch (Exception e) {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			// Only the slideshow result is handled; the settings screen's result is ignored.
			switch (requestCode) {
			case (ACT_SLIDESHOW): {
				isOpenSlideshow = false;
				break;
			}
			}
		} catch (Exception e) {
		}
	}

	public void finishActivity() {
		finish();
	}

	AdView myAdView;

	@Override
	protected void onDestroy() {

		// Releases resources in this order: the ad, the runnables, the MyMessage registration, the
		// thumbnail tasks, the service, the databases and then the views. Every step catches its
		// own exception, so one failure does not skip the rest.
		Log.d(LOG_TAG, "onDestroy");

		try {
			// 広告（バナー）を破棄
			if (myAdView != null) {
				myAdView.destroy();
			}
			LinearLayout lay = (LinearLayout) findViewById(R.id.grid_admob);
			lay.removeAllViewsInLayout();
		} catch (Exception e) {
		}

		runnable = null;
		runDownloadAll = null;

		try {
			if (MyMessage.getInstance().getActGridView() != null) {
				// Clears the registration only if it still points at this instance, so a newer
				// grid screen that replaced this one stays registered.
				if (MyMessage.getInstance().getActGridView() == this) {
					MyMessage.getInstance().setActGridView(null);
				}
			}
		} catch (Exception e) {
		}

		try {
			// Flags pending thumbnail tasks as cancelled on a helper thread; the work is not
			// waited for here.
			if (adapter != null) {
				adapter.clearTask();
			}
		} catch (Exception e) {
		}
		adapter = null;
		try {
			doUnbindService();
		} catch (Exception e) {
		}
		try {
			if (_WriteDb != null) {
				_WriteDb.close();
			}
		} catch (Exception e) {
		}
		_WriteDb = null;
		try {
			if (_ReadDb != null) {
				_ReadDb.close();
			}
		} catch (Exception e) {
		}
		_ReadDb = null;
		if (_helper != null) {
			try {
				_helper.close();
			} catch (Exception e) {
			}
		}
		_helper = null;

		if (_menu != null) {
			_menu.clear();
			_menu = null;
		}
		messages = null;

		if (mLayoutId != null) {
			mLayoutId.setOnTouchListener(null);
			mLayoutId = null;
		}
		{
			if (holders != null) {
				// Clears the images in every holder ever created, including holders of recycled
				// cells that are no longer attached.
				int len = holders.size();
				ViewHolder n;
				for (int i = 0; i < len; i++) {
					n = holders.get(i);
					if (n != null) {
						if (n.imageView != null) {
							n.imageView.setImageDrawable(null);
							n.imageView.setImageBitmap(null);
							n.imageView.setTag(null);
							n.imageView = null;
						}
						n.lay = null;
						n.waitBar = null;
						Log.d(LOG_TAG, "onDestroy ViewHolder 解放");
					}
				}
				holders.clear();
			}
		}
		if (mImageGrid != null) {
			{
				// Then clears the cells still attached to the grid, also removing each cell's tag
				// so it no longer references its holder.
				for (int i = 0; i < mImageGrid.getChildCount(); i++) {
					ViewHolder n = (ViewHolder) mImageGrid.getChildAt(i).getTag();

					if (n != null) {
						if (n.imageView != null) {
							n.imageView.setImageDrawable(null);
							n.imageView.setImageBitmap(null);
							n.imageView.setTag(null);
							n.imageView = null;
						}
						n.lay = null;
						n.waitBar = null;

						mImageGrid.getChildAt(i).setTag(null);

						Log.d(LOG_TAG, "onDestroy ViewHolder 解放");
					}
				}
			}
			mImageGrid.setAdapter(null);
			mImageGrid.setOnTouchListener(null);
			mImageGrid.setOnItemClickListener(null);
			mImageGrid = null;
		}

		if (mSelectButton != null) {
			mSelectButton.setOnClickListener(null);
			mSelectButton = null;
		}
		if (mUnselectButton != null) {
			mUnselectButton.setOnClickListener(null);
			mUnselectButton = null;
		}
		if (mSelSlideshowCancelButton != null) {
			mSelSlideshowCancelButton.setOnClickListener(null);
			mSelSlideshowCancelButton = null;
		}
		if (mSelSlideshowStartButton != null) {
			mSelSlideshowStartButton.setOnClickListener(null);
			mSelSlideshowStartButton = null;
		}
		if (mDlCancelButton != null) {
			mDlCancelButton.setOnClickListener(null);
			mDlCancelButton = null;
		}
		if (mDlStartButton != null) {
			mDlStartButton.setOnClickListener(null);
			mDlStartButton = null;
		}

		progressDialog = null;

		mActivity = null;

		wm = null;

		mLayoutSelect = null;
		mLayoutSelSlideshow = null;
		mLayoutDownload = null;

		mContext = null;

		// The placeholder bitmap is recycled here.
		if (mNotFoundImage != null) {
			mNotFoundImage.recycle();
			mNotFoundImage = null;
		}

		isDestroy = true;

		try {
			// Detaches drawables from the whole view tree so that bitmaps are no longer referenced
			// by views.
			cleanupView(findViewById(R.id.GridViewMain));
		} catch (Exception e) {
		}

		super.onDestroy();
	}

	/**
	 * Walks the view tree depth first. It removes image, progress and thumb drawables from image
	 * views and seek bars, and removes the background from every view, recursing into each
	 * ViewGroup's children.
	 */
	public static final void cleanupView(final View view) {
		if (view instanceof ImageButton) {
			((ImageButton) view).setImageDrawable(null);
		} else if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(null);
		} else if (view instanceof SeekBar) {
			final SeekBar sb = (SeekBar) view;
			sb.setProgressDrawable(null);
			sb.setThumb(null);
		}
		view.setBackgroundDrawable(null);
		if (view instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) view;
			final int count = group.getChildCount();
			for (int i = 0; i < count; i++) {
				cleanupView(group.getChildAt(i));
			}
		}
	}

	/**
	 * Stores the service instance when the binding connects and drops it when the service
	 * disconnects.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established.
			mBoundService = ((MyService.MyServiceBinder) service).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected.
			mBoundService = null;
		}
	};

	void doBindService() {
		// Establish a connection with the service.
		bindService(new Intent(this, MyService.class), mConnection,
				Context.BIND_AUTO_CREATE);
		// The flag is set as soon as the bind is requested, before onServiceConnected runs.
		mIsBound = true;
	}

	void doUnbindService() {
		if (mIsBound) {
			// Detach our existing connection.
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	/**
	 * Shows done/total and a progress bar from the current counters. Done is mDlSucceed +
	 * mDlFailed and total is countSelect(), so 3 saved and 1 failed out of 10 selected reads
	 * "(4/10)". R.string.app_name is used as the notification id, so each call replaces the same
	 * notification.
	 */
	void setNotificationDownloading() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				getApplicationContext());
		builder.setContentTitle(getString(R.string.app_name));
		builder.setContentText(getString(R.string.downloading) + " ("
				+ String.valueOf(mDlSucceed + mDlFailed) + "/"
				+ String.valueOf(countSelect()) + ")");
		builder.setSmallIcon(android.R.drawable.stat_sys_download);
		builder.setProgress(countSelect(), (mDlSucceed + mDlFailed), false);

		if (mNM == null) {
			mNM = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		mNM.notify(R.string.app_name, builder.build());
	}

	void setNotificationDownloadCancel() {
		if (mNM == null) {
			mNM = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		// cancelAll removes every notification this app has posted, not only the download one.
		mNM.cancelAll();
	}

	/**
	 * Reuses the app_name id, so it replaces the in-progress notification with a done
	 * notification.
	 */
	void setNotificationDownloadEnd() {
		try {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					getApplicationContext());
			builder.setContentTitle(getString(R.string.app_name));
			builder.setContentText(getString(R.string.download_end));
			builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
			if (mNM == null) {
				mNM = (NotificationManager) this
						.getSystemService(Context.NOTIFICATION_SERVICE);
			}
			mNM.notify(R.string.app_name, builder.build());
		} catch (Exception e) {
		}
	}

	/**
	 * super is not called, so the default view-state saving is skipped as well.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// 状態は保存しない
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// 状態は復元しない
	}

	@Override
	protected void onResume() {
		try {
			System.out.println("onResume");
			super.onResume();

			mContext = getApplicationContext();

			// Loads the grid only the first time the screen resumes, while messages is still null.
			// If MyMessage holds no list, the screen closes.
			if (messages == null) {
				if (MyMessage.getInstance().getWebMessages() == null) {
					// 画像URL一覧が作られていない場合
					finish();
				} else {
					dispList();
				}
			}
		} catch (Exception e) {
			System.out.println("onResume_Error");
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true; // ダウンロードモードの場合のみ特殊処理
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// ダウンロードモードの場合は、バックキーのときにモードを解除し、アプリは終了しない
			if (downloadMode == true) {
				endDownloadMode();
				result = true;
			} else if (selSlideshowMode == true) {
				endSelSlideshowMode();
				result = true;
			} else {
				// Cancels thumbnail tasks and empties both cache tables before the default Back
				// handling closes the screen.
				if (adapter != null) {
					adapter.clearTask();
				}
				try {
					deleteImageCache(null);
				} catch (Exception e) {
				}
				result = super.onKeyDown(keyCode, event);
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Rebuilt each time the menu opens, and left empty while a selection mode is active.
		_menu = menu;
		menu.clear();
		// 選択状態でない場合だけメニュー表示
		if (downloadMode != true && selSlideshowMode == false) {
			menu.add(Menu.NONE, MenuGridView.SELSLIDESHOW.ordinal(),
					MenuGridView.SELSLIDESHOW.ordinal(), R.string.sel_slideshow)
					.setIcon(android.R.drawable.ic_menu_slideshow);
			menu.add(Menu.NONE, MenuGridView.SLIDESHOW.ordinal(),
					MenuGridView.SLIDESHOW.ordinal(), R.string.slideshow)
					.setIcon(android.R.drawable.ic_menu_slideshow);
			menu.add(Menu.NONE, MenuGridView.DOWNLOAD.ordinal(),
					MenuGridView.DOWNLOAD.ordinal(), R.string.download)
					.setIcon(android.R.drawable.ic_menu_save);
			menu.add(Menu.NONE, MenuGridView.SETTING.ordinal(),
					MenuGridView.SETTING.ordinal(), R.string.setting).setIcon(
					android.R.drawable.ic_menu_preferences);
			// サムネイルの件数が1件以上ある場合だけメニューをEnable
			if (messages != null) {
				// getItem takes an index into the items added above. This lookup hits the right
				// entry only while the MenuGridView ordinals follow the order of the add calls.
				if (messages.size() <= 0) {
					// スライドショー無効
					menu.getItem(MenuGridView.SLIDESHOW.ordinal())
							.setEnabled(false);
					// ダウンロード無効
					menu.getItem(MenuGridView.DOWNLOAD.ordinal()).setEnabled(
							false);
				}
			} else {
				// スライドショー無効
				menu.getItem(MenuGridView.SLIDESHOW.ordinal()).setEnabled(false);
				// ダウンロード無効
				menu.getItem(MenuGridView.DOWNLOAD.ordinal()).setEnabled(false);
			}
		}
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		// Item ids are the MenuGridView ordinals set in onPrepareOptionsMenu and are mapped back
		// through values().
		MenuGridView type = MenuGridView.values()[item.getItemId()];

		switch (type) {
		case SELSLIDESHOW: {
			// スライドショー選択モードへ
			startSelSlideshowMode();
			break;
		}
		case SLIDESHOW: {
			// スライドショーへ遷移
			Intent intent = new Intent(this, ActivitySlideShow.class);
			{
				// 画像リスト
				CommonMessages cms = new CommonMessages();
				cms.setMessages(messages);
				intent.putExtra("messages", cms);
				intent.putExtra("db_name", TABLE_FILE_NAME);
				intent.putExtra("db_version", _ReadDb.getVersion());
				intent.putExtra("google_safe", MyMessage.getInstance()
						.getSafeSearch());
				// 保存先ディレクトリ
				intent.putExtra("save_path", SD_FILEPATH);
				// SEARCHBYPICS WebViewアプリ
				intent.putExtra("webview_app",
						getString(R.string.webview_app));
				// SEARCHBYPICS WebViewActivity
				intent.putExtra("webview_activity",
						getString(R.string.webview_activity));
			}

			isOpenSlideshow = true;

			if (adapter != null) {
				adapter.clearTask();
			}
			startActivityForResult(intent, ACT_SLIDESHOW);
			break;
		}
		case DOWNLOAD: {
			// ダウンロード選択モードへ
			startDownloadMode();
			break;
		}
		case SETTING: {
			// 設定画面へ遷移する
			Intent intent = new Intent(this, Settings.class);
			startActivityForResult(intent, ACT_SETTING);
			break;
		}
		default: {
			break;
		}
		}
		return true;
	}

	/**
	 * Runs on the UI thread, posted by the dispList worker. It cancels old tasks, empties the
	 * caches and builds one "viewImage" map per message from its thumbnail URL. An empty or
	 * missing list shows an error dialog instead of a grid. Any Throwable sends the task to the
	 * back.
	 */
	private void showFeed() {
		try {
			System.out.println("showFeed1");

			int intCnt = 0;

			String strImage = "";

			isDestroy = false;

			if (adapter != null) {
				adapter.clearTask();
			}

			// DBにキャッシュされたURLレコードを削除する
			deleteImageCache(null);

			// GridViewの設定
			messages = MyMessage.getInstance().getWebMessages();
			if (messages != null) {
				// Allows up to 4 simultaneous thumbnail network fetches.
				ImageGetTaskMax = 4;
			}

			System.out.println("showFeed2");
			if (messages != null) {
				System.out.println("showFeed3");

				adapter = null;

				String[] from_template = new String[] { "viewImage" };

				int[] to_template = new int[] { R.id.GridImageThumb };

				GridView list_group = (GridView) findViewById(R.id.ImageGrid);

				ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

				System.out.println("showFeed4");

				for (Message msg : messages) {
					if (strImage.equals("")) {
						strImage = msg.getThumbnail();
					}
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("viewImage", msg.getThumbnail());
					data.add(map);
					intCnt++;
				}

				System.out.println("showFeed5");
				if (intCnt == 0) {
					// 画像が1件もない場合
					AlertDialog.Builder alert = new AlertDialog.Builder(this);// 第１引数はActivityです。
					alert.setTitle(R.string.error);
					// When the requested page is above 8 and Google is the only source included,
					// the dialog shows the page-limit message; otherwise it shows the no-image
					// message.
					if (MyMessage.getInstance().getPage() > 8
							&& MyMessage.getInstance().isIncludeGOOGLE()
							&& !MyMessage.getInstance().isIncludeINSTAGRAM()
							&& !MyMessage.getInstance().isIncludeFLICKR()
							&& !MyMessage.getInstance().isIncludePICASA()
							&& !MyMessage.getInstance().isIncludeIMGUR()
							&& !MyMessage.getInstance().isIncludeTWITPIC()
							&& !MyMessage.getInstance().isIncludePHOTOZOU()
							&& !MyMessage.getInstance()
									.isIncludeHATENA_KEYWORD()
							&& !MyMessage.getInstance().isIncludeHATENA_TAG()) {
						// リクエスト9ページ以上は、Googleのみ選択時ならエラーメッセージの内容を変える
						alert.setMessage(R.string.error_cant_get_9page);
					} else
						alert.setMessage(R.string.error_no_Image);
					alert.setPositiveButton("OK", null);
					alert.show();
					return;
				}

				System.out.println("showFeed6");
				// Adapterにマッピング
				adapter = new ListTemplateAdapter(getApplicationContext(),
						data, R.layout.act_gridview, from_template,
						to_template);

				if (data != null && data.size() > 0) {
					System.out.println("showFeed8");
					{
						adapter.setListData(data);
						list_group.setFocusable(false);
						list_group.setAdapter(adapter);
						list_group.setScrollingCacheEnabled(false);
						list_group.setTextFilterEnabled(true);
						// A worker posts a zero-duration fade from 0 to 1 with fillAfter, so the
						// grid ends fully opaque.
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											try {
												AlphaAnimation alphaDispSoon = new AlphaAnimation(
														0f, 1f);
												alphaDispSoon.setDuration(0);
												alphaDispSoon.setFillAfter(true);
												alphaDispSoon
														.setFillEnabled(true);
												mImageGrid
														.startAnimation(alphaDispSoon);
											} catch (Exception e) {
											}
										}
									});
								} catch (Exception e) {
								}
							}
						}).start();
					}
				}

				// 読み込み完了

				System.out.println("showFeed7");
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);// 第１引数はActivityです。
				alert.setTitle(R.string.error);
				if (MyMessage.getInstance().getPage() > 8
						&& MyMessage.getInstance().isIncludeGOOGLE()
						&& !MyMessage.getInstance().isIncludeINSTAGRAM()
						&& !MyMessage.getInstance().isIncludeFLICKR()
						&& !MyMessage.getInstance().isIncludePICASA()
						&& !MyMessage.getInstance().isIncludeIMGUR()
						&& !MyMessage.getInstance().isIncludeTWITPIC()
						&& !MyMessage.getInstance().isIncludePHOTOZOU()
						&& !MyMessage.getInstance().isIncludeHATENA_KEYWORD()
						&& !MyMessage.getInstance().isIncludeHATENA_TAG()) {
					// リクエスト9ページ以上は、Googleのみ選択時ならエラーメッセージの内容を変える
					alert.setMessage(R.string.error_cant_get_9page);
				} else
					alert.setMessage(R.string.error_no_Image);
				alert.setPositiveButton("OK", null);
				alert.show();
			}
		} catch (Throwable e) {
			System.out.println("showFeedErr");
			moveTaskToBack(true);
		}
	}

	/**
	 * Waits on the activity's monitor, which releases the lock while sleeping. Tasks that change
	 * ImageGetTaskCount under the same monitor therefore are not blocked by a sleeping task.
	 */
	public synchronized void sleep(long msec) {
		try {
			wait(msec);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Posts showFeed to the UI handler. The progress dialog is dismissed as soon as the post
	 * returns, which can be before showFeed has run. If posting throws, the dialog is dismissed
	 * and nothing is shown.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
				try {
					System.out.println("runnable1");
					{
						isDestroy = true;

						try {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									showFeed();
								}
							});
						} catch (Exception e) {
							try {
								progressDialog.dismiss();
								progressDialog = null;
							} catch (Exception e2) {
							}
							System.out.println(e);
							return;
						}
					}
				} catch (Exception e) {
					finish();
					return;
				}
				try {
					progressDialog.dismiss();
					progressDialog = null;
				} catch (Exception e) {
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * 一覧（サムネイル）表示処理
	 */
	public void dispList() {
		// Shows a cancelable spinner, starts the loading worker and clears the cache tables at the
		// same time. showFeed clears them again once it runs.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.setCancelable(true);
		progressDialog.show();
		Thread thre1 = new Thread(runnable);
		thre1.start();

		// DBにキャッシュされたURLレコードを削除する
		System.out.println("dispList5");
		deleteImageCache(null);
		System.out.println("dispList6");
	}

	/**
	 * Worker for downloadAll. A failure unbinds the service and dismisses the progress dialog.
	 */
	private Runnable runDownloadAll = new Runnable() {
		@Override
		public void run() {
			try {
				downloadAllMain();
			} catch (Exception e) {
				doUnbindService();
				progressDialog.dismiss();
				progressDialog = null;
				System.out.println(e);
			}
		}
	};

	/**
	 * Resets the counters and opens a horizontal progress dialog sized to the selection, for
	 * example 0 of 5 when 5 images are selected. It then starts the worker thread.
	 */
	public void downloadAll() {
		try {
			mDlPos = 0;
			mDlSucceed = 0;
			mDlFailed = 0;
			mDlCancel = false;
			mDlStatus = null;

			progressDialog = new ProgressDialog(this);
			progressDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mDlCancel = true;
				}
			});
			progressDialog.setTitle(getString(R.string.download));
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

			int max = countSelect();
			progressDialog.setMax(max);
			progressDialog.setProgress(0);

			setNotificationDownloading();

			// Back does not dismiss the dialog, so the Cancel button is the way out.
			// dialog.cancel() runs the cancel listener above, and that sets mDlCancel for the
			// worker loop.
			progressDialog.setCancelable(false);
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								doUnbindService();
								dialog.cancel();

								setNotificationDownloadCancel();
								progressDialog = null;
							} catch (Exception e) {
							}
						}
					});

			progressDialog.setMessage(getString(R.string.success) + " : 0"
					+ "\n" + getString(R.string.failure) + " : 0");

			progressDialog.show();

			Thread thre1 = new Thread(runDownloadAll);
			thre1.start();

		} catch (Exception e) {
			finish();
		}
	}

	/*
	 * 画像のスライドショー選択モードを開始する
	 */
	private void startSelSlideshowMode() {
		try {
			// グリッド上に選択用のレイアウトを重ねる
			for (int i = 0; i < mImageGrid.getChildCount(); i++) {
				LinearLayout lay = (LinearLayout) mImageGrid.getChildAt(i)
						.findViewById(R.id.GridviewSelect);
				lay.setVisibility(View.VISIBLE);
			}
			mLayoutDownload.setVisibility(View.GONE);
			mLayoutSelSlideshow.setVisibility(View.VISIBLE);
			mLayoutSelect.setVisibility(View.VISIBLE);
			selSlideshowMode = true;
		} catch (Exception le) {
		}
	}

	/*
	 * 画像のスライドショー選択モードを終了する
	 */
	private void endSelSlideshowMode() {
		try {
			// グリッド上に選択用のレイアウトを解除する
			for (int i = 0; i < mImageGrid.getChildCount(); i++) {
				LinearLayout lay = (LinearLayout) mImageGrid.getChildAt(i)
						.findViewById(R.id.GridviewSelect);
				lay.setVisibility(View.GONE);
			}
			mLayoutSelect.setVisibility(View.GONE);
			selSlideshowMode = false;
		} catch (Exception le) {
		}
	}

	/*
	 * 画像のダウンロード選択モードを開始する
	 */
	private void startDownloadMode() {
		try {
			// グリッド上に選択用のレイアウトを重ねる
			for (int i = 0; i < mImageGrid.getChildCount(); i++) {
				LinearLayout lay = (LinearLayout) mImageGrid.getChildAt(i)
						.findViewById(R.id.GridviewSelect);
				lay.setVisibility(View.VISIBLE);
			}
			mLayoutSelSlideshow.setVisibility(View.GONE);
			mLayoutDownload.setVisibility(View.VISIBLE);
			mLayoutSelect.setVisibility(View.VISIBLE);
			downloadMode = true;
		} catch (Exception le) {
		}
	}

	/*
	 * 画像のダウンロード選択モードを終了する
	 */
	private void endDownloadMode() {
		try {
			// グリッド上に選択用のレイアウトを解除する
			for (int i = 0; i < mImageGrid.getChildCount(); i++) {
				LinearLayout lay = (LinearLayout) mImageGrid.getChildAt(i)
						.findViewById(R.id.GridviewSelect);
				lay.setVisibility(View.GONE);
			}
			mLayoutSelect.setVisibility(View.GONE);
			downloadMode = false;
			mDlCancel = false;
			doUnbindService();
		} catch (Exception le) {
		}
	}

	/*
	 * すべての画像を選択する
	 */
	private void selectAll() {
		try {
			int i;
			for (i = 0; i < mImageGrid.getChildCount(); i++) {
				LinearLayout lay = (LinearLayout) mImageGrid.getChildAt(i)
						.findViewById(R.id.GridviewSelect);
				lay.setBackgroundColor(Color.CYAN);
			}
			int len = messages.size();
			for (i = 0; i < len; i++) {
				messages.get(i).setSelect(true);
			}
		} catch (Exception le) {
		}
	}

	/*
	 * 選択画像をすべて解除する
	 */
	private void unselectAll() {
		try {
			int i;
			for (i = 0; i < mImageGrid.getChildCount(); i++) {
				LinearLayout lay = (LinearLayout) mImageGrid.getChildAt(i)
						.findViewById(R.id.GridviewSelect);
				messages.get(i).setSelect(false);
				lay.setBackgroundColor(Color.BLACK);
			}
			// This loop clears every flag, whichever items the attached children show.
			int len = messages.size();
			for (i = 0; i < len; i++) {
				messages.get(i).setSelect(false);
			}
		} catch (Exception le) {
		}
	}

	/*
	 * 選択画像をリストアップする
	 */
	private List<Message> getSelectMessage() {
		try {
			List<Message> selMessages = new ArrayList<Message>();
			int len = messages.size();
			for (int i = 0; i < len; i++) {
				if (messages.get(i).isSelect() == true) {
					selMessages.add(messages.get(i));
				}
			}
			return selMessages;
		} catch (Exception le) {
		}
		return null;
	}

	/*
	 * 選択画像の件数を取得する
	 */
	private int countSelect() {
		int count = 0;
		try {
			int len = messages.size();
			for (int i = 0; i < len; i++) {
				if (messages.get(i).isSelect() == true) {
					count++;
				}
			}
		} catch (Exception le) {
		}
		return count;
	}

	/*
	 * 選択画像をダウンロードする
	 */
	private void downloadAllMain() {
		try {
			downloadImage();
		} catch (Throwable e) {
			moveTaskToBack(true);
		}
	}

	/**
	 * Runs on the download worker thread. It walks every message by mDlPos and fetches and saves
	 * only the selected ones. Counter changes happen here, and the UI updates are posted to
	 * mHandler.
	 */
	public void downloadImage() {
		try {
			if (messages == null) {
				doUnbindService();
				finish();
			}

			if (messages.size() == 0) {
				doUnbindService();
				finish();
			}

			// 中断処理
			if (mDlCancel != true) {
				mDlPos = 0;
				while (messages.size() > mDlPos) {
					// 中断処理
					if (mDlCancel == true) {
						// 中断
						break;
					}

					String path;
					mDlStatus = null;
					// 選択されている場合だけダウンロード処理を実行する
					if (messages.get(mDlPos).isSelect() == true) {
						path = messages.get(mDlPos).getImage();
						// Null on any connect or read failure, which counts as a failed item.
						InputStream imageIsTmp = getInputStream(path);
						if (imageIsTmp != null) {
							BufferedInputStream imageIs = new BufferedInputStream(
									imageIsTmp, 32 * 1024);
							// saveImage closes the stream in every case.
							if (saveImage(imageIs, path) == true) {
								mDlStatus = DlStatusType.SUCCEED;
							} else {
								mDlStatus = DlStatusType.FAILED;
							}
						} else {
							mDlStatus = DlStatusType.FAILED;
						}

						if (mDlStatus != null) {
							switch (mDlStatus) {
							case SUCCEED:
								mDlSucceed++;
								// The posted runnable reads mDlSucceed and mDlFailed when it runs
								// on the UI thread, so the text can already include later items.
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										try {
											progressDialog
													.setProgress(progressDialog
															.getProgress() + 1);
											setNotificationDownloading();
											progressDialog
													.setMessage(getString(R.string.success)
															+ " : "
															+ String.valueOf(mDlSucceed)
															+ "\n"
															+ getString(R.string.failure)
															+ " : "
															+ String.valueOf(mDlFailed));
										} catch (Exception e) {
										}
									}
								});
								break;
							case FAILED:
								mDlFailed++;
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										try {
											progressDialog
													.setProgress(progressDialog
															.getProgress() + 1);
											setNotificationDownloading();
											progressDialog
													.setMessage(getString(R.string.success)
															+ " : "
															+ String.valueOf(mDlSucceed)
															+ "\n"
															+ getString(R.string.failure)
															+ " : "
															+ String.valueOf(mDlFailed));
										} catch (Exception e) {
										}
									}
								});
								break;
							}
						}
					}
					// Advances for every item, whether it was selected or not.
					mDlPos++;
				}
				// 中断処理
				if (mDlCancel == true) {
					// 中断の場合
					mDlCancel = false;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								endDownloadMode();
							} catch (Exception e) {
							}
						}
					});
				} else {
					// 完了処理
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								doUnbindService();
								setNotificationDownloadEnd();
								progressDialog.setProgress(progressDialog
										.getMax());
								progressDialog.dismiss();
								progressDialog = null;
								AlertDialog.Builder alert = new AlertDialog.Builder(
										mActivity);
								alert.setTitle(R.string.download);
								alert.setMessage(getString(R.string.dl_finish)
										+ "\n\n" + getString(R.string.success)
										+ " : " + String.valueOf(mDlSucceed)
										+ "\n" + getString(R.string.failure)
										+ " : " + String.valueOf(mDlFailed)
										+ "\n" + getString(R.string.saveto)
										+ " : " + SD_FILEPATH);
								alert.setPositiveButton("OK", null);
								alert.show();
								mDlCancel = false;
								endDownloadMode();
							} catch (Exception e) {
							}
						}
					});
				}
			} else {
				// 中断の場合
				mDlCancel = false;
				endDownloadMode();
			}
		} catch (Exception e) {
			// 中断の場合
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						endDownloadMode();
					} catch (Exception e) {
					}
				}
			});
		}
	}

	/**
	 * Builds a file name from the URL, adds an extension from the image type when the name has
	 * none, and picks a name that is not yet taken. It then copies the stream to the file and asks
	 * the media scanner to index it. Returns true only when the file exists after writing.
	 */
	private boolean saveImage(InputStream imageIs, String path) {
		OutputStream imageOs = null;
		String head = "";
		String ext = "";

		// 取得成功した場合？
		if (imageIs != null) {
			try {
				File dir = new File(SD_FILEPATH);
				if (dir.exists() == false) {
					dir.mkdirs();
				}

				Pattern pattern = Pattern.compile("^http.+/");// 正規表現のパターンを作成
				Matcher matcher = pattern.matcher(path); // 置換対象を決定
				String fileName = matcher.replaceAll("");

				// 使用不可の記号を置換する
				fileName = replaceFileName(fileName);

				int pos = fileName.lastIndexOf(".");
				if (pos >= 0) {
					// ドットで分割できる場合
					head = fileName.substring(0, pos);
					ext = fileName.substring(pos);
					// The extension includes the dot, so ".jpeg" (5 characters) is kept. With
					// "cat.jpgx=1" the extension is ".jpgx=1" (7 characters), so it is dropped and
					// head becomes "cat".
					if (ext.length() > 5) {
						// そもそも拡張子でない場合
						ext = null;
					}
				} else {
					// ドットで分割できない場合
					head = fileName;
					ext = null;
				}

				if (ext == null || ext.equals("")) {
					// getMimeType downloads the image a second time to read its type, so "cat"
					// plus image/jpeg becomes "cat.jpg".
					String mimetype = getMimeType(path);
					if (mimetype != null) {
						if (mimetype.equals("image/jpeg")) {
							ext = ".jpg";
						} else if (mimetype.equals("image/png")) {
							ext = ".png";
						} else if (mimetype.equals("image/gif")) {
							ext = ".gif";
						} else if (mimetype.equals("image/bmp")) {
							ext = ".bmp";
						}
					}
				}
				// An unknown type leaves the name without an extension.
				if (ext == null) {
					ext = "";
				}

				String filePath = SD_FILEPATH + head + ext;
				int idx = 0;

				File imageFile = new File(filePath);
				// Appends _1, _2 and so on until a free name is found. If cat.jpg and cat_1.jpg
				// exist, the file becomes cat_2.jpg.
				while (true) {
					// ファイル未存在？
					if (imageFile.exists() != true) {
						// ファイル未存在の場合
						break;
					}
					idx++;
					filePath = SD_FILEPATH + head + "_" + String.valueOf(idx)
							+ ext;
					imageFile = new File(filePath);
				}

				// ファイルに書き出す
				imageOs = new FileOutputStream(filePath);
				byte[] buf = new byte[1024];
				int len = 0;
				while ((len = imageIs.read(buf)) > 0) {
					imageOs.write(buf, 0, len);
				}
				imageOs.flush();

				// 保存成功の場合
				if (imageFile.exists() == true) {
					try {
						_savePath = filePath;

						final MediaScannerConnection.MediaScannerConnectionClient client = new MediaScannerConnection.MediaScannerConnectionClient() {
							public void onScanCompleted(String path, Uri uri) {
								Log.d("MediaScannerConnection", "Scanned "
										+ path + ":");
								Log.d("MediaScannerConnection", "-> uri=" + uri);
								_MediaScannerConnection.disconnect();
								_MediaScannerConnection = null;
							}

							public void onMediaScannerConnected() {
								try {
									Log.d("MediaScannerConnection",
											"onMediaScannerConnected ");
									String imagePath = _savePath;
									_MediaScannerConnection.scanFile(imagePath,
											null);
								} catch (Exception e) {
								}
							}
						};
						// Busy-waits until the previous scan connection has disconnected, then
						// replaces it. The new connection scans _savePath once it connects.
						if (_MediaScannerConnection != null) {
							while (_MediaScannerConnection.isConnected()) {
								// 他の起動中のがあれば待つ
							}
						}
						// 新しいのに差替え
						_MediaScannerConnection = new MediaScannerConnection(
								getApplicationContext(), // android.content.Context
								client);
						// ギャラリーにスキャンしようとする
						_MediaScannerConnection.connect();
					} catch (Exception e) {
						System.out.println(e);
					}
					return true;
				}
			} catch (Exception e) {
			} finally {
				// imageIs is closed first, so when imageOs is null (a failure before the file
				// opened), only its own close is skipped.
				try {
					// 資源解放
					imageIs.close();
					imageOs.close();
				} catch (Exception e) {
				}
			}
		}
		return false;
	}

	/**
	 * ファイル名に使えない文字を置換する
	 * 
	 * @param fileName
	 *            保存時のファイル名
	 * @return 使えない文字を置換したファイル名
	 */
	private String replaceFileName(String fileName) {
		String strTmp = fileName;
		try {
			// ファイル名に使えない文字は置換する
			strTmp = strTmp.replaceAll("<", "");
			strTmp = strTmp.replaceAll(">", "");
			strTmp = strTmp.replaceAll(":", "");
			strTmp = strTmp.replaceAll("\\*", "");
			strTmp = strTmp.replaceAll("\\?", "");
			strTmp = strTmp.replaceAll("\"", "");
			strTmp = strTmp.replaceAll("/", "");
			strTmp = strTmp.replaceAll("\\\\", "");
			strTmp = strTmp.replaceAll("\\|", "");
		} catch (Exception e) {
			e.printStackTrace();
			strTmp = null;
		}
		return strTmp;
	}

	/**
	 * GETs the URL, buffers the whole body when the status is below 400 and decodes only the image
	 * header to read outMimeType. The result is null on error, on an HTTP error status or when the
	 * decoder cannot identify the format.
	 */
	private String getMimeType(String url) {
		String strMimeType = null;
		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet getMethod = new HttpGet();
			getMethod.setURI(new URI(url));
			HttpResponse resp = client.execute(getMethod);

			// エラーがない場合だけ実行
			if (resp.getStatusLine().getStatusCode() < 400) {
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(resp
						.getEntity());
				InputStream isTmp = bufHttpEntity.getContent();
				if (isTmp == null) {
					return null;
				}
				BufferedInputStream is = new BufferedInputStream(isTmp,
						32 * 1024);
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true; // 画像のサイズなどの情報だけを取得する

				BitmapFactory.decodeStream(is, null, opt);

				strMimeType = opt.outMimeType;
			}
			client.getConnectionManager().shutdown();
		} catch (Exception e) {
			e.printStackTrace();
			strMimeType = null;
		}
		return strMimeType;
	}

	/**
	 * The url argument is not used. Both cache tables are emptied entirely on a new thread, so the
	 * caller returns before the rows are deleted.
	 */
	private void deleteImageCache(final String url) {
		new Thread(new Runnable() {
			public void run() {
				SQLiteDatabase db = null;
				try {
					_WriteDb.delete("image_cache", null, null);
					_WriteDb.delete("thumbnail_cache", null, null);
				} catch (Exception e) {
				} finally {
					try {
						if (db != null)
							db.close();
					} catch (Exception e) {
					}
				}
			}
		}).start();
	}

	/**
	 * Opens the URL with 10-second connect and read timeouts and wraps the buffered stream in
	 * CommonPatchInputStream. Returns null on any failure.
	 */
	public CommonPatchInputStream getInputStream(String uri) {
		CommonPatchInputStream stream = null;
		try {
			URL imageUrl = new URL(uri);
			URLConnection conn = imageUrl.openConnection();
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(10000);
			conn.connect();
			InputStream is = conn.getInputStream();
			stream = new CommonPatchInputStream(new BufferedInputStream(is,
					32 * 1024));
		} catch (Exception e) {
			e.printStackTrace();
			stream = null;
		}

		return stream;
	}

	/**
	 * When resize is set, the URL is opened twice: once to read the bounds for the sample size,
	 * and again to decode, because the first stream has been consumed. A decoded bitmap is also
	 * stored in the thumbnail cache.
	 */
	public Bitmap getBitmap(String uri, boolean resize, ImageView imgView) {
		Bitmap bitmap = null;

		try {
			BitmapFactory.Options opt = null;

			if (resize == true) {
				InputStream is = getInputStream(uri);

				opt = getBitmapOption(new BufferedInputStream(is, 32 * 1024));
				if (is != null) is.close();
			}

			InputStream is = getInputStream(uri);
			bitmap = createBitmap(new BufferedInputStream(is, 32 * 1024), opt);
			if (is != null) is.close();
			if(bitmap == null){
				return null;
			}
			setBlob(uri, bitmap, imgView);
		} catch (Exception e) {
			e.printStackTrace();
			bitmap = null;
		}

		return bitmap;
	}

	/**
	 * Picks inSampleSize from the larger of the long-side and short-side ratios to a 120×120
	 * target. For 1000×600, the ratios are 1000/120 = 8.33 and 600/120 = 5, so floor(8.33) = 8 and
	 * the image decodes at 125×75. An unreadable header gives -1 sizes and negative ratios, which
	 * clamp to 1.
	 */
	protected BitmapFactory.Options getBitmapOption(InputStream is) {
		try {
			BitmapFactory.Options options;

			double d_width = 120;
			double d_height = 120;

			double d_max_size = 0;
			double d_min_size = 0;

			if (d_width > d_height) {
				d_max_size = d_width;
				d_min_size = d_height;
			} else {
				d_max_size = d_height;
				d_min_size = d_width;
			}

			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;

			BitmapFactory.decodeStream(is, null, opt);

			double width = opt.outWidth;
			double height = opt.outHeight;

			double bmp_max_size = 0;
			double bmp_min_size = 0;

			if (width > height) {
				bmp_max_size = width;
				bmp_min_size = height;
			} else {
				bmp_max_size = height;
				bmp_min_size = width;
			}

			// 縮小率を決定する
			int inSampleSize = 1;
			if (((float) bmp_max_size / (float) d_max_size) > ((float) bmp_min_size / (float) d_min_size)) {
				inSampleSize = (int) Math
						.floor(((float) bmp_max_size / (float) d_max_size));
			} else {
				inSampleSize = (int) Math
						.floor(((float) bmp_min_size / (float) d_min_size));
			}

			if (inSampleSize < 1) {
				inSampleSize = 1;
			}

			options = new BitmapFactory.Options();
			options.inSampleSize = inSampleSize;
			SharedPreferences config = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			config.getBoolean(IMAGE_QUALITY, false);
			// RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, so thumbnails take
			// half the memory.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inPurgeable = true;
			options.inInputShareable = true;
			DisplayMetrics dm = this.getResources().getDisplayMetrics();
			options.inDensity = dm.densityDpi;
			return options;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * DBからサムネイル画像を取得する
	 * 
	 * @param url
	 *            画像URL
	 * @return サムネイル画像
	 */
	protected Bitmap getBlobBitmap(String url) {
		Bitmap bit = null;
		Cursor cursor = null;
		try {
			String sql = String.format(
					"select %s from %s where %s = ?",
					"bitmap",
					"thumbnail_cache",
					"image_url");
			String[] selection = { url };
			cursor = _ReadDb.rawQuery(sql, selection);
			if (cursor.moveToFirst()) {
				bit = data2bmp(cursor.getBlob(0));
			}
		} catch (Exception e) {
		} finally {
			try {
				if (cursor != null)
					cursor.close();
			} catch (Exception e) {
			}
		}

		return bit;
	}

	/**
	 * DBにサムネイル画像が存在するかを取得する
	 * 
	 * @param url
	 *            画像URL
	 * @return サムネイル画像（true：存在する/false：存在しない）
	 */
	protected Boolean isExistBlobBitmap(String url) {
		Boolean result = false;
		Cursor cursor = null;
		try {
			String sql = String.format("select %s from %s where %s = ?",
					"image_url",
					"thumbnail_cache",
					"image_url");
			String[] selection = { url };
			cursor = _ReadDb.rawQuery(sql, selection);
			if (cursor.moveToFirst()) {
				result = true;
			}
		} catch (Exception e) {
		} finally {
			try {
				if (cursor != null)
					cursor.close();
			} catch (Exception e) {
			}
		}

		return result;
	}

	/**
	 * With null options this is a plain full-size decode without resizing. With options it decodes
	 * subsampled and then passes the result through resizeBitmap.
	 */
	protected Bitmap createBitmap(InputStream pis, BitmapFactory.Options opt) {
		Bitmap bitmap = null;
		try {
			Bitmap image = BitmapFactory.decodeStream(pis, null, opt);
			if (opt != null) {
				image = resizeBitmap(image);
			}
			bitmap = image;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Scales by the larger of the two ratios to 120, so the shorter side becomes 120 and the box
	 * is covered. For 300×200, the ratios are 0.4 and 0.6, so the rate is 0.6 and the result is
	 * 180×120. A rate of 1 or more returns the same bitmap; otherwise the source is recycled.
	 * Returns null on error.
	 */
	protected Bitmap resizeBitmap(final Bitmap bmp) {
		try {
			int width, height;
			Bitmap bitmap = bmp;
			height = 120;
			width = 120;

			float d_max_size = 0;
			float d_min_size = 0;

			if (width > height) {
				d_max_size = width;
				d_min_size = height;
			} else {
				d_max_size = height;
				d_min_size = width;
			}

			float bmp_max_size = 0;
			float bmp_min_size = 0;

			if (bmp.getWidth() > bmp.getHeight()) {
				bmp_max_size = bmp.getWidth();
				bmp_min_size = bmp.getHeight();
			} else {
				bmp_max_size = bmp.getHeight();
				bmp_min_size = bmp.getWidth();
			}

			// 倍率を決定します
			float rate = 0;
			if ((d_max_size / bmp_max_size) > (d_min_size / bmp_min_size)) {
				rate = d_max_size / bmp_max_size;
			} else {
				rate = d_min_size / bmp_min_size;
			}

			// 画像が表示サイズより大きい場合のみ縮小する
			if (rate < 1.0f) {

				// 拡大/縮小マトリックスを生成します
				Matrix mtrx = new Matrix();
				// 倍率を設定します
				mtrx.postScale(rate, rate);

				// リサイズ。新しく生成されたBitmapを呼び出し元へ返す。
				bitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
						bmp.getHeight(), mtrx, true);
				bmp.recycle();
			}
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Bitmapをデータに変換します
	 * 
	 * @param src
	 *            第1画像Bitmap
	 * @return データ
	 */
	private byte[] bmp2data(final Bitmap src) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect on it.
		src.compress(Bitmap.CompressFormat.PNG, 100, os);
		return os.toByteArray();
	}

	/**
	 * データをBitmapに変換する
	 * 
	 * @param data
	 *            データ（byte型配列）
	 * @return 変換後のBitmap
	 */
	protected static Bitmap data2bmp(byte[] data) {
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * The object is created only for what its construction does, and the reference is not kept.
	 */
	private void setBlob(String url, Bitmap bit, ImageView imgView) {
		try {
			// サムネイルをDBに登録する
			new CommonInsertBlobThumb(mContext, url, bit, _WriteDb,
					imgView, false);
		} catch (Exception e) {
		}
	}

	/**
	 * Attached as the tag of each inflated cell. The image view's own tag holds the URL currently
	 * assigned to that cell, and loader tasks compare it before they write an image.
	 */
	static class ViewHolder {
		ImageView imageView;
		LinearLayout waitBar;
		LinearLayout lay;
	}

	/**
	 * Keeps the same data list the grid was built from and overrides getView to load thumbnails
	 * asynchronously. The tasks list is accessed only inside synchronized(tasks).
	 */
	private class ListTemplateAdapter extends SimpleAdapter {
		private LayoutInflater inflater;
		private ArrayList<Map<String, Object>> items;
		private List<ImageGetTask> tasks;

		public ListTemplateAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			tasks = new ArrayList<ImageGetTask>();
		}

		private void setListData(ArrayList<Map<String, Object>> data) {
			items = data;
		}

		/**
		 * Tasks flag themselves cancelled when they finish, so this removes both finished and
		 * cancelled tasks, on a helper thread.
		 */
		public void clearEndTask() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						synchronized (tasks) {
							for (Iterator<ImageGetTask> it = tasks.iterator(); it.hasNext();) {
								ImageGetTask task = it.next();
								if (task != null) {
									if (task.isCancelled() == true) {
										task.clear();
										it.remove();
									}
								}
							}
						}
					} catch (Exception e) {
					}
				}
			}).start();
		}

		/**
		 * Flags every task cancelled and empties the list on a helper thread. Each running task
		 * sees the flag at the top of its wait loop and returns.
		 */
		public void clearTask() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						synchronized (tasks) {
							for (ImageGetTask task : tasks) {
								if (task != null) {
									task.cancel(true);
								}
							}
							tasks.clear();
						}
					} catch (Exception e) {
					}
				}
			}).start();
		}

		/**
		 * Reuses the holder of a recycled cell and sets the image view's tag to the new URL before
		 * starting a task. An older task bound to that view then sees a different tag and stops. A
		 * new task starts on every call, including for cells shown before.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			final ViewHolder holder;
			final String thumbUrl;
			try {
				if (v == null) {
					v = inflater.inflate(R.layout.image_grid_rowdata, null);
					holder = new ViewHolder();
					holder.imageView = (ImageView) v.findViewById(R.id.GridImageThumb);
					holder.waitBar = (LinearLayout) v.findViewById(R.id.GridWaitBar);
					holder.lay = (LinearLayout) v.findViewById(R.id.GridviewSelect);
					v.setTag(holder);
					holders.add(holder);
				} else {
					holder = (ViewHolder) v.getTag();
				}

				// Index into the adapter data, which matches the index into messages.
				thumbUrl = items.get(position).get("viewImage").toString();

				// 最初にサムネイルを非表示
				holder.imageView.setVisibility(View.GONE);
				holder.imageView.setImageDrawable(null);
				holder.imageView.setTag(thumbUrl);

				// 表示済みとしてマークする
				messages.get(position).setShowedThumbnail(true);

				// ProgressBarを表示しておく
				holder.waitBar.setVisibility(View.VISIBLE);

				CommonGlobalVariable.getInstance().setEnd(true);

				if (messages.get(position).isSelect() == true) {
					holder.lay.setBackgroundColor(Color.CYAN);
				} else {
					holder.lay.setBackgroundColor(Color.BLACK);
				}

				// The overlay visibility follows the mode flags, so cells scrolled in during a
				// selection mode show their selection color.
				if (downloadMode == true || selSlideshowMode == true) {
					holder.lay.setVisibility(View.VISIBLE);
				} else {
					holder.lay.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return v;
			}

			// スレッドでサムネイル表示
			try {
				ImageGetTask task = new ImageGetTask(holder.imageView, holder.waitBar, position);
				synchronized (tasks) {
					tasks.add(task);
				}
				task.execute(thumbUrl);
			} catch (Exception e) {
			}
			return v;
		}
		
		/**
		 * Not an AsyncTask: execute starts a plain thread. The _cancel flag means both "cancelled"
		 * and "finished", and clearEndTask relies on that.
		 */
		public class ImageGetTask {
			@SuppressWarnings("unused")
			private int mRetry;
			private String url; // サムネイルURL
			private Bitmap bitmap;
			private boolean _cancel = false;
			private ImageView image;
			private LinearLayout progress;
			@SuppressWarnings("unused")
			private int _pos;

			public ImageGetTask(ImageView iv, LinearLayout _progress, int position) {
				image = iv;
				progress = _progress;
				_pos = position;
			}

			public void cancel(boolean cancel) {
				_cancel = cancel;
			}

			public boolean isCancelled() {
				return _cancel;
			}

			public void clear() {
				image = null;
				bitmap = null;
				progress = null;
			}

			public void execute(String pUrl) {
				try {
					this.url = pUrl;

					Log.d("ImageGetTask", "ImageGetTask start");
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// A cache hit is shown straight away, but only if the view still
								// carries this URL.
								bitmap = getBlobBitmap(url);
								
								if(bitmap != null){
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											try {
												if (url.equals(image.getTag().toString())) {
													image.setTag(url);
													image.setImageBitmap(bitmap);
													image.setVisibility(View.VISIBLE);
													progress.setVisibility(View.GONE);
	
													_cancel = true; // タスク終了
	
													if (adapter != null)
														adapter.clearEndTask();
												}
											} catch (Exception e) {
											}
										}
									});
								}else{
									if (url.equals(image.getTag().toString())) {
										image.setTag(url);
										
										if (isCancelled() != true) {
											// Each pass stops if the view was cleared or
											// reassigned, or if the task was cancelled, then
											// checks the cache again. With a free slot it fetches
											// once from the network and breaks; otherwise it
											// sleeps 100 ms and retries. With 20 cells, 4 fetch
											// while 16 poll.
											while (true) {
												// set after end activity
												if (image == null) {
													cancel(true);
												} // when the view of the thumbnail image
												// change
												else if (!image.getTag()
														.toString().equals(url)) {
													cancel(true);
													Log.d("ImageGetTask",
															"ImageGetTask url change");
												}
												if (isCancelled() == true) {
													return;
												}
	
												bitmap = getBlobBitmap(url);
												if (bitmap != null) {
													break;
												}
	
												// At most ImageGetTaskMax tasks (4 once showFeed has
												// run) fetch from the network at once. Others keep
												// polling, so one may pick up a thumbnail another
												// task cached meanwhile. The check and the count
												// change under one lock, so no more start at once.
												boolean free;
												synchronized (ActivityGridView.this) {
													free = ImageGetTaskCount < ImageGetTaskMax;
													if (free) ImageGetTaskCount++;
												}
												if (free) {
													{
														Log.d("ImageGetTask",
																"ImageGetTaskCount "
																		+ String.valueOf(ImageGetTaskCount));
														{
															Log.d("ImageGetTask",
																	"getBitmap Start");
															try {
																if (bitmap == null) {
																	bitmap = getBitmap(
																			url, true, image);
																}
															} catch (Exception e) {
															}
															Log.d("ImageGetTask",
																	"getBitmap End");
														}
														// The slot is released after the fetch even when it
														// failed, because getBitmap's exceptions are caught
														// above.
														synchronized (ActivityGridView.this) {
															ImageGetTaskCount--;
														}
														Log.d("ImageGetTask",
																"ImageGetTaskCount "
																		+ String.valueOf(ImageGetTaskCount));
														break;
													}
												} else {
													if (!isOpenSlideshow) {
														sleep(100); // await for getting image process
														// finish of thread
													}
													Log.d("ImageGetTask",
															"ImageGetTaskCount "
																	+ String.valueOf(ImageGetTaskCount));
												}
											}
	
											// Shows the fetched bitmap, or the not-found drawable
											// when the fetch failed, but only if the view still
											// carries this URL. The spinner is hidden and the task
											// is marked finished in either case.
											mHandler.post(new Runnable() {
												@Override
												public void run() {
													try {
														if (bitmap != null) {
															if (url.equals(image.getTag().toString())) {
																image.setImageBitmap(bitmap);
															}
														} else {
															if (url.equals(image.getTag().toString())) {
																image.setImageDrawable(mContext
																		.getResources()
																		.getDrawable(
																				R.drawable.notfound));
															}
														}
														image.setVisibility(View.VISIBLE);
														progress.setVisibility(View.GONE);
														_cancel = true; // タスク終了
	
														if (adapter != null)
															adapter.clearEndTask();
													} catch (Exception e) {
													}
												}
											});
										}
									} else {
										// The view was already reassigned when the task started,
										// so it only reveals the view, hides the spinner and marks
										// itself finished.
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												try {
													image.setVisibility(View.VISIBLE);
													progress.setVisibility(View.GONE);
													_cancel = true; // タスク終了
	
													if (adapter != null)
														adapter.clearEndTask();
												} catch (Exception e) {
												}
											}
										});
									}
								}
							} catch (Exception e) {
							}
						}
					}).start();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Result of one item in downloadImage, which sets only FAILED or SUCCEED.
	 */
	private enum DlStatusType {
		FAILED, PROCESSING, SUCCEED
	};
}
