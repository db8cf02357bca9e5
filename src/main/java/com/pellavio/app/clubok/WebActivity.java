/*
 * Hosts a WebView that opens the url and title passed in the launching Intent and keeps its own
 * back history of page changes. HelloWebViewClient loads every link inside the view. When the part
 * before any query string differs from cr_url, it stores the old URL under "url" plus
 * current_title and raises the counter. Back and the toolbar home button walk that map down until
 * current_title is 1, then leave. Downloads go to another app through ACTION_VIEW.
 */
package com.pellavio.app.clubok;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class WebActivity extends AppCompatActivity {
    /**
     * URL of the page currently shown, and the comparison point for deciding whether a link starts
     * a new history entry.
     */
    String cr_url;
    ProgressDialog prog;
    WebView webview;
    String title;
    ProgressBar pb;
    String Userid;
    String status = "";
    /**
     * Keys "url1", "url2" and so on hold the page to return to from the next level up;
     * current_title is the level shown, starting at 1.
     */
    Map<String, String> backurl;
    Map<String, String> backtitle;
    int current_title = 1;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        backurl = new HashMap();
        backtitle = new HashMap();
        prog = new ProgressDialog(this);
        prog.setMessage(getString(R.string.please_wai));
        prog.setIndeterminate(true);
        webview = (WebView) findViewById(R.id.web_view);
        pb = (ProgressBar) findViewById(R.id.pb);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        webview.setWebChromeClient(new WebChromeClient() {
            // The bar shows during any load and hides once progress reaches 100.
            public void onProgressChanged(WebView view, int newProgress) {
                try {
                    pb.setVisibility(View.VISIBLE);
                    if (newProgress == 100) {
                        pb.setVisibility(View.GONE);
                    }
                } catch (Exception Ex) {
                }
            }
        });
        webview.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are not handled in the view; the URL is offered to any app that can
                // view it, and a toast covers the case where none can.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(WebActivity.this, "No app found to open this file", Toast.LENGTH_LONG).show();
                }
            }
        });
        webview.setWebViewClient(new HelloWebViewClient());
        webview.getSettings().setJavaScriptEnabled(true);
        title = getIntent().getStringExtra("title");
        cr_url = getIntent().getStringExtra("url");
        setTitle(title);
        webview.loadUrl(cr_url);
    }

    @Override
    public void onBackPressed() {
        // Example: start on A at level 1 and tap a link to B, which stores url1 = A and moves to
        // level 2; back lowers the level to 1 and reloads A.
        if (current_title > 1) {
            current_title--;
            // cr_url is reset to the restored page so the next link compares against it.
            webview.loadUrl(cr_url = backurl.get("url" + current_title));
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Mirrors onBackPressed; returning true skips the superclass while there is still
            // history to walk.
            if (current_title > 1) {
                current_title--;
                webview.loadUrl(cr_url = backurl.get("url" + current_title));
                return true;
            } else {
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private class HelloWebViewClient extends WebViewClient {
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading here and returning true keeps every link inside this WebView instead of an
            // external browser.
            view.loadUrl(url);
            // Only a change of page (ignoring the query string) adds a back-history entry
            if (!cr_url.split("\\?")[0].equals(url.split("\\?")[0])) {
                // Example: moving from "p?x=1" to "p?x=2" shares the path "p", so no entry is
                // stored and the level stays the same.
                backurl.put("url" + current_title, cr_url);
                cr_url = url;
                current_title++;
            }

            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            AlertDialog.Builder builder = new AlertDialog.Builder(WebActivity.this);

            builder.setMessage(R.string.notification_error_ssl_cert_invalid);
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
}
