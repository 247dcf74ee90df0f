/*
 * Shows a WebView with a URL box and a button, hands page loading to JavascriptInterface, and on
 * request collects image URLs from the loaded page with injected JavaScript. The URLs are stored
 * in the MyMessage singleton, and ActivityGridView is started to show them. When the activity is
 * opened by a share or view intent whose URL points at an image, it sends that URL to the
 * search-by-image endpoint and loads the page the request ends on. Network and parsing work runs
 * on plain threads, and results go back to the main thread through mHandler or handler. The start,
 * end and load-resource runnables registered in onCreate let jsif toggle the grid button and the
 * title-bar spinner. The class also holds helpers that save images under external storage and
 * cache bitmaps in SQLite, and onDestroy nulls fields and listeners once the activity is finished.
 */
package in.searchapp.Searchbypictures;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import in.solrato.common.CommonPatchInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * MyMessage holds one registered instance at a time; onCreate finishes any other registered
 * instance before registering this one.
 */
public class ActivityWebView extends Activity {

	/**
	 * Each constant's ordinal serves as both item id and order in onPrepareOptionsMenu, and
	 * onMenuItemSelected maps the id back through values()[id], so reordering the constants
	 * changes ids and menu order together.
	 */
	private enum MenuType {
		BACK, 
		SETTING,
		MORE_APP	
	}
	
	/**
	 * Results of saveImage: FAILED for a null stream, an error or a path outside the target
	 * folder, CANCEL when the bitmap is below the minimum size, SAVED when the file already
	 * exists, and SUCCEED once the bytes are written.
	 */
	private enum DlStatusType {
		FAILED,
		PROCESSING,
		SUCCEED,
		SAVED,
		CANCEL
	}
	
	/**
	 * Table written by both setBlob methods; each cached row is keyed by its image_url column.
	 */
	private static final String TABLE_NAME_IMAGE_CACHE = "image_cache";
	private static final String THUMBNAIL_COLUMN_NAME_IMAGE_URL = "image_url";
	private static final String THUMBNAIL_COLUMN_NAME_BITMAP = "bitmap";

	private ActivityWebView mActivity;
	private Button mbtnShowGrid;
	private EditText mEditText;
	private ImageButton mImageButton;
	private ProgressDialog progressDialog;

	private WebView mWebView;
	private WebSettings mWebSettings;
	private CheckBox chkBox;

    private String mTitle;

	/**
	 * Lower bounds that saveImage checks against the bitmap size; left at their default of 0,
	 * every size passes.
	 */
	private int _MinHeight;
	private int _MinWidth;

	/**
	 * Written by runGoogleImageInfo on its worker thread, then read by the runnable it posts to
	 * fill the URL box and load the page.
	 */
	protected String _imageInfoUrl;

	static String LOG_TAG = "ActivityWebView";

