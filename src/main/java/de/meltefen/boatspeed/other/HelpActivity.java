package de.meltefen.boatspeed.other;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.webkit.WebViewAssetLoader;

import app.ui.BoatSpeedActivity;
import app.ui.WindSettings;

import de.meltefen.boatspeed.R;

import app.help.HelpMenu;

public class HelpActivity extends BoatSpeedActivity {
	
	class JsBridge {
		
		@JavascriptInterface
        public void pageLoaded(String topic) {
			AppLog.logDebug("Page Loaded: " + topic);
			if (topic != null) {
				// Turns the page path into a topic key, e.g. "/assets/wind.html" becomes "wind";
				// every occurrence of either text is removed.
				String shortTopic = topic.replace("/assets/", "").replace(".html", "");
				helpMenuHelper.setCurrentTopic(shortTopic);
			}
        }

		@JavascriptInterface
        public void resetLanguage() {
			AppLog.logDebug("resetLanguage: ");
			// JavascriptInterface methods run on a WebView background thread, so clearing cookies
			// and reloading is posted to the view's thread.
			webView.post(this::clearAndReload);
        }
		
		private void clearAndReload() {
			clearCookies();
			// restartActivity is overridden below to reload the WebView, so a cleared language
			// cookie takes effect without recreating the activity.
			restartActivity();
		}
	}

	private WebView webView;
	private String baseUrl;
	
	private HelpMenu helpMenuHelper = new HelpMenu();

	/**
	 * Client for devices before Lollipop, where help pages are plain file URLs.
	 */
	private WebViewClient createFileClient() {
	    return new WebViewClient() {
	
			@Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url != null && url.startsWith("file:///android_asset/")) {
					url = url.endsWith(".html") ? url : url + ".html";
					view.loadUrl(url);
				} else {
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				}
				return true;
	        }
	      };
	}

	/**
	 * Requests under the loader's /assets/ path are answered from the APK assets; for others the
	 * loader returns null and the WebView fetches them normally.
	 */
	private WebViewClient createAssetClient() {
		final WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
	            .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this)) 
	            .build();
		return new WebViewClient() {
			
	        @Override
	        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
	            return assetLoader.shouldInterceptRequest(request.getUrl());
	        }

	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
	            // The app's own pages load here; any other link opens in the browser.
	            if (request.getUrl().toString().startsWith(baseUrl)) {
	                // False lets the WebView load the app's own page itself.
	                return false;
	            }
	            startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
	            return true;
	        }
	    };
	}

	@Override
	public void restartActivity() {
		webView.reload();
	}

	/**
	 * Opens the homepage.
	 */
	public void openVersionLink() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WindSettings.getHomepageUrl())));
	}

	/**
	 * Opens the help on the homepage.
	 */
	public void openOnlineHelp() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WindSettings.getHomepageUrl() + "/help/")));
	}

	/**
	 * The pages read this cookie and show their untranslated text; resetLanguage clears it again.
	 */
	public void showOriginalLanguage() {
		// The cookie is scoped to baseUrl, the origin the pages are served from; flush writes it
		// to storage straight away.
		CookieManager.getInstance().setCookie(baseUrl, "language=original");
		CookieManager.getInstance().flush();
	}

	public void clearCookies() {
		// removeAllCookies and flush exist only from API 21, so older devices keep their cookies.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CookieManager.getInstance().removeAllCookies(null);
			CookieManager.getInstance().flush();
		}
	}
	
	public void showPage (String page) {
		Bundle bundle = new Bundle();
        bundle.putString("help_page", page);
        analytics.logEvent("select_content", bundle);
		webView.loadUrl(baseUrl + page);
	}

    @SuppressLint("SetTextI18n")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.help);
		layoutStub.setLayoutResource(R.layout.activity_help);
		layoutStub.inflate();

		TextView textVersion = findViewById(R.id.textVersion);
		if (textVersion != null) {
			textVersion.setText("BoatSpeed Version 1.12.0");
			textVersion.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openVersionLink();
				}
			});
		}
		
		webView = findViewById(R.id.webView);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAllowFileAccessFromFileURLs(true);
		webView.getSettings().setJavaScriptEnabled(true);
		// The bridge is added before the first loadUrl so the first page's script can already call
		// window.Android.
		webView.addJavascriptInterface(new JsBridge(), "Android");
		
		final Intent intent = getIntent();
		String otherPage = null;
		if (intent != null && intent.getStringExtra("HELP_PAGE") != null) {
			otherPage = intent.getStringExtra("HELP_PAGE");
		}

		otherPage = otherPage != null? otherPage: "index.html";
		// baseUrl has to match the chosen client, because the asset client compares links against
		// it to decide what stays in the WebView.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.setWebViewClient(createAssetClient());
			baseUrl = "https://appassets.androidplatform.net/assets/";
		} else {
			webView.setWebViewClient(createFileClient());
			baseUrl = "file:///android_asset/";
		}

		showPage(otherPage);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		helpMenuHelper.populateMenu(menu, getResources());
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// HelpMenu handles its own topic items; anything it does not consume goes to the base
		// class.
		if (helpMenuHelper.onMenuItemSelected(item, this)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected int[] getDisabledMenuIds() {
		return new int[] { R.id.menu_help };
	}
}
