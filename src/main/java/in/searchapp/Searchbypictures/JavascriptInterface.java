/*
 * Drives a WebView from a waiting thread: it loads a page, evaluates one JavaScript expression and
 * reads the string result back. setUrl starts a load, and ViewClient sets blnLoad once a page with
 * a title finishes. execJs waits for that flag and then wraps the expression in prompt(); the
 * chrome client catches that prompt by its message, stores the value and sets blnReturn, which
 * getJsString polls. Because execJs and getJsString sleep while waiting for callbacks, calling
 * them on the main thread would stall those callbacks until the time limits run out.
 */
package in.searchapp.Searchbypictures;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class JavascriptInterface {
	
	private String _url;
	private String _js;
	private Handler _handler;
	private WebView _webView;
	private WebViewClient _webViewClient;
	private String _jsReturn;
	private Runnable _runStart;
	private Runnable _runEnd;
	private Runnable _runLoadResource;
	// Set on the main thread and read by the thread that runs execJs and getJsString.
	private volatile boolean blnLoad;
	private volatile boolean blnReturn;
	private String _defaultUserAgent;
	/**
	 * Desktop browser string applied by setPcAgent; setDefaultAgent restores the agent captured at
	 * construction.
	 */
	static String userAgent = "Mozilla/5.0 (Windows NT 5.1; rv:7.0.1) Gecko/20100101 Firefox/7.0.1";
	private static final String JS_RETURN_PROMPT = "android.jsReturn";
	
	public JavascriptInterface(WebView webView, Handler handler){
		_handler = handler;
		_webView = webView;
		_webViewClient = new ViewClient();
		_webView.setWebViewClient(_webViewClient);
		_webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
				// Only prompts carrying this exact message are taken over, and defaultValue holds
				// the evaluated expression. confirm ends the prompt without showing a dialog, and
				// every other prompt gets default handling.
				if (JS_RETURN_PROMPT.equals(message)) {
					jsReturn(defaultValue);
					result.confirm("");
					return true;
				}
				return super.onJsPrompt(view, url, message, defaultValue, result);
			}
		});
		WebSettings webSettings = _webView.getSettings();		
		_defaultUserAgent = webSettings.getUserAgentString();		
		webSettings.setJavaScriptEnabled(true);
	}
	public void setInvisible(){
		_webView.setVisibility(View.GONE);
		WebSettings webSettings = _webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadsImagesAutomatically(false);		
	}
	public void setPcAgent(){
		WebSettings webSettings = _webView.getSettings();		
		webSettings.setUserAgentString(userAgent);
	}
	public void setDefaultAgent(){
		WebSettings webSettings = _webView.getSettings();		
		webSettings.setUserAgentString(_defaultUserAgent);
	}
	public String setUrl(String url){
		blnLoad = false;
		_webView.requestFocus(View.FOCUS_DOWN);
		_webView.loadUrl(url);
		// Returns before the new page runs anything, so the value is whatever the last execJs
		// produced.
		return _jsReturn;
	}	
	public void execJs(String js){
		blnReturn = false;
		// Resetting here means a timeout in getJsString yields "" instead of an earlier result.
		_jsReturn = "";
		
		_js = js;
		// Waits for the page to load, polling every 10 ms for at most about 10 s.
		for (int i = 0; blnLoad!=true && i < 1000; i++){
			try{
				Thread.sleep(10);
			} catch(Exception ex){
			}
		}
		_webView.getSettings().setJavaScriptEnabled(true);
		// The expression is spliced in unquoted, so it must be valid JavaScript;
		// execJs("document.title") loads javascript:prompt('android.jsReturn', document.title).
		_webView.loadUrl("javascript:prompt('" + JS_RETURN_PROMPT + "', " + _js + ")");
	}
	
	public String getJsString(){
		int i = 0;
		// Gives up after 100 polls of 10 ms, about 1 s, and then returns whatever _jsReturn holds.
		while(blnReturn!=true){
			try{
				Thread.currentThread().sleep(10);
			} catch(Exception ex){
				
			}
			if ((++i)>=100){
				break;
			}
		}
		return _jsReturn;
	}	
	public void setRunStart(Runnable runStart){
		_runStart = runStart;
	}
	public void setRunEnd(Runnable runEnd) {
		_runEnd = runEnd;
	}	
	public void setRunLoadResource(Runnable runLoadResource){
		_runLoadResource = runLoadResource;
	}
	
	private void jsReturn(String returnValue){
		_jsReturn = returnValue;
		blnReturn = true;
	}
	
	public final class ViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			blnLoad = false;
			super.onPageStarted(view, url, favicon);
			if(_runStart != null)_handler.post(_runStart);
		}

		@Override
		public void onPageFinished(WebView view, String url){
			final String tmp = view.getTitle();
			// A finished page with a null title leaves blnLoad false, so execJs waits its full 10
			// s.
			if(tmp != null)blnLoad = true;
			if (tmp != null && _runEnd != null)_handler.post(_runEnd);			
			super.onPageFinished(view, url);
		}

		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			if(_runLoadResource != null)_handler.post(_runLoadResource);
		}
	}
	
	/**
	 * Drops every reference, so later calls that touch the WebView throw NullPointerException.
	 */
	public void clear(){
		_webView = null;
		_handler = null;
		_webViewClient = null;
		_runStart = null;
		_runEnd = null;
		_runLoadResource = null;
	}
}