	private boolean mCancel = false;
	/**
	 * Both handlers are created with the activity, on the main thread, so their posts run on the
	 * UI thread. mHandler is nulled in onDestroy, which is why the delayed runnables in onResume
	 * check it. handler is final and stays set.
	 */
	private Handler mHandler = new Handler();
	private final Handler handler = new Handler();
	/**
	 * Start callback for jsif: disables the grid button, shows the spinner and clears the stored
	 * message list, so the grid can't open with images from the previous page.
	 */
	private Runnable runnableStart = new Runnable() {

		@Override
		public void run() {
			try {
				setProgressBarIndeterminateVisibility(true);
				mbtnShowGrid.setEnabled(false);
		        MyMessage.getInstance().setWebMessages(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	/**
	 * End callback for jsif; it undoes runnableStart by enabling the grid button and hiding the
	 * spinner.
	 */
	private Runnable runnableEnd = new Runnable() {

		@Override
		public void run() {
			try {
				mbtnShowGrid.setEnabled(true);
				setProgressBarIndeterminateVisibility(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	/**
	 * Load-resource callback for jsif; it copies the WebView's current URL into the box and skips
	 * a null or empty URL, so the box is not blanked.
	 */
	private Runnable runnableLoadResource = new Runnable() {

		@Override
		public void run() {
			try {
	            if(mWebView.getUrl() != null && !mWebView.getUrl().equals("")){
		        	mEditText.setText(mWebView.getUrl());
	            }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};
	
	/**
	 * Runs on the thread started by the grid button. parse() goes through jsif and stores its list
	 * in MyMessage. If parse throws, the dialog is dismissed and an error alert is posted to the
	 * main thread, and the run stops.
	 */
	private Runnable runnableAnalysis = new Runnable(){
		@Override
		public void run() {
			try{
		        MyMessage.getInstance().setWebMessages(parse());
			} catch (Exception e){
				try {
				progressDialog.dismiss();
				progressDialog = null;
				System.out.println(e);
				// This runs on the worker thread; the dialog is shown on the main thread.
				mHandler.post(new Runnable() {
					public void run() {
						try {
							AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);  
							alert.setTitle(R.string.error);  
							alert.setMessage(R.string.error_load_data);  
							alert.setPositiveButton("OK", null);
							alert.show();
						} catch (Exception e2){
							e2.printStackTrace();
						}
					}
				});
				} catch (Exception e1){
				e1.printStackTrace();
				}
				return;
			}
			// On success the UI work is posted to the main thread. The button is enabled only for
			// a non-empty list, the dialog is closed, and then either a toast appears or the grid
			// opens.
			try{
			    mHandler.post(new Runnable() {  
			        public void run() {
						try{
							List<Message> msg = MyMessage.getInstance().getWebMessages();

							if ((msg == null) || (msg.size() <= 0)){
	  					        mbtnShowGrid.setEnabled(false);
							} else {
								mbtnShowGrid.setEnabled(true);
							}

							progressDialog.dismiss();
							progressDialog = null;

							if ((msg == null) || (msg.size() <= 0)){
								Toast.makeText(mActivity, R.string.cannot_get_image, Toast.LENGTH_LONG).show();
							} else {
								showActivityGridView();
							}
						} catch (Exception e){
							e.printStackTrace();
						}
			        }                 
			   });  
			} catch (Exception e){
				try {
				e.printStackTrace();
				progressDialog.dismiss();
				progressDialog = null;
				System.out.println(e);
				} catch (Exception e1){
				e1.printStackTrace();
				}
			}
		}
	};

	final static int REQUEST_OK = 1;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		// Any exception during setup finishes the activity, because the catch below calls finish.
		try{
			super.onCreate(icicle);

			try{
				// Finishes a different registered instance and registers this one, so only one web
				// view activity stays registered.
				if (MyMessage.getInstance().getActWebView() != null
				&& MyMessage.getInstance().getActWebView() != this){
					MyMessage.getInstance().getActWebView().finish();
				}
				MyMessage.getInstance().setActWebView(this);
			}catch (Exception e){
				e.printStackTrace();
			}

			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	
			// requestWindowFeature must be called before setContentView, or Android throws; the
			// title-bar spinner that runnableStart shows depends on this feature.
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			setContentView(R.layout.act_webview);

			mActivity = this;

			this.mbtnShowGrid = (Button) findViewById(R.id.btnShowGrid);
			mbtnShowGrid.setEnabled(false);

			this.mEditText = (EditText) findViewById(R.id.WV_EditText01);
			this.mImageButton = (ImageButton) findViewById(R.id.WV_ImageButton01);
	
			// Enter triggers the go button. Only ACTION_DOWN counts, so the matching key-up event
			// does not load the page a second time.
			mEditText.setOnKeyListener(new View.OnKeyListener() {
				// ソフトキーの複数イベントへの対応
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						if (keyCode == KeyEvent.KEYCODE_ENTER) {
							mImageButton.performClick();
							return true;
						}
					}
					return false;
				}
			});
	
			// Hides the soft keyboard, then passes the trimmed box text to jsif to load.
			mImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try{
						InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
						final String url = mEditText.getText().toString().trim();
						jsif.setUrl(url);
					} catch (Exception e){
						e.printStackTrace();
					}
				}
			});
	
			mWebView = (WebView) findViewById(R.id.WV_webView01);
			mWebSettings = mWebView.getSettings();

			// ズームコントロールを表示する
			mWebSettings.setBuiltInZoomControls(true);
	
		    // Back goes through the WebView history first. Returning false when there is no
		    // history leaves the key to the activity, which then closes.
		    mWebView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean result = false;
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							if (mWebView.canGoBack()) {
								mWebView.goBack();
								// 戻る場合はイベントを消費
								result = true;
							} else {
								Log.d(LOG_TAG, "onKey finish");
								// Activityを終了する場合はイベントを消費しない
							}
						}
					}
					return result;
				}
			});

