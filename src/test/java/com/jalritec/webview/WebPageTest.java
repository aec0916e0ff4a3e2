/*
 * Opens WebViewActivity as MagicZither_Android.transWith starts it, and checks the page's loaded
 * URL, header title, pull-to-refresh and header buttons under Robolectric. Web view callbacks are
 * fired by hand through the clients the shadow holds, and the refresh animation is stepped with
 * frames because it keeps posting itself.
 */
package com.jalritec.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralverio.magiczither.AppTestSupport;
import com.ralverio.magiczither.MagicZither_Android;
import com.ralverio.magiczither.R;

import java.time.Duration;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    /**
     * Reads the refresh header's state text: the first TextView, depth first, whose text is longer
     * than one character, or null if there is none.
     */
    private static String label(View view) {
        View text = AppTestSupport.findView(view, v -> v instanceof TextView && ((TextView) v).getText().length() > 1);
        return text == null ? null : ((TextView) text).getText().toString();
    }

    /** Runs the pull animation's frames: it posts itself with no delay, so idling would never end. */
    private static void frames() {
        // 200 steps of 10 ms give two seconds of clock time, with one queued task run per step.
        for (int frame = 0; frame < 200; frame++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    @Test
    public void transWithOpensThePageUnderItsHeaderWithPullToRefresh() throws Exception {
        MagicZither_Android app = AppTestSupport.startApp().get();
        MagicZither_Android.transWith("http://example.com/news");
        // transWith starts the page through the app, so the intent is read back from the app's
        // shadow and then used to build the activity.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView web = (WebView) page.findViewById(R.id.webview);
        assertEquals("http://example.com/news", shadowOf(web).getLastLoadedUrl());
        // The title from the chrome client is shown in the header's title view.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "今日新闻");
        assertEquals("今日新闻", ((TextView) page.findViewById(R.id.header_stv_title)).getText().toString());

        PtrFrameLayout ptr = (PtrFrameLayout) page.findViewById(R.id.ptr_frame);
        PFClassicRefreshHeader header = (PFClassicRefreshHeader) ptr.getHeaderView();
        // A refresh reloads the web view once, and the header shows its refreshing text until the
        // page reports it has finished.
        ptr.autoRefresh(false);
        frames();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertEquals("正在刷新…", label(header));
        // onPageFinished ends the refresh; after more frames the header shows its pull text again.
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://example.com/news");
        frames();
        assertFalse(ptr.isRefreshing());
        assertEquals("下拉刷新", label(header));

        // The right header button reloads again, and the left one finishes the page.
        page.findViewById(R.id.head_button_right).performClick();
        assertEquals(2, shadowOf(web).getReloadInvocations());
        page.findViewById(R.id.head_button_left).performClick();
        assertTrue(page.isFinishing());
    }
}
