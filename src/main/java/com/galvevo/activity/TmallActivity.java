/*
 * Shows the points shop web page, loaded with the stored token appended as the query parameter t.
 * JavaScript is enabled, and an object exposed to the page as "closeWeb" lets the page finish this
 * activity with RESULT_OK. The progress bar appears only until the first page finishes, because
 * each finished page increments count and the bar stays hidden once count is nonzero. The back key
 * either asks the page to close itself through a script call or closes the activity directly,
 * depending on the current URL.
 */
package com.galvevo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvevo.App;
import com.galvevo.R;
import com.galvevo.mode.CheckState;
import com.galvevo.service.PreferencesService;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.SystemUtil;

public class TmallActivity extends Activity {
    private WebView webView;
	private LinearLayout ll_title;
	private ProgressBar progressBar1;
	/**
	 * Number of pages finished so far, incremented by MyViewPager's onPageFinished and read by the
	 * progress callback.
	 */
	private int count = 0;

	@SuppressLint({"JavascriptInterface", "AddJavascriptInterface", "SetJavaScriptEnabled"})
	@Override
    protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_web);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ManageUtil.addActivity(TmallActivity.this);//添加当前activity
		SystemUtil.setWindowStatusBarColor(this, R.color.colorMain);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);    //设置竖屏显示

		if (App.flag == -1) {
			ManageUtil.protectApp(TmallActivity.this);
		}
		CheckState.check99(TmallActivity.this, HomeActivity.token);

		PreferencesService preferencesService = new PreferencesService(this);
		final String token = (String) preferencesService.getPreferences().get("token");

		initViews();

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}

			@Override //监听进度条加载进度
			public void onProgressChanged(WebView webView, int progress) {
				// For example, a second page loading at 40% with count already 1 keeps the bar
				// hidden.
				if (progress < 100 && count == 0) {  //count == 0 在没有加载完成之前一直显示
					progressBar1.setVisibility(View.VISIBLE);
					progressBar1.setProgress(progress);
				} else {
					progressBar1.setVisibility(View.GONE);
				}
			}
		});

		// The page calls closeWeb on the object registered under this name to end the activity.
		webView.addJavascriptInterface(new JsInterface(), "closeWeb");

		webView.loadUrl("https://edu.example/pub/shop?t=" + token);
		webView.setWebViewClient(new MyWebViewClient());
    }

	private void initViews() {
		webView = (WebView)findViewById(R.id.webView);
		ll_title = (LinearLayout) findViewById(R.id.ll_title);
		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);

		TextView tv_pageName = (TextView) findViewById(R.id.tv_pageName);
		tv_pageName.setText("积分商城");

		webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
	}

	/**
	 * Sets RESULT_OK with an empty intent, then finishes.
	 */
	private final class JsInterface {
		@JavascriptInterface
		public void closeWeb() {
			Intent intent = new Intent();
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	private class MyWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {  //页面加载完成时调用
			super.onPageFinished(view, url);
			count ++;
			// The title bar is hidden for good after the first page load completes.
			ll_title.setVisibility(View.GONE);   //加载完成之后隐藏，防止加载完成刷新的时候再次显示
		}

		@Override
		//使得在WebView内打开新的链接
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loads every link in this WebView and returns true, so no other app opens it.
			view.loadUrl(url);
			return true;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			String url = webView.getUrl();
			// A URL still containing the shop path splits into two parts and closes directly. Any
			// other URL splits into one part, so the page's own close script is run and the key is
			// consumed. A null URL uses a two-element array and also closes directly.
			String[] split = url == null ? new String[2] : url.split("pub/shop\\?t=");
			if (split.length <= 1) {
				webView.post(() -> webView.loadUrl("javascript:autoc.wv.close();"));
				return true;
			} else {
				new JsInterface().closeWeb();
			}
		}
		// After a direct close the back key still reaches the default handler.
		return super.onKeyDown(keyCode, event);
	}
}
