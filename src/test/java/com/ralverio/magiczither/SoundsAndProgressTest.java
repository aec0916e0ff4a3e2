/*
 * Checks the static sound and progress-dialog calls of MagicZither_Android. Before each test, the
 * media volume is set to half its maximum and the static SoundPool field sp is read by reflection.
 * Each test can then read playbacks from its ShadowSoundPool. playedOnce requires exactly one
 * playback per expected resource, at the media volume ratio on both channels. The progress tests
 * reach the static dialog field by reflection and poll until the dialog is shown or dismissed.
 */
package com.ralverio.magiczither;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class SoundsAndProgressTest {
    private MagicZither_Android app;
    private ShadowSoundPool sounds;

    @Before
    public void start() throws Exception {
        app = AppTestSupport.startApp().get();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Integer division sets the volume. For a maximum of 15, the volume becomes 7 and the
        // expected ratio is 7/15 ≈ 0.4667.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
        Field pool = MagicZither_Android.class.getDeclaredField("sp");
        pool.setAccessible(true);
        // sp is a static field, hence get(null). It is read after startApp has run.
        sounds = shadowOf((SoundPool) pool.get(null));
    }

    private float volumeRatio() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        return (float) audio.getStreamVolume(AudioManager.STREAM_MUSIC) / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * A second playback of the same resource fails the size check. The left and right volumes must
     * both equal the current stream ratio.
     */
    private ShadowSoundPool.Playback playedOnce(int resId) {
        List<ShadowSoundPool.Playback> plays = sounds.getResourcePlaybacks(resId);
        assertEquals(1, plays.size());
        assertEquals(volumeRatio(), plays.get(0).leftVolume, 1e-6);
        assertEquals(volumeRatio(), plays.get(0).rightVolume, 1e-6);
        return plays.get(0);
    }

    @Test
    public void zitherStringsPlayTheirForteOrPorteSoundAtTheMediaVolumeAndRate() {
        // Examples of the string mapping: 0 gives forte_1_1, porte 5 gives porte_2_1, and 20 with
        // a pitch gives forte_5_1. The pitch is passed on as the playback rate.
        MagicZither_Android.playSoundOfXian(0);
        assertEquals(1f, playedOnce(R.raw.forte_1_1).rate, 0);
        MagicZither_Android.playSoundOfXianPorte(5);
        assertEquals(1f, playedOnce(R.raw.porte_2_1).rate, 0);
        MagicZither_Android.playSoundOfXianWithPitch(20, 1.5f);
        assertEquals(1.5f, playedOnce(R.raw.forte_5_1).rate, 0);
        MagicZither_Android.playSoundOfXianWithPitch(0, 1.5f);
        assertFalse("0 is below the checked range", sounds.wasResourcePlayed(R.raw.forte_1_2));
    }

    @Test
    public void pianoAndSongBookPlayTheirMappedSounds() {
        MagicZither_Android.playSoundOfPiano(15);
        playedOnce(R.raw.res_2);
        MagicZither_Android.playSoundOfSongBook(2);
        playedOnce(R.raw.res_3);
        MagicZither_Android.playPianoKeyWithPitch(10, 1.5f);
        // For the pitched piano key, a pitch of 1.5 gives a rate of 0.75, half the pitch passed
        // in. Key 10 maps to res_8, while piano 15 maps to res_2 and song book 2 maps to res_3.
        assertEquals(0.75f, playedOnce(R.raw.res_8).rate, 0);
    }

    @Test
    public void numbersOutsideTheCheckedRangesPlayNothing() {
        // Each of these numbers is rejected: 0 and 26 for the piano, 1 and 46 for the song book,
        // 21 for the strings, and 2 and 47 for the pitched key.
        MagicZither_Android.playSoundOfPiano(0);
        MagicZither_Android.playSoundOfPiano(26);
        MagicZither_Android.playSoundOfSongBook(1);
        MagicZither_Android.playSoundOfSongBook(46);
        MagicZither_Android.playSoundOfXianWithPitch(21, 1f);
        MagicZither_Android.playSoundOfXian(21);
        MagicZither_Android.playSoundOfXianPorte(21);
        assertFalse(sounds.wasResourcePlayed(R.raw.forte_5_1));
        MagicZither_Android.playPianoKeyWithPitch(2, 1f);
        MagicZither_Android.playPianoKeyWithPitch(47, 1f);
        for (int n = 1; n <= 46; n++) {
            // Looks up res_1 to res_46 by name, so a numbered resource played by any of the calls
            // above fails here.
            int resId = app.getResources().getIdentifier("res_" + n, "raw", app.getPackageName());
            assertFalse("res_" + n, sounds.wasResourcePlayed(resId));
        }
        // 45 is still played and maps to res_46, one above its number, as 2 maps to res_3.
        MagicZither_Android.playSoundOfSongBook(45);
        playedOnce(R.raw.res_46);
    }

    private ProgressDialog progressShown() throws Exception {
        // The dialog is not checked right after showProgress returns; waitFor polls until a
        // ProgressDialog is recorded.
        MagicZither_Android.showProgress(0);
        AppTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof ProgressDialog;
            }
        });
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void loadingDialogShowsAndHideProgressDismissesIt() throws Exception {
        // as at a fresh start, no dialog has been shown yet: hideProgress has nothing to dismiss
        Field shown = MagicZither_Android.class.getDeclaredField("dialog");
        shown.setAccessible(true);
        // Clearing the static field makes hideProgress run with no dialog, and settle lets any
        // posted work run. The test would fail if that path threw.
        shown.set(null, null);
        MagicZither_Android.hideProgress(0);
        AppTestSupport.settle(50);

        final Dialog dialog = progressShown();
        assertTrue(dialog.isShowing());
        assertEquals("加载中", shadowOf(dialog).getTitle().toString());
        assertEquals("请稍候……", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        MagicZither_Android.hideProgress(0);
        AppTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !dialog.isShowing();
            }
        });
    }

    @Test
    public void theEndOfSoundLoadingDismissesTheLoadingDialog() throws Exception {
        Dialog dialog = progressShown();
        // The check runs right after initSound returns, with no wait, so the dismissal happens
        // within that call.
        app.initSound();
        assertFalse(dialog.isShowing());
    }
}
