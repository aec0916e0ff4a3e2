/*
 * Checks the online message shown at startup and the two ad views. The online-message tests write
 * MobclickAgent's config preferences before startApp. They then read the AlertDialog, the browser
 * intent and the version saved in the app's "data" preferences. The ad tests search the view tree
 * for the AdView and toggle the "adsPayed" preference. They drive the box ad's slide-in and its
 * timed hide with AppTestSupport.settle and waitFor.
 */
package com.ralverio.magiczither;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.umeng.analytics.MobclickAgent;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OnlineMessageAndAdsTest {
    /**
     * Writes the four keys read through getConfigParams; only the notification flag and the
     * version vary between tests. commit writes synchronously, so the values are stored before the
     * next startApp.
     */
    private static void onlineParams(String notification, String version) {
        RuntimeEnvironment.getApplication().getSharedPreferences(MobclickAgent.CONFIG_PREFS, Context.MODE_PRIVATE).edit()
                .putString("is_notification_umeng", notification).putString("version_umeng", version)
                .putString("welcome_umeng", "新版本上线了").putString("link_umeng", "http://example.com/news").commit();
    }

    @Test
    public void newOnlineMessageShowsOnceAndItsLinkOpensInTheBrowser() throws Exception {
        onlineParams("YES", " 2.5 ");
        MagicZither_Android app = AppTestSupport.startApp().get();

        AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message.isShowing());
        assertEquals("新消息", shadowOf(message).getTitle().toString());
        assertEquals("新版本上线了", ((TextView) message.findViewById(android.R.id.message)).getText().toString());
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.settle(50);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/news", browser.getDataString());
        // When no resolver has been set up, the link opens with an explicit component for the
        // stock browser.
        assertEquals("com.android.browser.BrowserActivity", browser.getComponent().getClassName());
        assertEquals(2.5f, app.getSharedPreferences("data", Context.MODE_PRIVATE).getFloat("version_umeng", 0), 0);

        // reset clears the recorded dialogs, so the null at 272 means the second start showed
        // nothing for the version 2.5 already saved.
        ShadowDialog.reset();
        AppTestSupport.startApp();
        assertNull("the same version shows once", ShadowDialog.getLatestDialog());

        // on a phone without the stock browser, another one opens the link
        onlineParams("YES", "3");
        // Version "3" is newer than the saved 2.5, so the message shows again. With
        // checkActivities(true), Robolectric refuses intents that no activity resolves, and only
        // the added browser resolves the plain link. The intent recorded at 286 therefore has no
        // component.
        shadowOf(app.getApplication()).checkActivities(true);
        ResolveInfo otherBrowser = new ResolveInfo();
        otherBrowser.activityInfo = new ActivityInfo();
        otherBrowser.activityInfo.packageName = "org.other.browser";
        otherBrowser.activityInfo.name = "org.other.browser.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/news")), otherBrowser);
        MagicZither_Android phone = AppTestSupport.startApp().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.settle(50);
        browser = shadowOf(phone).getNextStartedActivity();
        assertEquals("http://example.com/news", browser.getDataString());
        assertNull(browser.getComponent());
    }

    @Test
    public void noOnlineMessageWhenNotificationIsOff() throws Exception {
        // "NO" turns the message off even though version 9 is newer than anything saved.
        onlineParams("NO", "9");
        AppTestSupport.startApp();
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Walks the view tree with the predicate; when no AdView is found, this returns null, as the
     * check at 311 relies on.
     */
    private static AdView findAd(View view) {
        return (AdView) AppTestSupport.findView(view, v -> v instanceof AdView);
    }

    @Test
    public void unpaidShowsTheTopBannerAndPaidShowsNone() throws Exception {
        MagicZither_Android app = AppTestSupport.startApp().get();
        AdView banner = findAd(app.getWindow().getDecorView());
        // 320 dp becomes pixels through the density; for example, a density of 1.5 gives 480. The
        // tolerance of 1 covers the AdView truncating the size to an int.
        assertEquals(320 * app.getResources().getDisplayMetrics().density, banner.getLayoutParams().width, 1);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // The paid flag is read when the activity starts, so a second activity is started to see
        // its effect.
        app.getSharedPreferences("iapPayed", Context.MODE_PRIVATE).edit().putBoolean("adsPayed", true).commit();
        MagicZither_Android paid = AppTestSupport.startApp().get();
        assertNull(findAd(paid.getWindow().getDecorView()));
    }

    @Test
    public void boxAdSlidesInAndIsHiddenEightSecondsAfterItArrives() throws Exception {
        ActivityController<MagicZither_Android> controller = AppTestSupport.startApp();
        final MagicZither_Android app = controller.get();
        ViewGroup content = (ViewGroup) app.findViewById(android.R.id.content);
        int before = content.getChildCount();
        // addAdmobAd appends one LinearLayout to the content view; its index is the old child
        // count.
        app.addAdmobAd();
        final LinearLayout box = (LinearLayout) content.getChildAt(before);
        final AdView ad = (AdView) box.getChildAt(0);
        assertEquals(250 * app.getResources().getDisplayMetrics().density, ad.getLayoutParams().height, 1);
        Animation slide = box.getAnimation();
        assertEquals(2000, slide.getDuration());
        assertFalse(slide.hasStarted());
        long loaded = System.currentTimeMillis();
        AppTestSupport.settle(10);
        // loadAd posts onReceiveAd to the main looper, so the slide-in starts only once settle
        // runs that posted task.
        assertTrue("the slide-in starts once the ad is received", slide.hasStarted());
        ad.loadAd(new AdRequest());
        AppTestSupport.settle(10);

        AppTestSupport.settle(7000);
        assertEquals(View.VISIBLE, ad.getVisibility());
        AppTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ad.getVisibility() == View.INVISIBLE;
            }
        });
        // loaded is taken before the ad arrives, so the elapsed time is a lower bound. The ad must
        // stay visible for at least 8000 ms.
        assertFalse(System.currentTimeMillis() - loaded < 8000);

        // the timer repeats every 8 s until the app is destroyed
        controller.pause().stop().destroy();
    }
}
