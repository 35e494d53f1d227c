/*
 * Shows a WebView browser for the Rad3 service, starting at the service's terminal number followed
 * by "/menu", with handlers for back, close, home and print buttons. After each page finishes
 * loading, a JavaScript call copies the page body's visible text into PageContentBridge, which is
 * registered under the name INTERFACE. The print handler later reads that text, wraps it to the
 * fiscal printer's line width and sends it as a non-fiscal printout. While a page loads, a
 * progress bar takes the WebView's place.
 */
package pl.com.galnolix.android.andropos.activities;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import fiscal.printer2.PrintLine;
import fiscal.text.StringUtils;
import pl.com.galnolix.android.andropos.R;
import pl.com.galnolix.android.andropos.main.TAppAndroPos;
import app.ui.AppContext;

public class ActivityRad3 extends ActivityBase2 {

	ProgressBar progressBar;
	private WebView webView = null;
	private String homeUrl;
	/**
	 * Holds the last page's body text; it is null until the first page finishes loading.
	 */
	private PageContentBridge pageBridge;

	private class PageContentBridge {
		private String content;

		public PageContentBridge() {}

		/**
		 * The annotation is required for page JavaScript to call this method; it is invoked from
		 * the onPageFinished script.
		 */
		@JavascriptInterface
		public void processContent(String content) {
			this.content = content;
		}

		public String getContent() {
			return this.content;
		}
	}

	private class BrowserClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loads every link inside this same WebView instead of handing it to another app.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Shows the spinner in place of the page while loading; both views are swapped back in
			// onPageFinished.
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
				webView.setVisibility(View.GONE);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The name INTERFACE must match the one passed to addJavascriptInterface in onCreate,
			// or the text never reaches the bridge.
			view.loadUrl("javascript:window.INTERFACE.processContent(document.getElementsByTagName('body')[0].innerText);");
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handle browser's BACK button
	 */
	public void onBtnBrowserBack(View view) {
		// Moves back only within the WebView's own history; on the first page it does nothing.
		if (webView.canGoBack()) {
			webView.goBack();
		}
	}

	/**
	 * Handle browser's CLOSE button
	 */
	public void onBtnBrowserClose(View view) {
		this.onBackPressed();
	}

	/**
	 * Handle browser's HOMEPAGE button
	 */
	public void onBtnBrowserHomepage(View view) {
		// homeUrl is set in onCreate only when the Rad3 service exists, so the same check guards
		// its use here.
		if (TAppAndroPos.getInstance().getRad3Service() != null) {
			webView.loadUrl(homeUrl);
		}
	}

	/**
	 * Handle browser's PRINT button
	 */
	public void onBtnBrowserPrint(View view) {
		// Nothing is printed until a page has delivered its text.
		if (pageBridge != null && pageBridge.getContent() != null) {
			try {
				List<PrintLine> plb = new ArrayList<>();
				// The printer's characters per line set the width each text line is wrapped to.
				int cl = TAppAndroPos.getInstance().getFiscalReceiptPrinter().getPrinter().getCharsPerLine();
				String[] lines = StringUtils.split(pageBridge.getContent(), "\n");
				for (String line : lines) {
					String[] clines = StringUtils.wrap(line, cl);
					for (String cline : clines) {
						// Each piece of a line equal to "Wracaj" prints as a single space; the
						// first other piece, while the list is still empty, becomes the header
						// with both flags true. For "Title\nWracaj\nA", the output is "Title" as
						// the header, then " " and "A" as plain lines; if "Wracaj" comes first, no
						// header line is produced.
						String uline = line.equals("Wracaj") ? " " : cline;
						if (line.equals("Wracaj")) {
							plb.add(new PrintLine(uline, false, false));
						} else if (plb.size() == 0) {
							// Pierwszy wiersz jako naglowek wydruku
							plb.add(new PrintLine(uline, true, true));
						} else {
							plb.add(new PrintLine(uline, false, false));
						}
					}
				}
				// All lines go to the printer in one call, and any failure is shown in an error
				// dialog.
				TAppAndroPos.getInstance().getFiscalReceiptPrinter().getPrinter().printNonFiscalItems(null, plb.toArray(new PrintLine[]{}));
			} catch (Exception ex) {
				AppContext
						.getAlertService()
						.showErrorDialog(this, "Błąd wydruku", ex.getMessage());
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rad3_activity_background);

		// Init UI
		this.progressBar = (ProgressBar) findViewById(R.id.pbLoading);
		this.webView = (WebView) findViewById(R.id.wvRadBrowser);
		this.pageBridge = new PageContentBridge();
		// JavaScript and the bridge are set up before any page loads, so the first onPageFinished
		// script can reach processContent.
		webView.clearHistory();
		webView.getSettings().setAppCacheEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(this.pageBridge, "INTERFACE");
		webView.setWebViewClient(new BrowserClient());

		if (TAppAndroPos.getInstance().getRad3Service() != null) {
			// Without a Rad3 service, no page is loaded and only a warning dialog appears.
			homeUrl = TAppAndroPos.getInstance().getRad3Service().getTerminalNumber() + "/menu";
			webView.loadUrl(homeUrl);
		} else {
			AppContext
					.getAlertService()
					.showErrorDialog(	this,
										getString(R.string.alertUi_warning),
										getString(R.string.activity_rd_notStarted));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
