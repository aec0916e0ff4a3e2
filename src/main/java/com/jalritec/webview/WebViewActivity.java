/*
 * Shows the URL passed in the url extra, which createActivity sets. onCreate wires the header, the
 * WebView and the pull-to-refresh frame before it loads the page. Whatever starts a load, whether
 * the first load, a pull or the right button, its onPageFinished calls refreshComplete and ends
 * the frame's refresh state.
 */
package com.jalritec.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralverio.magiczither.R;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

/**
 * Shows one web page under a PFHeader: the title is the page's title, the left button closes and
 * the right one reloads; pulling the page down reloads it too.
 */
public class WebViewActivity extends Activity implements PFHeader.PFHeaderListener {
    public static final String EXTRA_URL = "url";

    private WebView mWebView;
    private PtrFrameLayout mPtrFrame;

    public static Intent createActivity(Context context, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        final PFHeader header = (PFHeader) findViewById(R.id.header);
        // The title stays empty until the WebChromeClient passes the page's own title.
        header.setDefaultTitle("", null);
        header.setListener(this);

        mWebView = (WebView) findViewById(R.id.webview);
        // WebView keeps JavaScript off by default, so pages need this to run scripts.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                header.setDefaultTitle(title, null);
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // mPtrFrame is set further down, but a page can only finish after loadUrl at the
                // end of onCreate.
                mPtrFrame.refreshComplete();
            }
        });

        PFClassicRefreshHeader refreshHeader = new PFClassicRefreshHeader(this);
        mPtrFrame = (PtrFrameLayout) findViewById(R.id.ptr_frame);
        mPtrFrame.setHeaderView(refreshHeader);
        mPtrFrame.addPtrUIHandler(refreshHeader);
        mPtrFrame.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts a refresh only when the page is scrolled to its very top.
                return mWebView.getScrollY() == 0;
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                mWebView.reload();
            }
        });

        mWebView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
        mWebView.reload();
    }
}
