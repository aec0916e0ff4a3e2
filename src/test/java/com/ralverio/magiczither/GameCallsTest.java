/*
 * Drives the static entry points of MagicZither_Android that the game calls, under Robolectric,
 * and checks what they leave behind: intents started by the activity, dialogs recorded by
 * ShadowDialog, the update version saved in AccountInfoManager, and MobclickAgent log lines. Each
 * test first starts the activity with AppTestSupport.startApp and reads the started intents from
 * that activity's shadow. The expected token and signature are rebuilt here with the JDK's
 * HMAC-SHA1, MD5 and URL-safe Base64, so the encoding chain is checked rather than fixed strings.
 * In the update tests, the saved version carries over from one call to the next, so the order of
 * calls matters.
 */
package com.ralverio.magiczither;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.widget.TextView;

import com.jalritec.dialog.ConfirmDialog;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.Callable;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameCallsTest {
    @Test
    public void storeLinksOpenTheirAddressAndAnEmptyLinkNothing() throws Exception {
        final MagicZither_Android app = AppTestSupport.startApp().get();
        // The test reads this intent only after waitFor sees it queued, so it does not depend on
        // DownloadAPK starting the activity before it returns.
        MagicZither_Android.DownloadAPK(3);
        AppTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        // getNextStartedActivity removes the intent it returns, while peekNextStartedActivity
        // leaves it queued. The checks that follow therefore see only intents started after this
        // point.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://android.myapp.com/myapp/detail.htm?apkName=com.meetfuture.coolkeyboard", store.getDataString());

        MagicZither_Android.toLink("http://example.com/a");
        assertEquals("http://example.com/a", shadowOf(app).getNextStartedActivity().getDataString());
        MagicZither_Android.toLink("");
        // The null here means the empty link started nothing. It holds only because the reads at
        // 46 and 51 already took the earlier intents.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * A new Mac is made for each call, so no key or partial state carries over between calls. Each
     * call returns the 20-byte HMAC-SHA1.
     */
    private static byte[] hmacSha1(byte[] data, byte[] key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return mac.doFinal(data);
    }

    /**
     * The URL-safe encoder keeps '=' padding, so the expected strings include it.
     */
    private static String urlSafe(byte[] data) {
        return java.util.Base64.getUrlEncoder().encodeToString(data);
    }

    @Test
    public void apiTokenAndSignatureAreTheSignedValues() throws Exception {
        // The expected token is built step by step. The URL is Base64-encoded inside JSON with the
        // keys url, appId and apiVersion in that order and no spaces. That JSON is Base64-encoded
        // again, HMAC-signed, and the MAC is encoded once more. Any change to key order or spacing
        // changes the token.
        String json = "{\"url\":\"" + urlSafe("http://api.example.com/v1?q=1".getBytes(StandardCharsets.UTF_8))
                + "\",\"appId\":\"14\",\"apiVersion\":\"2\"}";
        byte[] signed = hmacSha1(urlSafe(json.getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8),
                "YOUR_HMAC_KEY".getBytes(StandardCharsets.UTF_8));
        assertEquals(urlSafe(signed), MagicZither_Android.getApiToken("http://api.example.com/v1?q=1", "14", "2"));

        byte[] data = "payload".getBytes(StandardCharsets.UTF_8);
        byte[] key = "secret".getBytes(StandardCharsets.UTF_8);
        // The signature is the MD5 of the HMAC-SHA1, written as hex. BigInteger(1, …) makes the
        // value non-negative, and %032x pads it to 32 digits, so a digest beginning with byte 0x0a
        // prints as "0a…" rather than "a…".
        byte[] md5 = MessageDigest.getInstance("MD5").digest(hmacSha1(data, key));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), MagicZither_Android.getSignature(data, key));

        // Only null and the zero-length string count as empty; a single space counts as text.
        assertTrue(MagicZither_Android.isEmpty(null));
        assertTrue(MagicZither_Android.isEmpty(""));
        assertFalse(MagicZither_Android.isEmpty(" "));
    }

    /**
     * touchUp sends only an ACTION_UP at (1,1), with no ACTION_DOWN. The required-update button
     * must therefore act on the up event itself. The optional dialog's buttons are clicked with
     * performClick instead.
     */
    private static void touchUp(TextView button) {
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void requiredUpdateCannotBeClosedAndPromptsAgainAfterUpdating() throws Exception {
        MagicZither_Android app = AppTestSupport.startApp().get();
        // With "1" as the last argument the update is required, and a ConfirmDialog with a single
        // button appears.
        MagicZither_Android.showUpdateAppTips("新版本", "请更新", "http://example.com/apk", "2.0", "1");
        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("新版本", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("请更新", ((TextView) dialog.findViewById(R.id.tvContent)).getText().toString());
        // Neither a touch outside the dialog nor the back key closes a required update.
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        TextView update = (TextView) dialog.findViewById(R.id.btnSingle);
        assertEquals("更新", update.getText().toString());
        touchUp(update);
        // Pressing update saves the version and opens the link. Then a new dialog is shown
        // (assertNotSame), so a required update keeps prompting.
        assertEquals("2.0", AccountInfoManager.sharedManager().getUpdateBvrs());
        assertEquals("http://example.com/apk", shadowOf(app).getNextStartedActivity().getDataString());
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());
    }

    @Test
    public void optionalUpdateShowsOnlyForANewVersionAndOnlyUpdateOpensTheLink() throws Exception {
        MagicZither_Android app = AppTestSupport.startApp().get();
        // With "0" the update is optional, and a different layout appears with dialog_content,
        // dialog_cancel and dialog_ensure.
        MagicZither_Android.showUpdateAppTips("新版本", "可以更新", "http://example.com/apk", "2.1", "0");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("可以更新", ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString());
        TextView ignore = (TextView) dialog.findViewById(R.id.dialog_cancel);
        assertEquals("忽略", ignore.getText().toString());
        // Pressing ignore also saves the version, so the same version is not offered again, and no
        // activity starts.
        ignore.performClick();
        assertFalse(dialog.isShowing());
        assertEquals("2.1", AccountInfoManager.sharedManager().getUpdateBvrs());
        assertNull(shadowOf(app).getNextStartedActivity());

        MagicZither_Android.showUpdateAppTips("新版本", "可以更新", "http://example.com/apk", "2.1", "0");
        assertEquals("the saved version, case ignored, shows nothing", dialog, ShadowDialog.getLatestDialog());

        MagicZither_Android.showUpdateAppTips("新版本", "可以更新", "http://example.com/apk", "2.2B", "0");
        dialog = ShadowDialog.getLatestDialog();
        TextView update = (TextView) dialog.findViewById(R.id.dialog_ensure);
        assertEquals("更新", update.getText().toString());
        update.performClick();
        assertEquals("2.2B", AccountInfoManager.sharedManager().getUpdateBvrs());
        assertEquals("http://example.com/apk", shadowOf(app).getNextStartedActivity().getDataString());
        // "2.2b" matches the saved "2.2B" when case is ignored, so no new dialog appears and the
        // latest one is still the same.
        MagicZither_Android.showUpdateAppTips("新版本", "可以更新", "http://example.com/apk", "2.2b", "0");
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void pauseAndResumeFollowTheActivityAndAnalyticsSessions() throws Exception {
        // startApp already resumed the activity once. That is where the first "session start"
        // below comes from.
        ActivityController<MagicZither_Android> controller = AppTestSupport.startApp();
        assertFalse(MagicZither_Android.isPaused);
        controller.pause();
        assertTrue(MagicZither_Android.isPaused);
        controller.resume();
        assertFalse(MagicZither_Android.isPaused);
        StringBuilder sessions = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
            // split(":")[0] drops the activity class name after the colon, so the order of events
            // is compared: start at launch, end at pause, start at resume.
            sessions.append(item.msg.split(":")[0]).append(';');
        }
        assertEquals("session start;session end;session start;", sessions.toString());
    }
}
