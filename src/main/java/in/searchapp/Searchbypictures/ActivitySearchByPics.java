/*
 * Lets the user pick an image, either by typing its web address or by choosing a local picture
 * through the system content picker, and opens a reverse image search for it on Google or TinEye.
 * Each search button checks the input for the current mode, shows a spinner dialog and starts a
 * background thread running one of eight Runnable fields. The thread fetches or uploads to the
 * service, takes a follow-up address from the returned HTML or from the redirect chain, and opens
 * it either in this package's ActivityWebView or through any app that handles a view intent.
 * Before opening it, most threads disable the IntentSearchByPics component; onCreate and a delayed
 * task in onPause enable it again. The UI and worker threads share modeUrl, mPath, txtUrl, chkApp
 * and progressDialog, while onCreate also loads ads and may show one of three prompts whose
 * answers are kept in default shared preferences.
 */
package in.searchapp.Searchbypictures;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

/**
 * View fields are assigned once in onCreate, read by both the UI thread and the search threads,
 * and released in onDestroy.
 */
public class ActivitySearchByPics extends Activity {
	/**
	 * Ordinals of this enum serve as both the menu item ids and their order in
	 * onCreateOptionsMenu, and onOptionsItemSelected turns an id back into a constant by indexing
	 * values(). Reordering or inserting constants therefore changes the ids and the menu order
	 * together.
	 */
	private enum MenuType{
		SETTING,
		MORE_APP
	}
	/**
	 * Request code passed to the image picker; onActivityResult loads a picture only when this
	 * code comes back with RESULT_OK.
	 */
	protected static final int REQUEST_GALLERY = 0;
	
	protected Button btnGoogleSimilar;
	protected Button btnGoogleMoreSize;
	/**
	 * Read by every search thread just before it opens the result: checked leaves the view intent
	 * implicit, unchecked forces it into this package's ActivityWebView.
	 */
	protected CheckBox chkApp;
	protected Button btnGoogleImageInfo;
	protected Button btnTinEye;
	protected Button btnUrl;
	protected Button btnLocal;
	protected ImageButton btnSelect;
	protected LinearLayout lnrUrl;
	protected LinearLayout lnrLocal;
	protected ImageView imgView;
	protected EditText txtUrl;
	/**
	 * True after the URL tab is chosen, false for the local-image tab and at start. Each search
	 * button reads it twice: once to validate the matching input, once to pick the URL or upload
	 * Runnable.
	 */
	protected boolean modeUrl;
	/**
	 * Built while the activity is constructed, so it posts onto the main thread; worker threads
	 * use it to show their toasts there.
	 */
	protected Handler handler = new Handler();
	/**
	 * Replaced on each search click and dismissed by the worker thread when it ends, whether it
	 * succeeds or fails. onDestroy sets it to null, which is why the catch blocks check it before
	 * dismissing.
	 */
	protected ProgressDialog progressDialog;
	protected Context mContext;
	/**
	 * Content URI of the picked image, set in onActivityResult. The upload Runnables resolve it to
	 * a file path, and the buttons refuse a local search while it is null or prints as an empty
	 * string.
	 */
	protected Uri mPath;
	
	/**
	 * Charset used to URL-encode the typed image address before it is placed in a query string.
	 */
	static String encoding = "UTF-8";
	/**
	 * Desktop browser user agent, sent both as a request header and as the client's http.useragent
	 * parameter on most search requests.
	 */
	static String userAgent = "Mozilla/5.0 (Windows NT 5.1; rv:7.0.1) Gecko/20100101 Firefox/7.0.1";
	
	/**
	 * Ad unit for the interstitial; the banner reads its unit from a string resource instead.
	 */
	private static String MY_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	/**
	 * Preference keys for the three prompts in onCreate. Each holds "yes" or "no" once answered
	 * and stays empty while unanswered or postponed, and an empty value is what lets a prompt
	 * appear.
	 */
	static final String SEARCH4TWITTER = "SEARCH4TWITTER";
	static final String REVIEWS = "REVIEWS";
	static final String TWEET = "TWEET";
	private InterstitialAd interstitial;
	/**
	 * Set after the interstitial has been shown once, so later back presses skip the ad check and
	 * take the default path.
	 */
	private boolean showInterstitial = false;
	/**
	 * Banner view added to the main_admob container; destroyed in onDestroy.
	 */
	AdView myAdView;
	
