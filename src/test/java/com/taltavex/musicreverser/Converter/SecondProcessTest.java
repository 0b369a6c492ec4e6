/*
 * Robolectric tests that drive SecondProcess through its buttons: picking a file, Start Engine,
 * play and stop, and share, plus the byte-level helpers the pipeline uses. The helpers build on
 * each other: open launches the screen for an MP3 Girl, pick feeds a file back as the picker
 * would, startEngine picks and then pumps the main looper until the progress dialog is gone, and
 * reversed writes a half-tone, half-silence WAV and runs it through the engine. Results are read
 * back from the public Documents/MusicReverser folder, where the screen writes tone.mp3, and from
 * the newest snackbar.
 */
package com.taltavex.musicreverser.Converter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.nononsenseapps.filepicker.FilePickerActivity;
import com.taltavex.musicreverser.R;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SecondProcessTest {
    /**
     * Sample rate of the generated WAV. RATE/2 = 8000 samples is half a second, which is both the
     * length of the tone and the split point when the decoded MP3 is measured.
     */
    static final int RATE = 16000;

    /**
     * Resolves a name inside MusicReverser under the public Documents directory, the folder where
     * the screen starts the picker and writes its output.
     */
    static File inFolder(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "MusicReverser/" + name);
    }

    /**
     * setup() runs create, start and resume, so each test gets a resumed screen built from the
     * intent that getLaunchIntent makes.
     */
    static SecondProcess open() {
        return Robolectric.buildActivity(SecondProcess.class,
                SecondProcess.getLaunchIntent(RuntimeEnvironment.getApplication(), new Girl("MP3", R.drawable.format)))
                .setup().get();
    }

    /** Text of the newest snackbar on the screen's coordinator, once an older one has made way. */
    public static String snackbar(Activity activity) {
        // Advancing a second of main-looper time lets queued snackbar show and dismiss steps
        // finish before the coordinator is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewGroup coordinator = activity.findViewById(R.id.coordinator);
        // The last child is the most recently added view; if it holds no snackbar_text view, the
        // method returns null instead of failing.
        View text = coordinator.getChildAt(coordinator.getChildCount() - 1).findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }

    /** Hands a file to the screen the way the picker returns it. */
    static void pick(SecondProcess activity, File file) {
        // Request code 1 is the code the fab's picker request uses. The file's absolute path is
        // appended to the provider's /root URI, and the tests depend on the screen reading the
        // file back from that URI.
        activity.onActivityResult(1, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.taltavex.musicreverser.provider/root" + file.getAbsolutePath())));
    }

    /** Picks the file, presses Start Engine and waits until the chain's last progress dialog is gone. */
    static void startEngine(SecondProcess activity, File file) throws Exception {
        pick(activity, file);
        activity.findViewById(R.id.success_button).performClick();
        // Polls at most 1200 times at 50 ms each, about a minute. Each round idles the main looper
        // so callbacks posted by the background work run. The condition is checked before the
        // first sleep, so the loop ends at once if no dialog is showing.
        for (int i = 0; i < 1200 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Picks tone.wav (half a second of tone, then silence) and reverses it. */
    static SecondProcess reversed() throws Exception {
        SecondProcess activity = open();
        // 2 * RATE bytes is one second of 16000 two-byte samples, all zero at first.
        byte[] pcm = new byte[2 * RATE];
        // Only the first 8000 samples get a sine of amplitude 10000, each stored as two
        // little-endian bytes at offset 2*i, so the second half stays silent.
        for (int i = 0; i < RATE / 2; i++) {
            System.arraycopy(SecondProcess.intToLittleEndian((int) (10000 * Math.sin(i * 0.2)), 2), 0, pcm, 2 * i, 2);
        }
        // The header that rawToWav writes carries sampleRate, as the last test shows, so the rate
        // is set before the call.
        activity.sampleRate = RATE;
        File tone = new File(activity.getCacheDir(), "tone.wav");
        Files.write(tone.toPath(), activity.rawToWav(pcm));
        startEngine(activity, tone);
        return activity;
    }

    @Test
    public void fabPicksAFileOfTheAppFolder() throws Exception {
        SecondProcess activity = open();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File song = inFolder("song.wav");
        // The folder may not exist yet; the two-byte file only has to exist so that it shows up in
        // the picker.
        song.getParentFile().mkdirs();
        Files.write(song.toPath(), new byte[2]);
        activity.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The request must use code 1, allow a single file only, forbid creating folders and start
        // in the app folder. Each getBooleanExtra defaults to true, so a missing extra fails the
        // test.
        assertEquals(1, request.requestCode);
        assertFalse(request.intent.getBooleanExtra("android.intent.extra.ALLOW_MULTIPLE", true));
        assertFalse(request.intent.getBooleanExtra("nononsense.intent.ALLOW_CREATE_DIR", true));
        assertEquals(song.getParent(), request.intent.getStringExtra("nononsense.intent.START_PATH"));

        // Runs the real picker on the screen's own request, clicks the song.wav row and then OK.
        // Its result code and intent are passed back through onActivityResult, and the screen
        // reports the chosen path in a snackbar.
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, request.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup list = picker.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(android.R.id.text1);
            if (name.getText().toString().equals("song.wav")) {
                list.getChildAt(i).performClick();
            }
        }
        picker.findViewById(com.nononsenseapps.filepicker.R.id.nnf_button_ok).performClick();
        activity.onActivityResult(1, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(song.getPath(), snackbar(activity));
    }

    @Test
    public void startEngineWritesTheReversedMp3() throws Exception {
        SecondProcess activity = open();
        // Start Engine without a picked file only shows a hint and leaves engineNotStarted true.
        activity.findViewById(R.id.success_button).performClick();
        assertEquals("Please Pick a music file", snackbar(activity));
        assertTrue(activity.engineNotStarted);
        // An empty file, and later a PNG copied from the format drawable, must each fail to open
        // as music and leave reverseDone false.
        File empty = new File(activity.getCacheDir(), "empty.wav");
        empty.createNewFile();
        startEngine(activity, empty);
        assertEquals("Could not open this music file", snackbar(activity));
        File cover = new File(activity.getCacheDir(), "cover.png");
        Files.write(cover.toPath(), activity.getResources().openRawResource(R.drawable.format).readAllBytes());
        startEngine(activity, cover);
        assertEquals("Could not open this music file", snackbar(activity));
        assertFalse(activity.reverseDone);

        activity = reversed();
        assertEquals("Well-Done File is Reversed !", snackbar(activity));
        // After a successful run, the intermediate ConvertedMusic.wav and temporary.wav are not
        // left in the app folder; only tone.mp3 is read back.
        assertFalse(inFolder("ConvertedMusic.wav").exists());
        assertFalse(inFolder("temporary.wav").exists());
        // Loudness of the first and second half of the mp3: silence first, then the tone.
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(inFolder("tone.mp3"));
        grabber.start();
        double[] halves = new double[2];
        int position = 0;
        // grabSamples returns null at the end of the stream. Each frame's first buffer is read as
        // 16-bit values. The position counter splits them with min(1, position / 8000): for
        // example 7999 goes to halves[0], while 8000 and 20000 both go to halves[1].
        for (Frame frame; (frame = grabber.grabSamples()) != null; ) {
            ShortBuffer samples = (ShortBuffer) frame.samples[0];
            while (samples.hasRemaining()) {
                halves[Math.min(1, position++ / (RATE / 2))] += Math.abs(samples.get());
            }
        }
        grabber.stop();
        // The second half must be more than 20 times louder than the first, which shows that the
        // silence now comes first. The message prints both sums when the check fails.
        assertTrue(Arrays.toString(halves), halves[1] > 20 * halves[0]);
    }

    @Test
    public void playStartsTheMp3OnceReversedAndStopEndsIt() throws Exception {
        SecondProcess activity = open();
        // Play before any reversal only shows a hint.
        activity.findViewById(R.id.clicktoplay).performClick();
        assertEquals("Please first Start Engine", snackbar(activity));

        activity = reversed();
        DataSource mp3 = DataSource.toDataSource(inFolder("tone.mp3").getPath());
        // ShadowMediaPlayer needs media info registered for a data source before preparing it can
        // succeed; here that is a duration of 1000 ms with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(mp3, new ShadowMediaPlayer.MediaInfo(1000, 0));
        activity.findViewById(R.id.clicktoplay).performClick();
        assertEquals(mp3, shadowOf(activity.myPlayer).getDataSource());
        MediaPlayer first = activity.myPlayer;
        // A second press must end the first player (state END) and leave a new one playing.
        activity.findViewById(R.id.clicktoplay).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(activity.myPlayer.isPlaying());

        activity.findViewById(R.id.clicktostop).performClick();
        assertEquals("Stopping.", snackbar(activity));
        // After stop, myPlayer may be null or merely not playing; the assertion accepts both.
        assertFalse(activity.myPlayer != null && activity.myPlayer.isPlaying());
    }

    @Test
    public void shareShowsALoadedAdFirstThenOffersBothTargets() throws Exception {
        SecondProcess activity = open();
        activity.findViewById(R.id.share).performClick();
        assertEquals("Please first Start Engine", snackbar(activity));

        activity = reversed();
        // Single-element arrays let the anonymous ad record the activity it is shown on and the
        // callback the screen registers.
        final FullScreenContentCallback[] callback = new FullScreenContentCallback[1];
        final Activity[] shown = new Activity[1];
        // Gives the screen an ad that counts as loaded, so share has to show it first.
        activity.mInterstitialAd = new InterstitialAd() {
            public void show(Activity shownOn) {
                shown[0] = shownOn;
            }

            public void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback) {
                callback[0] = fullScreenContentCallback;
            }
        };
        activity.findViewById(R.id.share).performClick();
        assertSame(activity, shown[0]);
        // While the ad is up, the latest alert dialog must not yet be the share dialog; dismissing
        // the ad is what brings that dialog up.
        assertNotEquals("Share Reversed File", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        callback[0].onAdDismissedFullScreenContent();
        byte[] mp3 = Files.readAllBytes(inFolder("tone.mp3").toPath());
        // Item 0 must target the WhatsApp package and item 1 no package. The second round presses
        // share again and expects the share dialog right away.
        String[] packages = {"com.whatsapp", null};
        for (int which = 0; which < 2; which++) {
            if (which == 1) {
                activity.findViewById(R.id.share).performClick();
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Share Reversed File", shadowOf(dialog).getTitle());
            assertArrayEquals(new CharSequence[]{"Share On Whatsapp", "Share Normal"}, shadowOf(dialog).getItems());
            shadowOf(dialog).clickOnItem(which);
            // The started activity carries the real send intent in EXTRA_INTENT, as a chooser
            // does. Its stream URI must grant read access and return exactly the bytes of
            // tone.mp3.
            Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("audio/*", send.getType());
            assertEquals(packages[which], send.getPackage());
            Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            assertArrayEquals(mp3, activity.getContentResolver().openInputStream(stream).readAllBytes());
        }
    }

    @Test
    public void rulesOfThePipeline() throws Exception {
        // reverse swaps whole two-byte samples, not single bytes. An odd trailing byte is dropped:
        // {1,2,3} gives {1,2}. A null input gives an empty array.
        assertArrayEquals(new byte[]{5, 6, 3, 4, 1, 2}, SecondProcess.reverse(new byte[]{1, 2, 3, 4, 5, 6}));
        assertArrayEquals(new byte[]{1, 2}, SecondProcess.reverse(new byte[]{1, 2, 3}));
        assertEquals(0, SecondProcess.reverse(null).length);
        // 88200 is 0x015888, written low byte first over 4 bytes; -1 written over 2 bytes gives
        // two 0xff bytes.
        assertArrayEquals(new byte[]{(byte) 0x88, 0x58, 0x01, 0x00}, SecondProcess.intToLittleEndian(88200, 4));
        assertArrayEquals(new byte[]{(byte) 0xff, (byte) 0xff}, SecondProcess.intToLittleEndian(-1, 2));
        // getBaseName cuts only at the last dot and returns a name without a dot unchanged.
        assertEquals("a.b", SecondProcess.getBaseName("a.b.mp3"));
        assertEquals("song", SecondProcess.getBaseName("song"));

        // rawToWav is called on an instance that never went through the activity lifecycle.
        SecondProcess activity = new SecondProcess();
        activity.sampleRate = 44100;
        // A 44-byte header comes before the 1000 data bytes. The RIFF size at offset 4 is 1036
        // (total minus 8), the sample rate is at 24, the byte rate 88200 = 44100 × 2 is at 28, and
        // the data size 1000 is at 40.
        byte[] wav = activity.rawToWav(new byte[1000]);
        assertEquals(1044, wav.length);
        assertEquals("RIFF", new String(wav, 0, 4));
        assertArrayEquals(SecondProcess.intToLittleEndian(1036, 4), Arrays.copyOfRange(wav, 4, 8));
        assertArrayEquals(SecondProcess.intToLittleEndian(44100, 4), Arrays.copyOfRange(wav, 24, 28));
        assertArrayEquals(SecondProcess.intToLittleEndian(88200, 4), Arrays.copyOfRange(wav, 28, 32));
        assertArrayEquals(SecondProcess.intToLittleEndian(1000, 4), Arrays.copyOfRange(wav, 40, 44));
    }
}