	        //WebViewにフォーカスを当てることによりキーボードがWebViewに正しく反映されるようになる
			mWebView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					//WebViewにフォーカスを当てる
					try{
						mWebView.requestFocus(View.FOCUS_DOWN); 
					} catch (Exception e){
						e.printStackTrace();
					}
					return false; 
				}
			});

			// Starts unchecked, so the block at 356 picks the default agent. Each toggle switches
			// jsif's agent and reloads the box URL through performClick. runGoogleImageInfo also
			// reads this box to decide whether to send userAgent.
			chkBox =  (CheckBox) findViewById(R.id.chkPC);
			chkBox.setChecked(false);

			// Check状態が変更された場合に呼ばれるリスナーを登録
			chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// 現在の状態を取得
					if (chkBox.isChecked()) {
						jsif.setPcAgent();
						mImageButton.performClick();
					} else {
						jsif.setDefaultAgent();
						mImageButton.performClick();
					}	
				}
			});

				// jsif is built after the WebView and handler exist; the three callbacks drive the
				// button and spinner state while pages load.
				jsif = new JavascriptInterface(mWebView, mHandler);
				jsif.setRunStart(runnableStart);
				jsif.setRunEnd(runnableEnd);
				jsif.setRunLoadResource(runnableLoadResource);
		        
		        if (chkBox != null){
					if (chkBox.isChecked()) {
						jsif.setPcAgent();
					} else {
						jsif.setDefaultAgent();
					}
		        } else {
					// Without the checkbox, the PC agent is used.
					jsif.setPcAgent();
		        }
	
			// Shows a cancelable spinner dialog and runs runnableAnalysis on a new thread, so the
			// JavaScript-based parse does not block the main thread.
			mbtnShowGrid.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try{
						progressDialog = new ProgressDialog(mActivity);
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setMessage(getString(R.string.loading));
						progressDialog.setCancelable(true);
						progressDialog.show();
						
					    Thread thre1= new Thread(runnableAnalysis);
					    thre1.start();
					} catch (Exception e){
						try {
							e.printStackTrace();
							progressDialog.dismiss();
							progressDialog = null;
							
						} catch (Exception e2){}
					}
				}
			});
			
			// Admobの表示
			LinearLayout lay = (LinearLayout) findViewById(R.id.web_admob);
			lay.removeAllViewsInLayout();
			        
			// 広告View のインスタンスを生成
			adView = new AdView(this);

			adView.setAdUnitId(this.getString(R.string.MY_AD_UNIT_ID));
	
			// 広告バナーのサイズ
			adView.setAdSize(AdSize.BANNER); 
			//リニアレイアウトに追加
			lay.addView(adView);

			// 広告リクエストの実行
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);

			// A share intent supplies the URL in EXTRA_TEXT and a view intent in its data URI.
			// Either one sets _catchIntent so onResume starts the image check; otherwise the box
			// starts empty.
			String url = "";
			
			if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
				url = getIntent().getExtras().getCharSequence(Intent.EXTRA_TEXT).toString();
				_catchIntent = true;
			}else if(Intent.ACTION_VIEW.equals(getIntent().getAction())){
				url = getIntent().getData().toString();
				_catchIntent = true;
			}
			
	        mEditText.setText(url);

		} catch (Exception e){
			e.printStackTrace();
			finish();
		}
	}

	@Override
	  public void onPause() {
	    if (adView != null) {
	      adView.pause();
	    }
	    super.onPause();
	  }

	AdView adView;

	private JavascriptInterface jsif;

	/**
	 * Set when the URL came from an intent; onResume then checks whether the URL is an image and,
	 * if so, starts the search.
	 */
	protected boolean _catchIntent;
	@Override
	protected void onDestroy() {
		// Releases the ad view, then drops references to views, listeners, runnables and jsif.
		Log.d(LOG_TAG, "onDestroy");
		try{
			if (adView != null) {
				// ライフサイクルを考慮します
			    adView.destroy();
			 }
		
			LinearLayout lay = (LinearLayout) findViewById(R.id.web_admob);
			lay.removeAllViewsInLayout();
			
		} catch (Exception e){}
		
		try{

			progressDialog = null;

			mActivity = null;

			if (mEditText != null){
				mEditText.setOnKeyListener(null);
				mEditText = null;
			}
			if (mImageButton != null){
				mImageButton.setOnClickListener(null);
				mImageButton = null;
			}
			if (mbtnShowGrid != null){
				mbtnShowGrid.setOnClickListener(null);
				mbtnShowGrid = null;
			}
			mContext = null;

			mHandler = null;

			if (jsif != null){
				jsif.clear();
				jsif = null;
			}

			if (mWebView!=null){
				mWebView.setOnKeyListener(null);
				mWebView.setOnTouchListener(null);
				mWebView = null;
			}
			if (chkBox!=null){
				chkBox.setOnCheckedChangeListener(null);
				chkBox = null;
			}
			mWebSettings = null;

			runnableStart = null;
			runnableEnd = null;
			runnableLoadResource = null;
			runnableAnalysis = null;

			try{
				cleanupView(findViewById(R.id.WV_Main));
			} catch (Exception e){}

			// Clears the registration only if it still points to this instance, so a newer
			// instance that already replaced it stays registered.
			if (MyMessage.getInstance().getActWebView()!=null
			&& MyMessage.getInstance().getActWebView()==this){
				MyMessage.getInstance().setActWebView(null);
			}

			super.onDestroy();
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	  /**
	   * 画面を回収する
	   * @param view
	   */
	  public final static void cleanupView(final View view){
	    // Clears image drawables on ImageButton and ImageView, clears the progress and thumb
	    // drawables on a SeekBar, and clears the background of every view. It then recurses into
	    // each child of a ViewGroup, so one call on the root covers the whole tree.
	    if(view instanceof ImageButton){

	      ImageButton ib = (ImageButton)view;
	      ib.setImageDrawable(null);

	    }else if (view instanceof ImageView){

	      ImageView iv = (ImageView)view;
	      iv.setImageDrawable(null);

	    }else if (view instanceof SeekBar){

	      SeekBar sb = (SeekBar) view;
	      sb.setProgressDrawable(null);
	      sb.setThumb(null);

	    }

	      view.setBackgroundDrawable(null);

	    if(view instanceof ViewGroup){
	        ViewGroup vg = (ViewGroup)view;
	        int size = vg.getChildCount();
	        // 子Viewを再帰的にクリーンアップ
	        for(int i = 0; i < size; ++i){
	            cleanupView(vg.getChildAt(i));
	        }
	    }
	  }	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try{
	        // Stores the box text under "url". Android calls onRestoreInstanceState before
	        // onResume, so the restored text is what onResume loads.
	        if (mEditText.getText() != null)
	        	outState.putString("url", mEditText.getText().toString());

		} catch (Exception e){
			e.printStackTrace();
			System.out.println("onSaveInstanceStateErr");
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		try{
	        mEditText.setText(savedInstanceState.getString("url"));
		} catch (Exception e){
			e.printStackTrace();
			System.out.println("onRestoreInstanceStateErr");
		}
	}

	@Override
	protected void onResume() {
		// Any exception during resume finishes the activity.
		try{
			Log.d(LOG_TAG, "onResume");
			super.onResume();
			if (adView != null) {
				// ライフサイクルを考慮します
			    adView.resume();
			  }			
	        // mContext is set here and reset only in onDestroy, so this block runs once per
	        // instance, on its first resume. The URL is loaded after a 400 ms delay and is then
	        // posted once more to the main thread.
	        if (mContext==null) {
	          mContext = this.getApplicationContext();
	          // A null URL means the WebView has not loaded anything yet, so the box text, which
	          // is from the intent, a restore or empty, is loaded.
	          if(mWebView.getUrl() == null){
	        	  Log.d(LOG_TAG, "jsif.setUrl");
	        	  mHandler.postDelayed(new Runnable(){
		        	    public void run(){
		    	          if (mHandler != null)mHandler.post(new Runnable() {  
		    		        public void run() {  
		  	    	          jsif.setUrl(mEditText.getText().toString());          
			    	          
		  	    	          if (_catchIntent){
		  	    	        	  // Only text that arrived through a share or view intent and
		  	    	        	  // points at a JPEG, PNG, GIF or BMP starts the reverse image
		  	    	        	  // search. isImageUrl fetches the URL to read its type, off the
		  	    	        	  // main thread.
		  	    	        	  runGoogleImageInfoIfImage(mEditText.getText().toString());
		  	    	          }
		    		        }                 
	    		   		  }); 
			    	   }
	    		   		}, 400);
	          }else{
	        	  // When the WebView already shows the box URL, it is loaded again and treated as
	        	  // coming from an intent, so the image check runs as well.
	        	  if (mWebView.getUrl().equals(mEditText.getText().toString())){
		        	  Log.d(LOG_TAG, "jsif.setUrl");
		        	  mHandler.postDelayed(new Runnable(){
			        	    public void run(){
			    	          if (mHandler != null)mHandler.post(new Runnable() {  
			    		        public void run() {  
			    	    	          jsif.setUrl(mEditText.getText().toString());            	    	          
			    	    	          _catchIntent = true;            	    	          
			  	    	          runGoogleImageInfoIfImage(mEditText.getText().toString());
			    	    	          
			    		        }                 
			    		   		  }); 
			    	   		}
		    		   		}, 400);
	        	  }

	          }
	        }
		}catch (Exception e) { 
			e.printStackTrace();
			System.out.println("onResume_Error");
			finish();
		}

	};
	
	/** Fetches url on a worker thread and runs googleImageInfo on the main thread if it is an image. */
	private void runGoogleImageInfoIfImage(final String url){
		new Thread(new Runnable() {
			public void run() {
				// Posts through handler, not mHandler; handler is final and never nulled, so the
				// post can't hit a null field after onDestroy.
				if (isImageUrl(url)) handler.post(new Runnable() {
					public void run() {
						googleImageInfo();
					}
				});
			}
		}).start();
	}

	/**
	 * WEB_MODE true and LOCAL_MODE false go to the grid as extras; the image list itself goes
	 * through MyMessage, which runnableAnalysis filled.
	 */
	public void showActivityGridView(){
		
		try{
			Intent intent = new Intent(this,ActivityGridView.class);
			//表示種別
			intent.putExtra("WEB_MODE", true);
			intent.putExtra("LOCAL_MODE", false);
			
			startActivity(intent);
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	private Context mContext = null;

	/**
	 * The menu is cleared and rebuilt each time it is prepared, so items are not added twice.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		try{
			super.onPrepareOptionsMenu(menu);
			menu.clear();
			menu.add(Menu.NONE, MenuType.BACK.ordinal(), MenuType.BACK.ordinal(), R.string.exit_web_mode)
					.setIcon(android.R.drawable.ic_menu_revert);
			menu.add(Menu.NONE, MenuType.SETTING.ordinal(), MenuType.SETTING.ordinal(), R.string.setting)
					.setIcon(android.R.drawable.ic_menu_preferences);
			menu.add(Menu.NONE, MenuType.MORE_APP.ordinal(), MenuType.MORE_APP.ordinal(), R.string.more_app)
					.setIcon(android.R.drawable.ic_menu_add);
		} catch (Exception e){
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		try{
			super.onMenuItemSelected(featureId, item);
			// Item ids are MenuType ordinals, so indexing values() gets back the constant that
			// added the item.
			switch (MenuType.values()[item.getItemId()]) {
			case BACK:
				finish();
				break;
			case SETTING:
				startActivity(new Intent(this.getApplicationContext(), Settings.class));
				break;
		    case MORE_APP:
		    	//Google Play　連携
		    	String path = "market://search?q=pub%3Aexampledev";
		    	Intent viewMessage = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
		    	startActivity(viewMessage);
		    	break;
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Opens the URL and wraps the stream in CommonPatchInputStream. Any failure is logged and null
	 * is returned, so callers must check.
	 */
	public CommonPatchInputStream getInputStream(String uri){
		CommonPatchInputStream returnStream = null;
		try{
			URL imageUrl = new URL(uri);
			InputStream is = imageUrl.openStream();
			returnStream =  new CommonPatchInputStream(is);
		} catch (Exception e){
			e.printStackTrace();
		}
		return returnStream;
	}
	
	/**
	 * Always returns true, so parse keeps every candidate URL whatever its size.
	 */
	protected boolean isLarger(String uri){
		return true;
	}
	
	// 画像探索部
	private List<Message> parse() {
		// Runs on a worker thread. Each jsif.execJs call is followed by getJsString to read that
		// script's result. The title, with newlines removed, goes into mTitle, which saveImage
		// uses as a folder name; a null result makes replaceAll throw, which ends in the error
		// alert.
		int iPhotoCnt = 0;
		try {
			
			jsif.execJs("document.getElementsByTagName('title')[0].innerHTML");
			mTitle = jsif.getJsString();
			mTitle = mTitle.replaceAll("\n", "");

			List<Message> messages = new ArrayList<Message>();
			// The set drops duplicates and the list keeps first-seen order; a grown set size marks
			// a new URL, so each URL appears once in the result.
			HashSet<String> hash = new HashSet<String>();
			List<String> urls = new ArrayList<String>();
			StringBuilder p_js = new StringBuilder();
			
			p_js.append("(function(){");
			p_js.append("    var images = document.links;");
			p_js.append("    var srcs = '';");
			p_js.append("    for (var i = 0;i < images.length; i++) {");
			p_js.append("        if (srcs.length > 0) {");
			p_js.append("            srcs = srcs + '\t';");
			p_js.append("        }");
			p_js.append("    	srcs = srcs + images[i].href;");
			p_js.append("    }");
			p_js.append("    return srcs;");
			p_js.append("}())");
			
			jsif.execJs(p_js.toString());
			String strTmp = jsif.getJsString();
			if ((strTmp != null) && (!strTmp.equals(""))){
				// Each script joins its URLs with tabs, so "a.jpg\tb.html" splits into two
				// entries.
				String[] strAry = strTmp.split("\t");
				for (String strVal : strAry){
					if (!strVal.equals("")){

						// 拡張子による判断
						if ((strVal.substring(strVal.length() - ".jpg".length()).equalsIgnoreCase(".jpg")
							|| strVal.substring(strVal.length() - ".jpeg".length()).equalsIgnoreCase(".jpeg")
							|| strVal.substring(strVal.length() - ".png".length()).equalsIgnoreCase(".png")
							|| strVal.substring(strVal.length() - ".gif".length()).equalsIgnoreCase(".gif")
							|| strVal.substring(strVal.length() - ".bmp".length()).equalsIgnoreCase(".bmp"))
							&& isLarger(strVal)){
			        		int size = hash.size();
			        		hash.add(strVal);
			        		if (size < hash.size()){
			        			urls.add(strVal);
			        		}
						}

						// imgurl指定判断
						if ((mWebView.getUrl().indexOf(".google.") >= 0)
							&& (strVal.indexOf("imgurl") > 0)){
		                    String glUrl = getMatchString(strVal, "imgurl=.+?&");
		                    if (glUrl != null){
		                        strVal = glUrl.substring(0, glUrl.length() - 1).replaceFirst("imgurl=", "");
		                        strVal = URLDecoder.decode(strVal, "UTF-8");
		                        if (isLarger(strVal)){
					        		int size = hash.size();
					        		hash.add(strVal);
					        		if (size < hash.size()){
					        			urls.add(strVal);
					        		}
		                        }
		                    }
						}
					}
				}
			}

			p_js.setLength(0);
			p_js.append("(function(){");
			p_js.append("    var images = document.images;");
			p_js.append("    var srcs = '';");
			p_js.append("    for (var i = 0;i < images.length; i++) {");
			p_js.append("        if (srcs.length > 0) {");
			p_js.append("            srcs = srcs + '\t';");
			p_js.append("        }");
			p_js.append("    	srcs = srcs + images[i].src;");
			p_js.append("    }");
			p_js.append("    return srcs;");
			p_js.append("}())");
			
			jsif.execJs(p_js.toString());
			strTmp = jsif.getJsString();
			// Every img src is kept whatever its extension, since these are images already.
			if ((strTmp != null) && (!strTmp.equals(""))){
				String[] strAry = strTmp.split("\t");
				for (String strVal : strAry){
					if (!strVal.equals("")){
		        		int size = hash.size();
		        		hash.add(strVal);
		        		if (size < hash.size()){
		        			urls.add(strVal);
		        		}
					}
				}
			}

			URL url = new URL(mWebView.getUrl());
			for (String sUrl : urls) {
				try {
					Message currentMessage = new Message();

					sUrl = new URL(url, sUrl).toString();

					currentMessage.setImage(sUrl);
					currentMessage.setThumbnail(sUrl);
                    messages.add(currentMessage);

					iPhotoCnt++;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return messages;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("PicsDownloader::PullFeedParser", e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}

	private	DlStatusType saveImage(InputStream imageIs, Bitmap bit, String path){
		OutputStream imageOs;
		DlStatusType dlSts;
		try {
			if (imageIs != null){
				int width = bit.getWidth();
				int height = bit.getHeight();
				if (width >=  _MinWidth
					&& height >=  _MinHeight){
					
					File dir = new File(SD_FILEPATH);
					if (!dir.exists()) {
						dir.mkdir();
					}
			
					File dir1 = new File(SD_FILEPATH + mTitle + "/");
					// Refuses a title that resolves outside SD_FILEPATH, such as one containing
					// "../".
					if (!isWithinDir(dir, dir1)) {
						return DlStatusType.FAILED;
					}
					if (!dir1.exists()) {
						dir1.mkdir();
					}

					Pattern pattern = Pattern.compile("^http.+/");
					String fileName = pattern.matcher(path).replaceAll("");
					
					String filePath = SD_FILEPATH + mTitle + "/" + fileName;
					
					File imageFile = new File(filePath);
					// The file must lie inside the title folder and must not be the folder itself,
					// which happens when the name is empty.
					if (!isWithinDir(dir1, imageFile) || imageFile.getCanonicalPath().equals(dir1.getCanonicalPath())) {
						return DlStatusType.FAILED;
					}
					if (imageFile.exists()) {
						return DlStatusType.SAVED;
					}
					
					imageOs = new FileOutputStream(filePath);
					try {
					    byte[] buf = new byte[1024];
					    int len;
					    while ((len = imageIs.read(buf)) > 0) {
					      imageOs.write(buf, 0, len);
					    }
					    imageOs.flush();
					    dlSts = DlStatusType.SUCCEED;
					}finally {
				    	imageIs.close();
					    imageOs.close();
					}
				} else {
					dlSts = DlStatusType.CANCEL;
				}
			} else{
				dlSts = DlStatusType.FAILED;
			}
		} catch (Exception e){
			e.printStackTrace();
			dlSts = DlStatusType.FAILED;
		}
		
		return dlSts;
	}
	
	/**
	 * Compares canonical paths, so "..", "." and links are resolved first. The separator is
	 * appended so that "/x/base2" is not taken to be inside "/x/base".
	 */
	private static boolean isWithinDir(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}

	/**
	 * Reads the blob for url from the thumbnail_cache table into a memory stream. The result is
	 * null when no row matches or on error. The cursor and database are closed in finally, after
	 * the bytes have been copied out.
	 */
	private InputStream getBlobIs(String url){
		InputStream is = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		String sql;

		try{
			DatabaseHelper helper = new DatabaseHelper(this.getApplicationContext());
			db =  helper.getReadableDatabase();
			sql = String.format("select %s from %s where %s = ?", THUMBNAIL_COLUMN_NAME_BITMAP, "thumbnail_cache", THUMBNAIL_COLUMN_NAME_IMAGE_URL);
			String[] args = new String[]{url};
			cursor = db.rawQuery(sql, args);

			if (cursor.moveToFirst()) {
				is = new ByteArrayInputStream(cursor.getBlob(0));
			}
		} catch (Exception e){
			e.printStackTrace();
		} finally{
			if (cursor != null){
				cursor.close();
			}
			if (db != null){
				db.close();
			}
		}
		return is;
	}
		
	/**
	 * Copies the stream until read returns -1. After an IOException it returns the bytes read so
	 * far, because the finally block still flushes into bytes.
	 */
	private byte[] getBytes(InputStream is){
	    ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	    OutputStream os = null;
		try {
		    os = new BufferedOutputStream(bytes);
		    byte[] buf = new byte[1024];
		    int count = 0;
		    while ((count = is.read(buf)) != -1) {
		        os.write(buf, 0, count);
		    }
		} catch (final IOException e) {
		    e.printStackTrace();
		} finally {
		    try {
		        if (os != null) {
		            os.flush();
		            os.close();
		        }
		    } catch (final IOException e) {
		        e.printStackTrace();
		    }
		}
		return bytes.toByteArray();
	}
	
	private Bitmap getBlobBitmap(String url){
		return createBitmap(getBlobIs(url));
	}

	private Bitmap createBitmap(InputStream pis){
		Bitmap image = null;
		try{
			image = BitmapFactory.decodeStream(pis);
		} catch (Exception e){
			e.printStackTrace();
		}
		return image;
	}

    /**
     * Compresses to JPEG at quality 100 for storage as a blob.
     */
    private byte[] bmp2data(Bitmap src){
	    ByteArrayOutputStream os = new ByteArrayOutputStream();
	    src.compress(Bitmap.CompressFormat.JPEG, 100, os);
	    return os.toByteArray();
	}
	
	private void setBlob(String url, byte[] bit){
		// Delete and insert run in one transaction, so each URL keeps at most one row. If either
		// step throws, endTransaction rolls back both. Uses mContext, which onResume
		// sets.
		SQLiteDatabase db = null;

		try{
			
			DatabaseHelper helper = new DatabaseHelper(mContext);
			db =  helper.getWritableDatabase();

			db.beginTransaction();

			String[] args = new String[]{url};
			db.delete(TABLE_NAME_IMAGE_CACHE, "image_url = ?", args);
			
			ContentValues values = new ContentValues();

			values.put(THUMBNAIL_COLUMN_NAME_IMAGE_URL, url);
			values.put(THUMBNAIL_COLUMN_NAME_BITMAP, bit);

			db.insert(TABLE_NAME_IMAGE_CACHE, null, values);
			db.setTransactionSuccessful();
					
		} catch (Exception e){
			e.printStackTrace();
		} finally{
			if (db != null){
				db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * Ends with "/", so appending the title and file name in saveImage gives valid paths.
	 */
	static String SD_FILEPATH = Environment.getExternalStorageDirectory()
			.getPath() + "/ImageDownloader/";
	
	/**
	 * Collects capture group 1 of every match, so the pattern must have a capturing group or
	 * m.group(1) throws.
	 */
	public String[] getMatchStrings(String string, String pattern) {
		List<String> list = new ArrayList<String>();
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(string);
		while (m.find()) {
			list.add(m.group(1));
		}
		String[] array = new String[list.size()];
		list.toArray(array);
		return array;
	}

	/**
	 * Returns the whole first match, or null when nothing matches; the loop always stops after one
	 * find.
	 */
	public String getMatchString(String string, String pattern) {
		String match = null;
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(string);
		while (m.find()) {
			match = m.group();
			break;
		}
		return match;
	}

	/**
	 * Background download that caches a successful bitmap in the image cache table. mblnTaskEnd is
	 * set on every return path of doInBackground, so isTaskEnd can be polled.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, Bitmap> {

		/**
		 * mRetry goes up before each attempt and the loop runs while it is at most 1, so there are
		 * two attempts at most: 0→1, then 1→2.
		 */
		private static final int MAX_RETRY = 1;

		private Context mContext;
		private boolean mblnTaskEnd;

		/**
		 * One HttpGet is reused; downloadImage sets its URI again on each attempt.
		 */
		private HttpGet mGetMethod;
		private HttpClient mClient;
		private int mRetry;

		public DownloadTask(Context context) {
			mContext = context;

			mClient = new DefaultHttpClient();
			mGetMethod = new HttpGet();
			mRetry = 0;
			mblnTaskEnd = false;
		}

		public boolean isTaskEnd() {
			return mblnTaskEnd;
		}

		/**
		 * Any status below 400 is decoded. A non-image body or an error gives null, and the retry
		 * loop treats null as failure.
		 */
		Bitmap downloadImage(String uri) {
			Bitmap bitmap = null;
			try {
				mRetry++;
				mGetMethod.setURI(new URI(uri));
				HttpResponse resp = mClient.execute(mGetMethod);
				if (resp.getStatusLine().getStatusCode() < 400) {
					InputStream is = resp.getEntity().getContent();
					bitmap = createBitmap(is);
					is.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bitmap;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap = null;
			String uri = params[0];
	 
			Bitmap bit = null;
				// ダウンロード処理
				if (!isCancelled()) {
					while ((mRetry <= MAX_RETRY) && (bit == null)) {
						// リトライするまえに、タスクがキャンセルされたかチェック
						if (isCancelled()) {
							mblnTaskEnd = true;
							return bitmap;
						}
						bit = downloadImage(uri);
					}

					// ダウンロード成功だったが、タスクがキャンセルされた場合
					if (isCancelled()) {
						mblnTaskEnd = true;
						return bitmap;
					}

					if (bit != null) {
						// キャッシュに追加
						setBlob(uri,bit);
					}
					
					mblnTaskEnd = true;
					return bit;
				}

			mblnTaskEnd = true;
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {

			if (result != null) {
				try {
					mblnTaskEnd = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	    private byte[] bmp2data(Bitmap src){
		    ByteArrayOutputStream os = new ByteArrayOutputStream();
		    src.compress(Bitmap.CompressFormat.JPEG, 100, os);
		    return os.toByteArray();
		}
		
		/**
		 * Compresses the bitmap and replaces any row for url inside one transaction, which
		 * endTransaction commits only after setTransactionSuccessful. Only SQLiteException is
		 * caught here.
		 */
		private void setBlob(String url, Bitmap bit){
			SQLiteDatabase db = null;

			try{
				
				byte[] blob = bmp2data(bit);

				DatabaseHelper helper = new DatabaseHelper(mContext);
				db =  helper.getWritableDatabase();

				db.beginTransaction();

				String[] args = new String[]{url};
				db.delete(TABLE_NAME_IMAGE_CACHE, "image_url = ?", args);

				ContentValues values = new ContentValues();

				values.put(THUMBNAIL_COLUMN_NAME_IMAGE_URL, url);
				values.put(THUMBNAIL_COLUMN_NAME_BITMAP, blob);

				db.insert(TABLE_NAME_IMAGE_CACHE, null, values);
				db.setTransactionSuccessful();
						
			} catch (SQLiteException e){
				e.printStackTrace();
			} finally{
				if (db != null){
					db.endTransaction();
					db.close();
				}
			}
		}
	}

	// MIMEタイプの取得
	protected String getMimeType(String url) {
		String mimeType = null;
	    try {
	        HttpClient client = new DefaultHttpClient();
	        HttpGet getMethod = new HttpGet();

	        
			getMethod.setURI(new URI(url));
	        
	        HttpResponse resp = client.execute(getMethod);

	        if (resp.getStatusLine().getStatusCode() < 400) {

				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(resp.getEntity());
				InputStream isTmp = bufHttpEntity.getContent();
				if (isTmp == null) return mimeType;

	            // バッファを設定する
	            BufferedInputStream is = new BufferedInputStream(isTmp, 1024 * 256);
	            
	            BitmapFactory.Options opt = new BitmapFactory.Options();
	            opt.inJustDecodeBounds = true;
	            BitmapFactory.decodeStream(is, null, opt);
	            
            	mimeType = opt.outMimeType;
	           }
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	mimeType = null;
	    }
	    return mimeType;
	}

	/**
	 * Accepts only JPEG, PNG, GIF and BMP. It makes a blocking network call, so it must run off
	 * the main thread, as runGoogleImageInfoIfImage does.
	 */
	protected boolean isImageUrl(String url){
		boolean rt = false;
		
		try{
			String mimeType = getMimeType(url);
			Log.d(LOG_TAG, "mimeType : " + mimeType);
			if (mimeType != null){
				if (mimeType.equals("image/jpeg")){
					rt = true;
				}else if (mimeType.equals("image/png")){
					rt = true;
				}else if (mimeType.equals("image/gif")){
					rt = true;
				}else if (mimeType.equals("image/bmp")){
					rt = true;
				}
			}
		} catch (Exception e){
		}

		return rt;
	}

	/**
	 * Runs on the main thread: shows a cancelable spinner, then starts runGoogleImageInfo on a new
	 * thread.
	 */
	protected void googleImageInfo(){
		try{
			Log.d(LOG_TAG, "googleImageInfo");
			progressDialog = new ProgressDialog(mActivity);
			progressDialog.setCanceledOnTouchOutside(false);
		Log.d(LOG_TAG, "googleImageInfo 1");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		Log.d(LOG_TAG, "googleImageInfo 2");
			progressDialog.setMessage(getString(R.string.loading));
		Log.d(LOG_TAG, "googleImageInfo 3");
			progressDialog.setCancelable(true);
		Log.d(LOG_TAG, "googleImageInfo 4");
			progressDialog.show();
		Log.d(LOG_TAG, "googleImageInfo 5");
	Log.d(LOG_TAG, "googleImageInfo 6");
		    Thread thre1= new Thread(runGoogleImageInfo);
		    thre1.start();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sent as the request header and client parameter only while the PC checkbox is checked.
	 */
	static String userAgent = "Mozilla/5.0 (Windows NT 5.1; rv:7.0.1) Gecko/20100101 Firefox/7.0.1";
	protected Runnable runGoogleImageInfo = new Runnable(){
		@Override
		public void run() {
			try {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
				String _safe = pref.getString("google_safe", "");
				
				String url = mEditText.getText().toString(); 

				if (!(url.substring(0, "http://".length()).equals("http://")
					|| url.substring(0, "https://".length()).equals("https://"))) {
					url = "http://" + url;
				}

				String intentUrl = "http://www.google.com/searchbyimage?image_url=";
				intentUrl += URLEncoder.encode(url, "UTF-8");

				Locale loc = Locale.getDefault();
		        // 言語(2文字) + 国(2文字) で言語を取得する例
				String lang = loc.toString();
				// 中国と台湾は特別に考慮
		        if (lang.equals(Locale.CHINA.toString()) || lang.equals(Locale.TAIWAN.toString())) {
		            // 言語と国をそのまま使う
		        }
				else if (lang.indexOf("_") >= 0){
		        	lang = lang.substring(0, lang.indexOf("_"));
		        }

	            intentUrl += "&hl=" + lang;

	            if ((_safe != null) && (!_safe.equals(""))){
		            intentUrl += "&safe=" + _safe;
	            }

	            HttpClient client = new DefaultHttpClient();
	            HttpGet httpGetObj = new HttpGet(intentUrl);

	            if (chkBox.isChecked()){
	            	httpGetObj.addHeader("User-Agent", userAgent);
	            }

	            // HTTPクライアントの生成
	            if (chkBox.isChecked()){
	                client.getParams().setParameter("http.useragent", userAgent);
	            }

	            // コンテキストの生成
	            HttpContext context = new BasicHttpContext();
	            // リクエストの実行
	            HttpResponse res = client.execute(httpGetObj, context);
	            
	            ByteArrayOutputStream os = new ByteArrayOutputStream();
	            res.getEntity().writeTo(os);

		        for (int intRetry = 0; intRetry <= 50; intRetry++){
		        	if (intRetry > 0)Thread.sleep(200);
		        	String tmp = os.toString();
		        	if (tmp.indexOf("tbs=simg:CAQ") >= 0) break;
		        }

				// リクエストの取得
				HttpUriRequest currentReq = (HttpUriRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
				// ホストの取得
				HttpHost currentHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
		        String currentUrl = (currentReq.getURI().isAbsolute()) ? currentReq.getURI().toString() : (currentHost.toURI()+ currentReq.getURI());

		        _imageInfoUrl = currentUrl;
		        // The box and the WebView are changed on the main thread, through mHandler.
		        mHandler.post(new Runnable() {  
			        public void run() {
			        	try {
							mEditText.setText(_imageInfoUrl);
							jsif.setUrl(_imageInfoUrl);
			        	} catch (Exception e) {}
		        	}
		        });
		        progressDialog.dismiss();

			} catch (Exception e) {
				try{
		        	e.printStackTrace();
					progressDialog.dismiss();
				} catch (Exception e2){}
			}
		}
	};

}