	//on create
	public void onCreate(Bundle savedInstanceState) 
	{
		// Wires views and click listeners, enables the intent handler, loads both ads and may show
		// one prompt; the search work itself starts only from the button listeners.
		super.onCreate(savedInstanceState);
		// Keeps the keyboard hidden at start even though the screen contains a text field.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.main);
        
        mContext = this;
        
        // Re-enables the intent handler component, which a search thread may have left disabled.
        // DONT_KILL_APP keeps this process running while the component state changes.
        PackageManager pm = mContext.getPackageManager();
        pm.setComponentEnabledSetting(new ComponentName(mContext,  IntentSearchByPics.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        
        txtUrl = (EditText) findViewById(R.id.txtURL);
        btnGoogleSimilar = (Button)findViewById(R.id.btnGoogleSimilar);
        btnGoogleMoreSize = (Button)findViewById(R.id.btnGoogleMoreSize);
        btnGoogleImageInfo = (Button)findViewById(R.id.btnGoogleImageInfo);
        btnTinEye = (Button)findViewById(R.id.btnTinEye);
        btnUrl = (Button)findViewById(R.id.btnFromUrl);
        btnLocal = (Button)findViewById(R.id.btnLocal);
        btnSelect = (ImageButton)findViewById(R.id.btnSelect);
        lnrUrl = (LinearLayout)findViewById(R.id.fromUrl);
        lnrLocal = (LinearLayout)findViewById(R.id.fromLocal);
        imgView = (ImageView) findViewById(R.id.ImageThumb);
        chkApp = (CheckBox) findViewById(R.id.chkApp);
        // Start in local-image mode; btnUrl and btnLocal switch the mode later.
        modeUrl = false;
        
        //Google Similar Images
        btnGoogleSimilar.setOnClickListener(new OnClickListener() {
        	public void onClick(View arg) {
				try {
        			InputMethodManager inputMethodManager =  (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        			inputMethodManager.hideSoftInputFromWindow(txtUrl.getWindowToken(), 0);
        			
        			// Only the current mode's input is checked: trimmed text in URL mode, the
        			// picked URI in local mode. The other mode's input is ignored even if filled.
        			if (modeUrl) {
        				if (txtUrl.getText().toString().trim().equals("")) {
        					Toast.makeText(mContext, R.string.no_url, Toast.LENGTH_LONG).show();
        					return;
        				}
        			}
        			else {
        				if (mPath == null || mPath.toString().equals("")) {
        					Toast.makeText(mContext, R.string.no_image, Toast.LENGTH_LONG).show();
        					return;
        				}
        			}
					
    				// A new dialog is created on each click, and the worker thread dismisses
    				// whichever dialog the field holds when it ends. Back can cancel it, but a
    				// touch outside cannot.
    				progressDialog = new ProgressDialog(mContext);
    				progressDialog.setCanceledOnTouchOutside(false);
    				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    				progressDialog.setMessage(getString(R.string.loading));
    				progressDialog.setCancelable(true);
    				progressDialog.show();
    				
    				Thread thre1;
    				// URL mode runs the variant that sends the address, local mode the variant
    				// that uploads the file.
    				if (modeUrl) {
    					thre1 = new Thread(runGoogleSimilar);
    				}
    				else {
    					thre1 = new Thread(runGoogleSimilarLocal);
    				}
    				// The thread keeps its own reference to the chosen Runnable, so it runs to the
    				// end even if onDestroy later nulls the field.
    				thre1.start();
        		}
                catch (Exception ex) {
    		    }
        	}
        });
        
        //Google More Size
        btnGoogleMoreSize.setOnClickListener(new OnClickListener() {
        	// Same checks, dialog and dispatch as the similar-images button; only the two
        	// Runnables differ.
        	public void onClick(View arg) {
				try {
        			InputMethodManager inputMethodManager =  (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        			inputMethodManager.hideSoftInputFromWindow(txtUrl.getWindowToken(), 0);
        			
        			if (modeUrl) {
        				if (txtUrl.getText().toString().trim().equals("")) {
        					Toast.makeText(mContext, R.string.no_url, Toast.LENGTH_LONG).show();
        					return;
        				}
        			}
        			else {
        				if (mPath == null || mPath.toString().equals("")) {
        					Toast.makeText(mContext, R.string.no_image, Toast.LENGTH_LONG).show();
        					return;
        				}
        			}
					
    				progressDialog = new ProgressDialog(mContext);
    				progressDialog.setCanceledOnTouchOutside(false);
    				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    				progressDialog.setMessage(getString(R.string.loading));
    				progressDialog.setCancelable(true);
    				progressDialog.show();
    				
    				Thread thre1;
    				if (modeUrl) {
    					thre1 = new Thread(runGoogleMoreSize);
    				}
    				else {
    					thre1 = new Thread(runGoogleMoreSizeLocal);
    				}
    				thre1.start();
        		}
                catch (Exception ex) {
    		    }
        	}
        });
        
        //Google Image Info
        btnGoogleImageInfo.setOnClickListener(new OnClickListener() {
        	// Same flow, but it dispatches to the image-info Runnables. These open the page the
        	// search finally redirects to instead of building a new search from a token.
        	public void onClick(View arg) {
				try {
					InputMethodManager inputMethodManager =  (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(txtUrl.getWindowToken(), 0);
					
					if (modeUrl) {
						if (txtUrl.getText().toString().trim().equals("")) {
							Toast.makeText(mContext, R.string.no_url, Toast.LENGTH_LONG).show();
							return;
						}
					}
					else {
						if (mPath == null || mPath.toString().equals("")) {
							Toast.makeText(mContext, R.string.no_image, Toast.LENGTH_LONG).show();
							return;
						}
					}
					
					progressDialog = new ProgressDialog(mContext);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setMessage(getString(R.string.loading));
					progressDialog.setCancelable(true);
					progressDialog.show();
					
					Thread thre1;
					if (modeUrl) {
						thre1 = new Thread(runGoogleImageInfo);
					}
					else {
						thre1 = new Thread(runGoogleImageInfoLocal);
					}
					thre1.start();
				}
				catch (Exception ex) {
		    	}
        	}
        });
        
        //TinEye
        btnTinEye.setOnClickListener(new OnClickListener() {
        	// Same flow for TinEye; runTinEye checks for an empty URL a second time inside its
        	// thread.
        	public void onClick(View arg) {
				try {
					InputMethodManager inputMethodManager =  (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(txtUrl.getWindowToken(), 0);
					
					if (modeUrl) {
						if (txtUrl.getText().toString().trim().equals("")) {
							Toast.makeText(mContext, R.string.no_url, Toast.LENGTH_LONG).show();
							return;
						}
					}
					else {
						if (mPath == null || mPath.toString().equals("")) {
							Toast.makeText(mContext, R.string.no_image, Toast.LENGTH_LONG).show();
							return;
						}
					}
					
					progressDialog = new ProgressDialog(mContext);
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setMessage(getString(R.string.loading));
					progressDialog.setCancelable(true);
					progressDialog.show();
					
					Thread thre1;
					if (modeUrl) {
						thre1 = new Thread(runTinEye);
					}
					else {
						thre1 = new Thread(runTinEyeLocal);
					}
					thre1.start();
				}
				catch (Exception ex) {
		    	}
        	}
        });
        
        // Switches to URL mode by showing the URL row and hiding the picker row. Neither tab
        // change clears txtUrl or mPath, so each mode's input is still there after switching back.
        btnUrl.setOnClickListener(new OnClickListener() {
        	public void onClick(View arg) {
				try {
					lnrLocal.setVisibility(View.GONE);
					lnrUrl.setVisibility(View.VISIBLE);
					modeUrl = true;
				}
				catch (Exception ex) {
		    	}
        	}
        });
        
        btnLocal.setOnClickListener(new OnClickListener() {
        	public void onClick(View arg) {
				try {
					lnrLocal.setVisibility(View.VISIBLE);
					lnrUrl.setVisibility(View.GONE);
					modeUrl = false;
				}
				catch (Exception ex) {
		    	}
        	}
        });
        
        btnSelect.setOnClickListener(new OnClickListener() {
        	public void onClick(View arg) {
				try {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intent, REQUEST_GALLERY);
				}
				catch (Exception ex) {
				}
        	}
        });
        
        LinearLayout lay = (LinearLayout) findViewById(R.id.main_admob);
        // Empties the container first, so only the banner created below sits in it.
        lay.removeAllViewsInLayout();
        
        // Google AdMob
        myAdView = new AdView(this);
        myAdView.setAdUnitId(getString(R.string.MY_AD_UNIT_ID));
        myAdView.setAdSize(AdSize.BANNER);
        lay.addView(myAdView);
        
        // Banner and interstitial each get their own request. The interstitial loads in the
        // background, and onKeyDown shows it only once isLoaded() is true.
        AdRequest adRequest = new AdRequest.Builder().build();
        myAdView.loadAd(adRequest);
        
        // interstitial ads
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(MY_AD_UNIT_ID);
        AdRequest adRequest2 = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest2);
        
        // promo other app
        if (txtUrl.getText().toString().trim().equals("")) {
        	SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        	// Because the key stays empty until yes or no is chosen, this first prompt appears on
        	// every launch, with no random gate.
        	if (config.getString(SEARCH4TWITTER, "").equals("")) {
	            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	            alertDialogBuilder.setMessage(R.string.please_search4twitter);
	            // Yes opens the store page for the promoted app and records "yes", so the chain
	            // moves on to the review prompt from the next launch.
	            alertDialogBuilder.setPositiveButton(R.string.search4twitter_yes, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    String path = "market://details?id=in.solrato.Search4Twitter";
	                    Intent viewMessage = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
	                    startActivity(viewMessage);
	                    SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	                    SharedPreferences.Editor e = config.edit();
	                	e.putString(SEARCH4TWITTER, "yes");
	                	e.commit();
	                }
	            });
	            // No records "no", which ends this prompt just as yes does, only without opening
	            // the store.
	            alertDialogBuilder.setNeutralButton(R.string.search4twitter_no, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	                    SharedPreferences.Editor e = config.edit();
	                	e.putString(SEARCH4TWITTER, "no");
	                	e.commit();
	                }
	            });
	            // Later stores nothing, so the key stays empty and the prompt is offered again on
	            // the next onCreate.
	            alertDialogBuilder.setNegativeButton(R.string.search4twitter_later, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                }
	            });
	            alertDialogBuilder.setCancelable(true);
	            AlertDialog alertDialog = alertDialogBuilder.create();
	            alertDialog.show();
        	}
        	else if (config.getString(REVIEWS, "").equals("")) {
            	// getRandom(5, 1) returns 1 to 5, so the review prompt appears on about one launch
            	// in five.
            	if (getRandom(5, 1) == 1) {
    	            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    	            alertDialogBuilder.setMessage(R.string.please_review);
    	            // Yes opens this app's own store page and records the answer.
    	            alertDialogBuilder.setPositiveButton(R.string.review_yes, new DialogInterface.OnClickListener() {
    	                public void onClick(DialogInterface dialog, int which) {
    	                    String path = "market://details?id=in.searchapp.Searchbypictures";
    	                    Intent viewMessage = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
    	                    startActivity(viewMessage);
    	                    SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	                    SharedPreferences.Editor e = config.edit();
    	                	e.putString(REVIEWS, "yes");
    	                	e.commit();
    	                }
    	            });
    	            alertDialogBuilder.setNeutralButton(R.string.review_no, new DialogInterface.OnClickListener() {
    	                public void onClick(DialogInterface dialog, int which) {
    	                    SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	                    SharedPreferences.Editor e = config.edit();
    	                	e.putString(REVIEWS, "no");
    	                	e.commit();
    	                }
    	            });
    	            alertDialogBuilder.setNegativeButton(R.string.review_later, new DialogInterface.OnClickListener() {
    	                public void onClick(DialogInterface dialog, int which) {
    	                }
    	            });
    	            alertDialogBuilder.setCancelable(true);
    	            AlertDialog alertDialog = alertDialogBuilder.create();
    	            alertDialog.show();
            	}
        	}
        	else if (config.getString(TWEET, "").equals("")) {
        		// Same one-in-five chance, reached only after both earlier keys hold answers.
        		if (getRandom(5, 1) == 1) {
    	            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    	            alertDialogBuilder.setMessage(R.string.please_tweet);
    	            alertDialogBuilder.setPositiveButton(R.string.tweet_yes, new DialogInterface.OnClickListener() {
    	                public void onClick(DialogInterface dialog, int which) {
    	                    // Opens a plain-text share through showTwitterClient; "yes" is stored
    	                    // even if no app can take the share.
    	                    showTwitterClient();
    	                    SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	                    SharedPreferences.Editor e = config.edit();
    	                	e.putString(TWEET, "yes");
    	                	e.commit();
    	                }
    	            });
    	            alertDialogBuilder.setNeutralButton(R.string.tweet_no, new DialogInterface.OnClickListener() {
    	                public void onClick(DialogInterface dialog, int which) {
    	                    SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	                    SharedPreferences.Editor e = config.edit();
    	                	e.putString(TWEET, "no");
    	                	e.commit();
    	                }
    	            });
    	            alertDialogBuilder.setNegativeButton(R.string.tweet_later, new DialogInterface.OnClickListener() {
    	                public void onClick(DialogInterface dialog, int which) {
    	                }
    	            });
    	            alertDialogBuilder.setCancelable(true);
    	            AlertDialog alertDialog = alertDialogBuilder.create();
    	            alertDialog.show();
        		}
        	}
        }
	}
	/**
	 * On the first back press, with even odds and a loaded interstitial, shows the ad and returns
	 * false without calling super, so the activity stays open. After that, and for every other
	 * key, the default handling runs.
	 */
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (!showInterstitial) {
				// Yields 1 or 2, each about half the time.
				int rand = getRandom(2, 1);
				if (rand == 1 && interstitial.isLoaded()) {
				    interstitial.show();
				    // Set only when the ad is really shown; a press that loses the coin flip or
				    // finds no loaded ad can still trigger it on a later press.
				    showInterstitial = true;
				    return false;
				}
			}
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Destroys the banner, then drops ad, Runnable, listener and view references. Nulling a
	 * Runnable field does not stop a thread already started with it, since the Thread holds its
	 * own reference.
	 */
	@Override 
    protected void onDestroy() { 
        super.onDestroy(); 
        // Any exception from the ad or layout teardown is swallowed, so the reference clearing
        // below still runs.
        try {
	    	if (myAdView!=null) {
	    		myAdView.destroy();
	    	}
	    	LinearLayout lay = (LinearLayout) findViewById(R.id.main_admob);
	        lay.removeAllViewsInLayout();
        }
        catch(Exception e) {}
    	interstitial = null;
    	runGoogleSimilar = null; 
    	runGoogleSimilarLocal = null;
    	runGoogleMoreSize = null;
    	runGoogleMoreSizeLocal = null;
    	runGoogleImageInfo = null;
    	runGoogleImageInfoLocal = null;
    	runTinEye = null;
    	runTinEyeLocal = null;
    	if (btnGoogleSimilar != null) {
    		btnGoogleSimilar.setOnClickListener(null);
    		btnGoogleSimilar = null;
    	}
    	if (btnGoogleMoreSize != null) {
    		btnGoogleMoreSize.setOnClickListener(null);
    		btnGoogleMoreSize = null;
    	}
    	if (btnGoogleImageInfo != null) {
    		btnGoogleImageInfo.setOnClickListener(null);
    		btnGoogleImageInfo = null;
    	}
    	if (btnTinEye != null) {
    		btnTinEye.setOnClickListener(null);
    		btnTinEye = null;
    	}
    	if (btnUrl != null) {
    		btnUrl.setOnClickListener(null);
    		btnUrl = null;
    	}
    	if (btnLocal != null) {
    		btnLocal.setOnClickListener(null);
    		btnLocal = null;
    	}
    	if (btnSelect != null) {
    		btnSelect.setOnClickListener(null);
    		btnSelect = null;
    	}
    	if (imgView != null) {
    		// Clears the thumbnail before the field is dropped, so the view no longer holds the
    		// decoded bitmap.
    		imgView.setImageBitmap(null);
    		imgView = null;
    	}
    	chkApp = null;
        txtUrl = null;
        lnrUrl = null;
        lnrLocal = null;
        progressDialog = null;
    }
	
	/**
	 * Only a successful pick under REQUEST_GALLERY changes anything. An exception while resolving
	 * the URI leaves mPath as it was; one while decoding leaves the new mPath with the old
	 * thumbnail.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_GALLERY && resultCode == Activity.RESULT_OK) {
			try {
				// From KitKat on, the picker's URI goes through UriForKitkat together with the
				// download manager and content resolver, and its result becomes mPath. Earlier
				// versions keep the URI as delivered.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					mPath = UriForKitkat.getUri(getApplicationContext(), (DownloadManager) getSystemService(DOWNLOAD_SERVICE), 
							getContentResolver(), data.getData());
				}
				else {
					mPath = data.getData();
				}
				// createBitmap returns null on failure, and setImageBitmap(null) then shows an
				// empty view.
				Bitmap img = createBitmap(mPath);
				imgView.setImageBitmap(img);
			}
			catch(Exception e) {
			}
		}
    }
	
	/**
	 * Reads only the image bounds from the stream and picks an integer subsample factor so the
	 * decoded bitmap is near the thumbnail view's size. The bounds pass consumes the stream, which
	 * is why createBitmap opens the URI again for the real decode. Returns null if anything
	 * throws.
	 */
	protected BitmapFactory.Options getBitmapOption(InputStream is){
    	try {
    		// Laid-out size of the thumbnail view. Sides are compared without regard to
    		// orientation: longer side against longer side, shorter against shorter.
    		double d_width = imgView.getWidth();
    		double d_height = imgView.getHeight();
    		double d_max_size,d_min_size;
    		if (d_width > d_height) {
    			d_max_size = d_width;
    			d_min_size = d_height;
    		}
    		else {
    			d_max_size = d_height;
    			d_min_size = d_width;
    		}
    		BitmapFactory.Options opt = new BitmapFactory.Options();
            // Bounds-only decode: fills outWidth and outHeight without allocating pixels; the
            // returned bitmap is null and is not kept.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, opt);
            double width = opt.outWidth;
            double height = opt.outHeight;
            double bmp_max_size,bmp_min_size;
    		if (width > height) {
    			bmp_max_size = width;
    			bmp_min_size = height;
    		}
    		else {
    			bmp_max_size = height;
    			bmp_min_size = width;
    		}
            int inSampleSize;
            // Takes the larger of the two side ratios and floors it. A 4000x3000 image in a
            // 400x300 view gives 10 and 10, so 10; a 1000x900 image there gives 2.5 and 3.0, so
            // floor(3.0) = 3.
            if (((float)bmp_max_size/(float)d_max_size) > ((float)bmp_min_size/(float)d_min_size)) {
            	inSampleSize = (int) (Math.floor(((float)bmp_max_size/(float)d_max_size)));
            }
            else {
            	inSampleSize = (int) (Math.floor(((float)bmp_min_size/(float)d_min_size)));
            }
            // An image smaller than the view gives a ratio below 1, which floors to 0; clamping to
            // 1 decodes at full size.
            if (inSampleSize < 1)
            	inSampleSize = 1;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;
            // RGB_565 uses two bytes per pixel instead of four and drops alpha, halving the
            // thumbnail's memory.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            return options;
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    		return null;
    	}
    }
    
    /**
     * Scales the bitmap down so that the larger of its two side ratios against the screen reaches
     * exactly 1; it never scales up. Returns null if anything throws, including when the input is
     * null.
     */
    protected Bitmap resizeBitmap(Bitmap bmp){
    	Bitmap bitmap;
    	try {
    		WindowManager wm;
    		wm = (WindowManager)getSystemService(WINDOW_SERVICE);
    		Display disp = wm.getDefaultDisplay();
    		// Screen size, again paired longer side with longer side, so a rotated screen gives
    		// the same limits.
    		int width = disp.getWidth();
    		int height = disp.getHeight();
    		float d_max_size,d_min_size;
    		if (width > height) {
    			d_max_size = width;
    			d_min_size = height;
    		}
    		else {
    			d_max_size = height;
    			d_min_size = width;
    		}
    		
    		float bmp_max_size,bmp_min_size;
    		if (bmp.getWidth() > bmp.getHeight()) {
    			bmp_max_size = bmp.getWidth();
    			bmp_min_size = bmp.getHeight();
    		}
    		else {
    			bmp_max_size = bmp.getHeight();
    			bmp_min_size = bmp.getWidth();
    		}

            float rate;
        	// A 1080x1920 screen and a 2000x1500 bitmap give 1920/2000 = 0.96 and 1080/1500 =
        	// 0.72. The larger, 0.96, wins, producing 1920x1440: the long side fills the screen
        	// while the short side is allowed to exceed 1080.
        	if (d_max_size/bmp_max_size > d_min_size/bmp_min_size) {
        		rate = d_max_size/bmp_max_size;
        	}
        	else {
        		rate = d_min_size/bmp_min_size;
        	}
        	// A rate of 1 or more means the bitmap is already within bounds, so the same object is
        	// returned unchanged.
        	if (rate < 1.0f) {
	    		Matrix matrix = new Matrix();
	    		matrix.postScale(rate, rate);
	    		bitmap = Bitmap.createBitmap(
	    		                bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
	    		// The source is recycled once the scaled copy exists, so a caller must not touch
	    		// the bitmap it passed in after a downscale.
	    		bmp.recycle();
        	}
        	else {
        		bitmap = bmp;
        	}
    	}
    	catch(Exception e) {
    		bitmap = null;
    	}
		return bitmap;
    }
    
    /**
     * Decodes the image behind a URI in three steps: a bounds pass to choose the sample size, a
     * second open for the sampled decode, then a screen-fit downscale. Returns null on any
     * failure, including a URI the resolver cannot open.
     */
    protected Bitmap createBitmap(Uri path)
    {
    	try {
    		InputStream in1 = getContentResolver().openInputStream(path);
    		BitmapFactory.Options opt = getBitmapOption(in1); 
    		in1.close();
    		// Reopens because the bounds pass in getBitmapOption has already read the first
    		// stream.
    		in1 = getContentResolver().openInputStream(path);
    		Bitmap image = BitmapFactory.decodeStream(in1, null, opt);
    		in1.close();
    		// A failed decode gives null here, which resizeBitmap also turns into null.
    		image = resizeBitmap(image);
    		return image;
    	}
    	catch(Exception e) {
    		e.printStackTrace();
            return null;
   		}
    }
	
	/**
	 * Runs on a worker thread. It asks the image search to look up the typed address, takes the
	 * similar-images token and the query from the returned HTML, and opens a new image search
	 * built from them. Any exception dismisses the dialog and posts an invalid-URL toast.
	 */
	private Runnable runGoogleSimilar = new Runnable()
    {
	    public void run()
	    {
	    	String q = "";
	    	SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(mContext);
            // Empty when the option was never set; the safe parameter is then left out of both
            // requests.
            String safe = config.getString("google_safe", "");
	    	
	        try {
	    		// Read from the worker thread; the button already rejected empty text, so this is
	    		// normally non-empty.
	    		String url = txtUrl.getText().toString().trim();
	    		String intentUrl = "https://www.google.com/searchbyimage?image_url=";
            	// The whole address is encoded so that its own ? and & characters cannot split the
            	// outer query string.
            	intentUrl += URLEncoder.encode(url, encoding);
            	
            	String lang = Locale.getDefault().toString();
            	// Cuts locale tags such as en_US to en, but keeps the full tags of the two Chinese
            	// locales, zh_CN and zh_TW, so they stay distinct. A tag with no underscore, such
            	// as fr, passes through unchanged.
            	if (!lang.equals(Locale.CHINA.toString()) && !lang.equals(Locale.TAIWAN.toString()) && lang.indexOf("_") >= 0) {
            		lang = lang.substring(0, lang.indexOf("_"));
            	}
            	intentUrl += "&hl="+lang;
            	if (safe!=null && !safe.equals("")) {
            		intentUrl += "&safe="+safe;
	            }
            	
        	    HttpClient client = new DefaultHttpClient();
        	    HttpGet httpGetObj = new HttpGet(intentUrl);
        	    httpGetObj.addHeader("User-Agent", userAgent);
        	    String tmp = "";
        	    client.getParams().setParameter("http.useragent", userAgent);
        	    // Blocking request; a network failure throws into the catch below and shows the
        	    // invalid-URL toast.
        	    HttpResponse res = client.execute(httpGetObj);
        	    ByteArrayOutputStream os = new ByteArrayOutputStream();
        	    res.getEntity().writeTo(os);
        	    
        	    // The response is already fully copied into os, so each pass reads the same text.
        	    // With up to 51 passes and a 200 ms sleep after the first, a page without the
        	    // marker spends about 10 seconds here before the failure branch.
        	    for (int intRetry = 0; intRetry <= 50; intRetry++)
        	    {
        	    	if (intRetry > 0)
        	    	{
        	            Thread.currentThread().sleep(200);
        	    	}
        	    	tmp = os.toString();
        	    	if(tmp.indexOf("tbs=simg:CAE") >= 0)
        	    	{
        	    		break;
        	    	}
        	    }
        	    
        	    // No marker in the page means nothing to build a search from; the user is told and
        	    // the thread ends.
        	    int pos = tmp.indexOf("tbs=simg:CAE");
        	    if (pos < 0) {
        	    	progressDialog.dismiss();
            	    handler.post(new Runnable() {
        		    	public void run() {
        		    		try {
        					    Toast.makeText(mContext, R.string.common_invalid_url, Toast.LENGTH_LONG).show();
        					}
        					catch (Exception ex) {
        			        }
        		    	}
        		    });
    	    		return;
        	    }
        	    // Example: body ...href="/search?tbs=simg:CAEabc&amp;q=cat&amp;x=1"... gives tmp =
        	    // tbs=simg:CAEabc&amp;q=cat&amp;x=1, cut at the next double quote.
        	    tmp = tmp.substring(pos);
        	    pos = tmp.indexOf("\"");
        	    if (pos >= 0) {
        	    	tmp = tmp.substring(0, pos);
        	    }
        	    // tbs keeps only the first parameter of the link, cut at the first &amp;, for
        	    // example tbs=simg:CAEabc.
        	    String tbs = tmp;
        	    pos = tbs.indexOf("&amp;");
        	    if (pos >= 0) {
        	    	tbs = tbs.substring(0, pos);
        	    }
        	    pos = tbs.indexOf("\"");
        	    if (pos >= 0) {
        	    	tbs = tbs.substring(0, pos);
        	    }
        	    
        	    // The query is searched for in the whole link text, not in the already shortened
        	    // tbs.
        	    pos = tmp.indexOf("&amp;q=");
        	    if (pos >= 0) {
        	    	// pos points at "&amp;q=". Skipping its 5-character "&amp;" leaves
        	    	// q=cat&amp;x=1, which is then cut to q=cat.
        	    	q = tmp.substring(pos+5);
            	    pos = q.indexOf("&amp;");
            	    if (pos >= 0) {
            	    	q = q.substring(0, pos);
            	    }
            	    pos = q.indexOf("\"");
            	    if (pos >= 0) {
            	    	q = q.substring(0, pos);
            	    }
        	    }
        		// Continuing the example, the query string becomes tbm=isch&tbs=simg:CAEabc&q=cat,
        		// followed by hl and, when set, safe. When no &amp;q= is present, q stays empty
        		// and the token is followed by a bare &.
        		intentUrl = "https://www.google.com/search?tbm=isch&"+tbs+"&"+q;
        		
        		intentUrl += "&hl="+lang;
    	    	if (safe!=null && !safe.equals("")) {
    	    		intentUrl += "&safe="+safe;
    	        }
    	    	
    	    	// disable our own intent handler so the view intent is not routed back to this app
            	PackageManager pm = mContext.getPackageManager();
            	pm.setComponentEnabledSetting(new ComponentName(mContext, IntentSearchByPics.class),
            			PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

            	// Polls until the package manager reports the component disabled, at most 51
            	// checks 200 ms apart. If the report never comes, the intent is still sent after
            	// about 10 seconds.
            	for (int intRetry = 0; intRetry <= 50; intRetry++)
        	    {
        	    	if (intRetry > 0)
        	    	{
        	            Thread.currentThread().sleep(200);
        	    	}
        	    	if (pm.getComponentEnabledSetting(new ComponentName(mContext, IntentSearchByPics.class)) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
  	    				break;
        	    	}
        	    }
        		
        		// An unchecked box routes the address to this app's ActivityWebView by explicit
        		// class name; a checked box leaves the implicit intent for the system to resolve
        		// to any viewer.
        		Intent viewMessage = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl));
                if (!chkApp.isChecked()) {
                	viewMessage.setClassName("in.searchapp.Searchbypictures", "in.searchapp.Searchbypictures.ActivityWebView");
                    
                }
                startActivity(viewMessage);
        	    
    	    	// The dialog is dismissed only after the launch call returns, so it covers the
    	    	// whole wait, including both polling loops.
    	    	progressDialog.dismiss();
	        }
	        catch (Exception ex) {
	        	ex.printStackTrace();
	        	// onDestroy nulls the dialog when the screen goes while this thread still runs.
	        	if (progressDialog != null) progressDialog.dismiss();
	            handler.post(new Runnable() {
			    	public void run() {
			    		Toast.makeText(mContext, R.string.invalid_url, Toast.LENGTH_LONG).show();
			    	}
			    });
	        	return;
	        }
	    }
    };
	
    /**
     * Upload counterpart of runGoogleSimilar: it resolves mPath to a file path through the media
     * store, posts the file as a multipart form, then looks for the same marker and builds the
     * same search. Language and the safe option are read before the try, so they cannot fail into
     * the error toast.
     */
    private Runnable runGoogleSimilarLocal = new Runnable()
    {
	    public void run()
	    {
	    	String q = "";
	    	
	    	String lang = Locale.getDefault().toString();
	    	if (!lang.equals(Locale.CHINA.toString()) && !lang.equals(Locale.TAIWAN.toString()) && lang.indexOf("_") >= 0) {
	    		lang = lang.substring(0, lang.indexOf("_"));
	    	}
            SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(mContext);
            String safe = config.getString("google_safe", "");
	    	
	        try {
	        	MultipartEntity entity = new MultipartEntity();
	        	ContentResolver contentResolver = mContext.getContentResolver();
	        	String[] columns = { MediaStore.Images.Media.DATA };
				// Asks the media store for the file path behind the picked URI. An empty cursor
				// leaves path null, and new File(null) then throws NullPointerException, which
				// ends in the catch with the invalid-URL toast.
				Cursor cursor = contentResolver.query(mPath, columns, null, null, null);
				cursor.moveToFirst();
				String path = cursor.getCount() > 0 ? cursor.getString(0) : null;
				cursor.close();
				// The file goes in the part named encoded_image, next to a fixed text part
				// btnG=search.
				entity.addPart("encoded_image", new FileBody(new File(path)));
	        	entity.addPart("btnG", new StringBody("search"));
            	
	    		String intentUrl = "https://www.google.com/searchbyimage/upload";
        	    HttpClient client = new DefaultHttpClient();
        	    HttpPost httpPostObj = new HttpPost(intentUrl);
        	    httpPostObj.setEntity(entity);
        	    httpPostObj.addHeader("User-Agent", userAgent);
        	    String tmp = "";
        	    client.getParams().setParameter("http.useragent", userAgent);
        	    HttpResponse res = client.execute(httpPostObj);
        	    ByteArrayOutputStream os = new ByteArrayOutputStream();
        	    res.getEntity().writeTo(os);
        	    
        	    for (int intRetry = 0; intRetry <= 50; intRetry++)
        	    {
        	    	if (intRetry > 0)
        	    	{
        	            Thread.currentThread().sleep(200);
        	    	}
        	    	tmp = os.toString();
        	    	if(tmp.indexOf("tbs=simg:CAE") >= 0)
        	    	{
        	    		break;
        	    	}
        	    }
        	    
        	    // Same token and query extraction as runGoogleSimilar, applied to the upload
        	    // response.
        	    int pos = tmp.indexOf("tbs=simg:CAE");
        	    if (pos < 0) {
        	    	progressDialog.dismiss();
            	    handler.post(new Runnable() {
        		    	public void run() {
				    		Toast.makeText(mContext, R.string.invalid_url, Toast.LENGTH_LONG).show();
				    	}
				    });
    	    		return;
        	    }
        	    tmp = tmp.substring(pos);
        	    pos = tmp.indexOf("\"");
        	    if (pos >= 0) {
        	    	tmp = tmp.substring(0, pos);
        	    }
        	    String tbs = tmp;
        	    pos = tbs.indexOf("&amp;");
        	    if (pos >= 0) {
        	    	tbs = tbs.substring(0, pos);
        	    }
        	    pos = tbs.indexOf("\"");
        	    if (pos >= 0) {
        	    	tbs = tbs.substring(0, pos);
        	    }
        	    
        	    pos = tmp.indexOf("&amp;q=");
        	    if (pos >= 0) {
        	    	q = tmp.substring(pos+5);
            	    pos = q.indexOf("&amp;");
            	    if (pos >= 0) {
            	    	q = q.substring(0, pos);
            	    }
            	    pos = q.indexOf("\"");
            	    if (pos >= 0) {
            	    	q = q.substring(0, pos);
            	    }
        	    }
        		// Same search layout as the URL variant: tbm=isch, the token, the query, then hl
        		// and the optional safe.
        		intentUrl = "https://www.google.com/search?tbm=isch&"+tbs+"&"+q;
        		
        		intentUrl += "&hl="+lang;
    	    	if (safe!=null && !safe.equals("")) {
    	    		intentUrl += "&safe="+safe;
    	        }
    	    	
    	    	// Disables the intent handler and waits for it, exactly as the URL variant does.
    	    	PackageManager pm = mContext.getPackageManager();
            	pm.setComponentEnabledSetting(new ComponentName(mContext, IntentSearchByPics.class),
            			PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

            	for (int intRetry = 0; intRetry <= 50; intRetry++)
        	    {
        	    	if (intRetry > 0)
        	    	{
        	            Thread.currentThread().sleep(200);
        	    	}
        	    	if (pm.getComponentEnabledSetting(new ComponentName(mContext, IntentSearchByPics.class)) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
  	    				break;
        	    	}
        	    }
        		
        		Intent viewMessage = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl));
                if (!chkApp.isChecked()) {
                	viewMessage.setClassName("in.searchapp.Searchbypictures", "in.searchapp.Searchbypictures.ActivityWebView");
                    
                }
                startActivity(viewMessage);
        	    
    	    	progressDialog.dismiss();
	        }
	        catch (Exception ex) {
	        	ex.printStackTrace();
	        	if (progressDialog != null) progressDialog.dismiss();
	            handler.post(new Runnable() {
			    	public void run() {
			    		Toast.makeText(mContext, R.string.invalid_url, Toast.LENGTH_LONG).show();
			    	}
			    });
	        	return;
	        }
	    }
    };
    
    /**
     * Same steps as runGoogleSimilar, except that it looks for the tbs=simg:CAQ marker instead of
     * tbs=simg:CAE, so the new search carries that token.
     */
    private Runnable runGoogleMoreSize = new Runnable()
    {
    	public void run()
	    {
	    	String q = "";
	    	SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(mContext);
            String safe = config.getString("google_safe", "");
	    	
	        try {
	    		String url = txtUrl.getText().toString().trim();
	    		String intentUrl = "https://www.google.com/searchbyimage?image_url=";
            	intentUrl += URLEncoder.encode(url, encoding);
            	
            	String lang = Locale.getDefault().toString();
            	if (!lang.equals(Locale.CHINA.toString()) && !lang.equals(Locale.TAIWAN.toString()) && lang.indexOf("_") >= 0) {
            		lang = lang.substring(0, lang.indexOf("_"));
            	}
            	intentUrl += "&hl="+lang;
            	if (safe!=null && !safe.equals("")) {
            		intentUrl += "&safe="+safe;
	            }
            	
        	    HttpClient client = new DefaultHttpClient();
        	    HttpGet httpGetObj = new HttpGet(intentUrl);
        	    httpGetObj.addHeader("User-Agent", userAgent);
        	    String tmp = "";
        	    client.getParams().setParameter("http.useragent", userAgent);
        	    HttpResponse res = client.execute(httpGetObj);
        	    ByteArrayOutputStream os = new ByteArrayOutputStream();
        	    res.getEntity().writeTo(os);
        	    
        	    for (int intRetry = 0; intRetry <= 50; intRetry++)
        	    {
        	    	if (intRetry > 0)
        	    	{
        	            Thread.currentThread().sleep(200);
        	    	}
        	    	tmp = os.toString();
        	    	// Only the marker differs from the similar-images variant; the parsing and URL
        	    	// building below are identical.
        	    	if(tmp.indexOf("tbs=simg:CAQ") >= 0)
        	    	{
        	    		break;
        	    	}
        	    }
        	    
        	    int pos = tmp.indexOf("tbs=simg:CAQ");
        	    if (pos < 0) {
        	    	progressDialog.dismiss();
            	    handler.post(new Runnable() {
        		    	public void run() {
				    		Toast.makeText(mContext, R.string.invalid_url, Toast.LENGTH_LONG).show();
				    	}
				    });
            		return;
        	    }
        	    tmp = tmp.substring(pos);
        	    pos = tmp.indexOf("\"");
        	    if (pos >= 0) {
        	    	tmp = tmp.substring(0, pos);
        	    }
        	    String tbs = tmp;
        	    pos = tbs.indexOf("&amp;");
        	    if (pos >= 0) {
        	    	tbs = tbs.substring(0, pos);
        	    }
        	    pos = tbs.indexOf("\"");
        	    if (pos >= 0) {
        	    	tbs = tbs.substring(0, pos);
        	    }
        	    
        	    pos = tmp.indexOf("&amp;q=");
        	    if (pos >= 0) {
        	    	q = tmp.substring(pos+5);
            	    pos = q.indexOf("&amp;");
            	    if (pos >= 0) {
            	    	q = q.substring(0, pos);
            	    }
            	    pos = q.indexOf("\"");
            	    if (pos >= 0) {
            	    	q = q.substring(0, pos);
            	    }
        	    }
        		intentUrl = "https://www.google.com/search?tbm=isch&"+tbs+"&"+q;
        		
        		intentUrl += "&hl="+lang;
    	    	if (safe!=null && !safe.equals("")) {
    	    		intentUrl += "&safe="+safe;
    	        }
    	    	
            	PackageManager pm = mContext.getPackageManager();
            	pm.setComponentEnabledSetting(new ComponentName(mContext, IntentSearchByPics.class),
            			PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

            	for (int intRetry = 0; intRetry <= 50; intRetry++)
        	    {
        	    	if (intRetry > 0)
        	    	{
        	            Thread.currentThread().sleep(200);
        	    	}
        	    	if (pm.getComponentEnabledSetting(new ComponentName(mContext, IntentSearchByPics.class)) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
  	    				break;
        	    	}
        	    }
        		
        		Intent viewMessage = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl));
                if (!chkApp.isChecked()) {
                	viewMessage.setClassName("in.searchapp.Searchbypictures", "in.searchapp.Searchbypictures.ActivityWebView");
                    
                }
                startActivity(viewMessage);
        	    
    	    	progressDialog.dismiss();
	        }
	        catch (Exception ex) {
	        	ex.printStackTrace();
	        	if (progressDialog != null) progressDialog.dismiss();
	            handler.post(new Runnable() {
			    	public void run() {
			    		Toast.makeText(mContext, R.string.invalid_url, Toast.LENGTH_LONG).show();
			    	}
			    });
	        	return;
	        }
	    }
    };
    
    /**
     * Upload version of runGoogleMoreSize: media-store lookup and multipart post as in
     * runGoogleSimilarLocal, then extraction keyed on the CAQ marker.
     */
    private Runnable runGoogleMoreSizeLocal = new Runnable()
    {
    	public void run()
	    {
	    	String q = "";
	    	
	    	String lang = Locale.getDefault().toString();
	    	if (!lang.equals(Locale.CHINA.toString()) && !lang.equals(Locale.TAIWAN.toString()) && lang.indexOf("_") >= 0) {
	    		lang = lang.substring(0, lang.indexOf("_"));
	    	}
	        SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(mContext);
	        String safe = config.getString("google_safe", "");
	    	
	        try {
	        	MultipartEntity entity = new MultipartEntity();
	        	ContentResolver contentResolver = mContext.getContentResolver();
	        	String[] columns = { MediaStore.Images.Media.DATA };
				Cursor cursor = contentResolver.query(mPath, columns, null, null, null);
				cursor.moveToFirst();
				String path = cursor.getCount() > 0 ? cursor.getString(0) : null;
				cursor.close();
				// An empty cursor makes path null here too, so the upload fails into the
				// invalid-URL toast.
				entity.addPart("encoded_image", new FileBody(new File(path)));
	        	entity.addPart("btnG", new StringBody("search"));
            	
	    		String intentUrl = "https://www.google.com/searchbyimage/upload";
        	    HttpClient client = new DefaultHttpClient();
        	    HttpPost httpPostObj = new HttpPost(intentUrl);
        	    httpPostObj.setEntity(entity);
        	    httpPostObj.addHeader("User-Agent", userAgent);
        	    String tmp = "";
        	    client.getParams().setParameter("http.useragent", userAgent);
        	    HttpResponse res = client.execute(httpPostObj);
        	    ByteArrayOutputStream os = new ByteArrayOutputStream();
        	    res.getEntity().writeTo(os);
        	    
        	    for (int intRetry = 0; intRetry <= 50; intRetry++)
        	    {
        	    	if (intRetry > 0)
        	    	{
        	            Thread.currentThread().sleep(200);
        	    	}
        	    	tmp = os.toString();
        	    	if(tmp.indexOf("tbs=simg:CAQ") >= 0)
        	    	{
        	    		break;
        	    	}
        	    }
        	    
        	    int pos = tmp.indexOf("tbs=simg:CAQ");
        	    if (pos < 0) {
        	    	progressDialog.dismiss();
            	    handler.post(new Runnable() {
        		    	public void run() {
				    		Toast.makeText(mContext, R.string.invalid_url, Toast.LENGTH_LONG).show();
				    	}
				    });
        		    return;
        	    }
        	    tmp = tmp.substring(pos);
        	    pos = tmp.indexOf("\"");
        	    if (pos >= 0) {
        	    	tmp = tmp.substring(0, pos);
        	    }
        	    String tbs = tmp;
        	    pos = tbs.indexOf("&amp;");
        	    if (pos >= 0) {
        	    	tbs = tbs.substring(0, pos);
        	    }
        	    pos = tbs.indexOf("\"");
        	    if (pos >= 0) {
        	    	tbs = tbs.substring(0, pos);
        	    }
        	    
        	    pos = tmp.indexOf("&amp;q=");
        	    if (pos >= 0) {
        	    	q = tmp.substring(pos+5);
            	    pos = q.indexOf("&amp;");
            	    if (pos >= 0) {
            	    	q = q.substring(0, pos);
            	    }
            	    pos = q.indexOf("\"");
            	    if (pos >= 0) {
            	    	q = q.substring(0, pos);
            	    }
        	    }
        		intentUrl = "https://www.google.com/search?tbm=isch&"+tbs+"&"+q;
        		
        		intentUrl += "&hl="+lang;
    	    	if (safe!=null && !safe.equals("")) {
    	    		intentUrl += "&safe="+safe;
    	        }
    	    	
    	    	PackageManager pm = mContext.getPackageManager();
            	pm.setComponentEnabledSetting(new ComponentName(mContext, IntentSearchByPics.class),
            			PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

            	for (int intRetry = 0; intRetry <= 50; intRetry++)
        	    {
        	    	if (intRetry > 0)
        	    	{
        	            Thread.currentThread().sleep(200);
        	    	}
        	    	if (pm.getComponentEnabledSetting(new ComponentName(mContext, IntentSearchByPics.class)) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
  	    				break;
        	    	}
        	    }
        		
        		Intent viewMessage = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl));
                if (!chkApp.isChecked()) {
                	viewMessage.setClassName("in.searchapp.Searchbypictures", "in.searchapp.Searchbypictures.ActivityWebView");
                    
                }
                startActivity(viewMessage);
        	    
    	    	progressDialog.dismiss();
	        }
	        catch (Exception ex) {
	        	ex.printStackTrace();
	        	if (progressDialog != null) progressDialog.dismiss();
            	handler.post(new Runnable() {
			    	public void run() {
			    		Toast.makeText(mContext, R.string.invalid_url, Toast.LENGTH_LONG).show();
			    	}
			    });
	        	return;
	        }
	    }
    };
    
    /**
     * Opens whatever page the address search finally lands on. Unlike the token-based variants, it
     * executes the request with a BasicHttpContext, so the last request and target host after
     * redirects can be read back, and that address is opened as it is.
     */
    private Runnable runGoogleImageInfo = new Runnable()
    {
    	public void run()
	    {
	    	
	    	SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(mContext);
            String safe = config.getString("google_safe", "");
	    	
	        try {
	    		String url = txtUrl.getText().toString().trim();
	    		String intentUrl = "https://www.google.com/searchbyimage?image_url=";
            	intentUrl += URLEncoder.encode(url, encoding);
            	
            	String lang = Locale.getDefault().toString();
            	if (!lang.equals(Locale.CHINA.toString()) && !lang.equals(Locale.TAIWAN.toString()) && lang.indexOf("_") >= 0) {
            		lang = lang.substring(0, lang.indexOf("_"));
            	}
            	intentUrl += "&hl="+lang;
            	if (safe!=null && !safe.equals("")) {
            		intentUrl += "&safe="+safe;
	            }
            	
        	    HttpClient client = new DefaultHttpClient();
        	    HttpGet httpGetObj = new HttpGet(intentUrl);
        	    httpGetObj.addHeader("User-Agent", userAgent);
        	    client.getParams().setParameter("http.useragent", userAgent);
        	    HttpContext context = new BasicHttpContext();
        	    // The context records the request the client actually sent last, after following
        	    // redirects, along with its target host.
        	    HttpResponse res = client.execute(httpGetObj, context);
        	    ByteArrayOutputStream os = new ByteArrayOutputStream();
        	    res.getEntity().writeTo(os);
        	    // Here the component is disabled before the marker loop and without polling to
        	    // confirm the change.
        	    PackageManager pm = mContext.getPackageManager();
            	pm.setComponentEnabledSetting(new ComponentName(mContext, IntentSearchByPics.class),
            			PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        	    for (int intRetry = 0; intRetry <= 50; intRetry++)
        	    {
        	    	if (intRetry > 0)
        	    	{
        	            Thread.currentThread().sleep(200);
        	    	}
        	    	String tmp = os.toString();
        	    	if(tmp.indexOf("tbs=simg:CAQ") >= 0)
        	    	{
        	    		break;
        	    	}
        	    }

        	    // use the final URL after redirects
        	    HttpUriRequest currentReq = (HttpUriRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
        		HttpHost currentHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
        	    // A request URI that is already absolute is used directly; a relative one, such as
        	    // a path with a query, is prefixed with the target host's scheme, name and port.
        	    if (currentReq.getURI().isAbsolute()) {
        	    	intentUrl = currentReq.getURI().toString();
        	    }
        	    else {
        	    	intentUrl = currentHost.toURI() + currentReq.getURI();
        	    }
        	    // The safe option is added only when the final address has no &safe= of its own,
        	    // so it never appears twice.
        	    if (safe!=null && !safe.equals("") && intentUrl.indexOf("&safe=")<0) {
        	    	intentUrl += "&safe="+safe;
    	        }
        	    Intent viewMessage = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl));
                // Same choice between the in-app web view and an external viewer as in the other
                // variants.
                if (!chkApp.isChecked()) {
                	viewMessage.setClassName("in.searchapp.Searchbypictures", "in.searchapp.Searchbypictures.ActivityWebView");
                    
                }
                startActivity(viewMessage);
        	    
    	    	progressDialog.dismiss();
	        }
	        catch (Exception ex) {
	        	ex.printStackTrace();
	        	if (progressDialog != null) progressDialog.dismiss();
	            handler.post(new Runnable() {
			    	public void run() {
			    		Toast.makeText(mContext, R.string.invalid_url, Toast.LENGTH_LONG).show();
			    	}
			    });
	        	return;
	        }
	    }
    };
    
    /**
     * Upload version of runGoogleImageInfo: posts the file as runGoogleSimilarLocal does and opens
     * the final address after redirects.
     */
    private Runnable runGoogleImageInfoLocal = new Runnable()
    {
    	public void run()
	    {
	    	SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(mContext);
	        String safe = config.getString("google_safe", "");
	    	
	        try {
	        	MultipartEntity entity = new MultipartEntity();
	        	ContentResolver contentResolver = mContext.getContentResolver();
	        	String[] columns = { MediaStore.Images.Media.DATA };
				Cursor cursor = contentResolver.query(mPath, columns, null, null, null);
				cursor.moveToFirst();
				String path = cursor.getCount() > 0 ? cursor.getString(0) : null;
				cursor.close();
				// As in the other upload variants, an empty media-store result makes path null and
				// ends in the catch.
				entity.addPart("encoded_image", new FileBody(new File(path)));
	        	entity.addPart("btnG", new StringBody("search"));
            	
	    		String intentUrl = "https://www.google.com/searchbyimage/upload";
        	    HttpClient client = new DefaultHttpClient();
        	    HttpPost httpPostObj = new HttpPost(intentUrl);
        	    httpPostObj.setEntity(entity);
        	    httpPostObj.addHeader("User-Agent", userAgent);
        	    client.getParams().setParameter("http.useragent", userAgent);
        	    HttpContext context = new BasicHttpContext();
        	    HttpResponse res = client.execute(httpPostObj, context);
        	    ByteArrayOutputStream os = new ByteArrayOutputStream();
        	    res.getEntity().writeTo(os);
        	    PackageManager pm = mContext.getPackageManager();
            	pm.setComponentEnabledSetting(new ComponentName(mContext, IntentSearchByPics.class),
            			PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        	    for (int intRetry = 0; intRetry <= 50; intRetry++)
        	    {
        	    	if (intRetry > 0)
        	    	{
        	            Thread.currentThread().sleep(200);
        	    	}
        	    	String tmp = os.toString();
        	    	if(tmp.indexOf("tbs=simg:CAQ") >= 0)
        	    	{
        	    		break;
        	    	}
        	    }
        	    // Same redirect read-back as the URL variant; the relative-URI case is joined to
        	    // the host the same way.
        	    HttpUriRequest currentReq = (HttpUriRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
        		HttpHost currentHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
        	    if (currentReq.getURI().isAbsolute()) {
        	    	intentUrl = currentReq.getURI().toString();
        	    }
        	    else {
        	    	intentUrl = currentHost.toURI() + currentReq.getURI();
        	    }
        	    if (safe!=null && !safe.equals("") && intentUrl.indexOf("&safe=")<0) {
        	    	intentUrl += "&safe="+safe;
    	        }
        	    Intent viewMessage = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl));
                if (!chkApp.isChecked()) {
                	viewMessage.setClassName("in.searchapp.Searchbypictures", "in.searchapp.Searchbypictures.ActivityWebView");
                    
                }
                startActivity(viewMessage);
        	    
    	    	progressDialog.dismiss();
	        }
	        catch (Exception ex) {
	        	ex.printStackTrace();
	        	if (progressDialog != null) progressDialog.dismiss();
	            handler.post(new Runnable() {
			    	public void run() {
			    		Toast.makeText(mContext, R.string.invalid_url, Toast.LENGTH_LONG).show();
			    	}
			    });
	        	return;
	        }
	    }
    };
    
    /**
     * Posts the typed address as a url form field to TinEye, then takes the result address from
     * the last icon link in the response and opens it.
     */
    private Runnable runTinEye = new Runnable()
    {
    	public void run()
	    {
    		// An empty trimmed address dismisses the dialog and ends without any request.
    		String url = txtUrl.getText().toString().trim();
    		if (url.equals("")) {
    	    	progressDialog.dismiss();
    			Toast.makeText(mContext, R.string.no_url, Toast.LENGTH_LONG).show();
    		}
    		else {
				String intentUrl;
				intentUrl = "https://www.tineye.com/search";
				HttpClient client = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(intentUrl);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("url", url));
				try {
					String tmp = "";
					// The field is form-encoded as UTF-8, so non-ASCII characters in the address
					// are kept.
					httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
					HttpResponse res = client.execute(httppost);
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					res.getEntity().writeTo(os);
					// Same fixed loop as the Google variants, but keyed on the start of an icon
					// link tag.
					for (int intRetry = 0; intRetry <= 50; intRetry++)
		    	    {
		    	    	if (intRetry > 0)
		    	    	{
		    	            Thread.currentThread().sleep(200);
		    	    	}
		    	    	tmp = os.toString();
		    	    	if (tmp.lastIndexOf("<link rel=\"icon\" href=\"") >= 0) {
		    	    		break;
		    	    	}
		    	    }
					// pos is the start of the last icon link in the page; its URL begins just past
					// the opening href quote.
					int pos = tmp.lastIndexOf("<link rel=\"icon\" href=\"");
	    	    	if (pos < 0) {
	    	    		progressDialog.dismiss();
	    	    	    handler.post(new Runnable() {
	    			    	public void run() {
	    			    		Toast.makeText(mContext, R.string.invalid_url, Toast.LENGTH_LONG).show();
	    			    	}
	    			    });
	    	    		return;
	    	    	}
					// Keeps the text after the href quote. The next cut ends it at the last
					// occurrence of the icon tag's closing attributes; if that suffix is missing,
					// lastIndexOf gives -1, substring throws, and the catch reports an invalid
					// URL.
					intentUrl = tmp.substring(pos + "<link rel=\"icon\" href=\"".length());
					pos = intentUrl.lastIndexOf("\" type=\"image/x-icon\" />");
					intentUrl = intentUrl.substring(0, pos);
					// Every occurrence of "query" in the extracted address is replaced by "search"
					// before it is opened.
					intentUrl = intentUrl.replace("query", "search");
	            	
	            	PackageManager pm = mContext.getPackageManager();
	            	pm.setComponentEnabledSetting(new ComponentName(mContext, IntentSearchByPics.class),
	            			PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

	            	// Same confirm-disabled polling as the Google variants, up to about 10
	            	// seconds.
	            	for (int intRetry = 0; intRetry <= 50; intRetry++)
	        	    {
	        	    	if (intRetry > 0)
	        	    	{
	        	            Thread.currentThread().sleep(200);
	        	    	}
	        	    	if (pm.getComponentEnabledSetting(new ComponentName(mContext, IntentSearchByPics.class)) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
	  	    				break;
	        	    	}
	        	    }
	            	
	        		Intent viewMessage = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl));
	                if (!chkApp.isChecked()) {
	                	viewMessage.setClassName("in.searchapp.Searchbypictures", "in.searchapp.Searchbypictures.ActivityWebView");
	                    
	                }
	                startActivity(viewMessage);
	        		
	    	    	progressDialog.dismiss();
				}
				catch (Exception e) {
					e.printStackTrace();
		        	if (progressDialog != null) progressDialog.dismiss();
		            handler.post(new Runnable() {
				    	public void run() {
				    		Toast.makeText(mContext, R.string.invalid_url, Toast.LENGTH_LONG).show();
				    	}
				    });
		        	return;
				}
	    	}
	    }
    };
    
    /**
     * Upload version of runTinEye: looks up the file path for mPath, posts it as the multipart
     * part named image with the desktop user agent, and reads the icon link the same way.
     */
    private Runnable runTinEyeLocal = new Runnable()
    {
    	public void run()
	    {
			try {
				MultipartEntity entity = new MultipartEntity();
	        	ContentResolver contentResolver = mContext.getContentResolver();
	        	String[] columns = { MediaStore.Images.Media.DATA };
				Cursor cursor = contentResolver.query(mPath, columns, null, null, null);
				cursor.moveToFirst();
				String path = cursor.getCount() > 0 ? cursor.getString(0) : null;
				cursor.close();
				// An empty media-store result leaves path null, and the upload fails into the
				// invalid-URL toast.
				entity.addPart("image", new FileBody(new File(path)));
	    		String intentUrl = "https://www.tineye.com/search";
        	    HttpClient client = new DefaultHttpClient();
				HttpPost httpPostObj = new HttpPost(intentUrl);
				httpPostObj.setEntity(entity);
				httpPostObj.addHeader("User-Agent", userAgent);
        	    String tmp = "";
        	    client.getParams().setParameter("http.useragent", userAgent);
        	    HttpResponse res = client.execute(httpPostObj);
        	    ByteArrayOutputStream os = new ByteArrayOutputStream();
        	    res.getEntity().writeTo(os);
        	    
        	    for (int intRetry = 0; intRetry <= 50; intRetry++)
        	    {
        	    	if (intRetry > 0)
        	    	{
        	            Thread.currentThread().sleep(200);
        	    	}
        	    	tmp = os.toString();
        	    	if(tmp.lastIndexOf("<link rel=\"icon\" href=\"") >= 0)
        	    	{
        	    		break;
        	    	}
        	    }
        	    int pos = tmp.lastIndexOf("<link rel=\"icon\" href=\"");
    	    	if (pos < 0) {
    	    		progressDialog.dismiss();
    	    	    handler.post(new Runnable() {
    			    	public void run() {
    			    		Toast.makeText(mContext, R.string.invalid_url, Toast.LENGTH_LONG).show();
    			    	}
    			    });
    	    		return;
    	    	}
				// Same href cut and "query"-to-"search" replacement as runTinEye; a missing
				// closing suffix throws into the catch.
				intentUrl = tmp.substring(pos + "<link rel=\"icon\" href=\"".length());
				pos = intentUrl.lastIndexOf("\" type=\"image/x-icon\" />");
				intentUrl = intentUrl.substring(0, pos);
				intentUrl = intentUrl.replace("query", "search");
            	
            	PackageManager pm = mContext.getPackageManager();
            	pm.setComponentEnabledSetting(new ComponentName(mContext, IntentSearchByPics.class),
            			PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

            	for (int intRetry = 0; intRetry <= 50; intRetry++)
        	    {
        	    	if (intRetry > 0)
        	    	{
        	            Thread.currentThread().sleep(200);
        	    	}
        	    	if (pm.getComponentEnabledSetting(new ComponentName(mContext, IntentSearchByPics.class)) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
  	    				break;
        	    	}
        	    }
            	
        		Intent viewMessage = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl));
                if (!chkApp.isChecked()) {
                	viewMessage.setClassName("in.searchapp.Searchbypictures", "in.searchapp.Searchbypictures.ActivityWebView");
                    
                }
                startActivity(viewMessage);
        	    
    	    	progressDialog.dismiss();
			}
			catch (Exception e) {
				e.printStackTrace();
	        	if (progressDialog != null) progressDialog.dismiss();
	            handler.post(new Runnable() {
			    	public void run() {
			    		Toast.makeText(mContext, R.string.invalid_url, Toast.LENGTH_LONG).show();
			    	}
			    });
	        	return;
			}
	    }
    };
    
    //onPause
    protected void onPause() {
        // Starting a result activity pauses this one, so the component stays disabled during that
        // launch and is enabled again one second later. Pausing for any other reason re-enables it
        // the same way.
        super.onPause();
        
        handler.postDelayed(new Runnable() {
	        public void run() {
	            // re-enable the intent handler once the activity is left
	        	PackageManager pm = mContext.getPackageManager();
	            pm.setComponentEnabledSetting(new ComponentName(mContext, IntentSearchByPics.class),
	                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	        }
	    }, 1000);
    }
    
    //create menus
    public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		
		// Item id and order both come from the enum ordinal, so SETTING gets id 0 and is listed
		// first, MORE_APP id 1.
		menu.add(Menu.NONE, MenuType.SETTING.ordinal(), MenuType.SETTING.ordinal(), R.string.setting).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(Menu.NONE, MenuType.MORE_APP.ordinal(), MenuType.MORE_APP.ordinal(), R.string.more_app).setIcon(android.R.drawable.ic_menu_add);
        return true;
	}

    //call when menu is selected
    public boolean onOptionsItemSelected(MenuItem item){
    	super.onOptionsItemSelected(item);
    	// Maps the id back by ordinal, which relies on the ids having been set from the ordinals
    	// above.
    	MenuType type = MenuType.values()[item.getItemId()];
    	switch(type){
    	case SETTING:
    		startActivity(new Intent(this, Settings.class));
    		break;
    	case MORE_APP:
			{
				// Opens a store search for the publisher's other apps.
				String path = "market://search?q=pub%3Asample";
            	Intent viewMessage = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
            	startActivity(viewMessage); 
	    	}
    		break;
    	}
    	return true;
    }
    
    /**
     * Returns a uniform integer from min to max inclusive. For 5 and 1, Math.random()*5 lies in
     * [0, 5), its floor is 0 to 4, and adding 1 gives 1 to 5.
     */
    private int getRandom(int max, int min) {
    	return (int)Math.floor(Math.random()*(max-min+1))+min;
    }
    
    /**
     * Sends a plain-text ACTION_SEND whose text is the tweet message with a space on each side. If
     * no activity handles it, a toast reports the error; any other exception is swallowed.
     */
    public void showTwitterClient() {
    	try {
	    	String msg = " " + getString(R.string.tweet_msg) + " ";
	    	Intent intent = new Intent(Intent.ACTION_SEND);
	        intent.setType("text/plain");
	        intent.putExtra(Intent.EXTRA_TEXT, msg);
	        try {
	            startActivityForResult(intent, 0);
	        } catch (ActivityNotFoundException ex2) {
		    	try {
		    		Toast.makeText(mContext, R.string.tweet_error, Toast.LENGTH_LONG).show();
		    	}
		    	catch (Exception ex) {
		        }
	        }
	    }
	    catch (Exception ex3) {
	    }
    }
}
