/*
 * Lets the user pick an audio file, reverses it, and offers the result for playback and sharing.
 * The start button runs three AsyncTasks in sequence, each launched from the previous one's
 * onPostExecute: DecodeTask decodes the pick with FFmpeg to a mono ConvertedMusic.wav, ReverseTask
 * reverses its 16-bit samples into temporary.wav with a rebuilt header, and EncodeTask encodes
 * that to <base name>.mp3 and deletes both WAVs. All files live in the MusicReverser folder, under
 * Documents on API 30 and above or under the external storage root below it. Shared fields carry
 * state between the steps: the picker result sets pickedFilePath and strFileName, convertToWav
 * sets sampleRate for rawToWav, and reverseDone unlocks playback. A banner and an interstitial ad
 * are loaded at creation, and the interstitial, when present, is shown before the share dialog.
 */
package com.taltavex.musicreverser.Converter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.nononsenseapps.filepicker.FilePickerActivity;
import com.nononsenseapps.filepicker.Utils;
import com.taltavex.musicreverser.R;
import com.taltavex.musicreverser.Start.ZipMusicFile;

import info.hoang8f.widget.FButton;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;

/**
 * Acts as the click listener for the start, play and stop buttons through onClick, while the fab
 * and share buttons get their own anonymous listeners in onCreate.
 */
public class SecondProcess extends AppCompatActivity implements View.OnClickListener {

    public File fileOut;
    /**
     * Full path of the picked source file, null until onActivityResult receives a picker result;
     * the start button refuses to run the pipeline while it is null.
     */
    public String pickedFilePath;
    public FButton success;
    public FButton successs;
    public FButton playButton;
    public FButton stopButton;
    /**
     * Cleared by the start button as soon as DecodeTask is launched, not when the pipeline ends;
     * the share button checks this flag, while playback checks reverseDone instead.
     */
    public boolean engineNotStarted = true;
    /**
     * Input sample rate captured by convertToWav; rawToWav writes it into the reversed file's
     * header, so it stays 0 until a decode has got past opening its input.
     */
    public int sampleRate;
    /**
     * Stays 0 in the code shown here and is passed as-is to reverseToTemporary by ReverseTask.
     */
    public int globalseekbar = 0;
    public int audioChannels;
    /**
     * File name of the picked source, e.g. "song.flac"; its base name gives the mp3 name, so
     * fileToShare, EncodeTask and playback all need it set first.
     */
    public String strFileName;
    public String convertedtomp3;
    public File playedMp3;
    public String globalformat;
    /**
     * Set true only in EncodeTask.onPostExecute, after the mp3 step has run; the play button
     * refuses to play while it is false.
     */
    public Boolean reverseDone = false;
    private AdView mAdView;
    /**
     * Holds a loaded interstitial, or null if loading failed or the ad has been dismissed;
     * onCreate is the only place that loads one.
     */
    InterstitialAd mInterstitialAd;
    public SecondProcess() {
    }

    /**
     * Intent extra keys written by getLaunchIntent and read back by onCreate; both sides must use
     * these same constants for the name and drawable to arrive.
     */
    private static final String EXTRA_NAME = "com.herprogramacion.toolbarapp.name";
    private static final String EXTRA_DRAWABLE = "com.herprogramacion.toolbarapp.drawable";
    public ZipMusicFile zipMusicFile;

    /**
     * Starts this activity with the given item's name and drawable id packed into the launch
     * intent built below.
     */
    public static void createInstance(Activity activity, Girl girl) {
        activity.startActivity(getLaunchIntent(activity, girl));
    }

    public static Intent getLaunchIntent(Context context, Girl girl) {
        final Intent intent = new Intent(context, SecondProcess.class);
        intent.putExtra(EXTRA_NAME, girl.getName());
        intent.putExtra(EXTRA_DRAWABLE, girl.getIdDrawable());
        return intent;
    }

    /**
     * Last pipeline step. Encodes temporary.wav to <picked name>.mp3 in the app folder, then
     * deletes both intermediate WAVs. Only after this does reverseDone become true, which enables
     * playback.
     */
    private class EncodeTask extends AsyncTask<Void, Void, Void> {
        /**
         * Non-cancelable, so a back press does not dismiss it while the step runs; onPostExecute
         * dismisses it.
         */
        private ProgressDialog pd;

        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(SecondProcess.this);
            pd.setCancelable(false);
            pd.setMessage("Reversing File...     ");
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            String fileOut;
            File fileIn;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                fileOut = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + APP_PATH_SD_CARD;
                fileIn = new File(fileOut + "/temporary.wav");
                File mp3File = new File(fileOut + "/" + getBaseName(strFileName) + ".mp3");
                // Each stage's failure is only printed: a failed start does not stop the later
                // stages, and a failed record drops just that frame.
                FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(fileIn);
                try {
                    grabber.start();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
                // Channel count and sample rate are copied from temporary.wav, whose header
                // rawToWav wrote as mono at sampleRate, so the mp3 keeps that layout.
                FrameRecorder recorder = new FFmpegFrameRecorder(mp3File, grabber.getAudioChannels());
                recorder.setSampleRate(grabber.getSampleRate());
                try {
                    recorder.start();
                } catch (FrameRecorder.Exception e) {
                    e.printStackTrace();
                }
                Frame frame = null;
                try {
                    // grabFrame returns null at the end of the input, which ends the loop.
                    while ((frame = grabber.grabFrame()) != null) {
                        try {
                            recorder.record(frame);
                        } catch (FrameRecorder.Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
                try {
                    recorder.stop();
                } catch (FrameRecorder.Exception e) {
                    e.printStackTrace();
                }
                try {
                    grabber.stop();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Same sequence as the branch above, for devices below API 30 where the app folder
                // sits at the external storage root.
                fileOut = Environment.getExternalStorageDirectory().getAbsolutePath() + APP_PATH_SD_CARD;
                fileIn = new File(fileOut + "/temporary.wav");
                File mp3File = new File(fileOut + "/" + getBaseName(strFileName) + ".mp3");
                FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(fileIn);
                try {
                    grabber.start();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
                FrameRecorder recorder = new FFmpegFrameRecorder(mp3File, grabber.getAudioChannels());
                recorder.setSampleRate(grabber.getSampleRate());
                try {
                    recorder.start();
                } catch (FrameRecorder.Exception e) {
                    e.printStackTrace();
                }
                Frame frame = null;
                try {
                    while ((frame = grabber.grabFrame()) != null) {
                        try {
                            recorder.record(frame);
                        } catch (FrameRecorder.Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
                try {
                    recorder.stop();
                } catch (FrameRecorder.Exception e) {
                    e.printStackTrace();
                }
                try {
                    grabber.stop();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // pd may be null or already hidden, so both are checked before dismissing.
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            showSnackBar("Well-Done File is Reversed !");
            // Set even if encoding printed errors in doInBackground, since those errors are not
            // passed back here; playback later also checks that the mp3 exists.
            reverseDone = true;
            String fileOut;
            File fileIn;
            String convertedPath;
            // Rebuilds the same folder paths as doInBackground to delete both intermediate WAVs,
            // leaving the mp3 as the only output; the results of delete() are ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                fileOut = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + APP_PATH_SD_CARD;
                fileIn = new File(fileOut + "/temporary.wav");
                convertedPath = fileOut + "/ConvertedMusic.wav";
            } else {
                fileOut = Environment.getExternalStorageDirectory().getAbsolutePath() + APP_PATH_SD_CARD;
                fileIn = new File(fileOut + "/temporary.wav");
                convertedPath = fileOut + "/ConvertedMusic.wav";
            }
            File convertedWav = new File(convertedPath);
            fileIn.delete();
            convertedWav.delete();
        }
    }

    /**
     * Second pipeline step. Runs the reverse on a background thread, then starts EncodeTask from
     * onPostExecute so encoding never begins before temporary.wav is written. If the reverse
     * fails, the chain stops there with a message.
     */
    private class ReverseTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog pd;
        /**
         * Written on the background thread and read in onPostExecute, which AsyncTask runs on the
         * main thread after doInBackground has returned.
         */
        private boolean failed;

        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(SecondProcess.this);
            pd.setCancelable(false);
            pd.setMessage("Reversing Step I ...     ");
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // An IOException from reading ConvertedMusic.wav or writing temporary.wav is
                // printed and marks the task failed.
                reverseToTemporary(globalseekbar);
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            if (failed) {
                showSnackBar("Could not reverse this music file");
                return;
            }
            // Starting the encode here, on the main thread after the reverse has returned, is what
            // orders the two steps.
            new EncodeTask().execute();
        }
    }

    /**
     * Folder name appended to the base directory in every path of this class; ConvertedMusic.wav,
     * temporary.wav and the mp3 all live in it.
     */
    public static final String APP_PATH_SD_CARD = "/MusicReverser";

    /**
     * Writes the low byte first, shifting right by 8 each round. Example: 44100 (0xAC44) with 4
     * bytes gives 0x44, 0xAC, 0x00, 0x00. Asking for 2 bytes keeps only the low 16 bits, and extra
     * bytes for a positive value are 0x00.
     */
    public static byte[] intToLittleEndian(int value, int bytes) {
        byte[] ret = new byte[bytes];
        for (int i = 0; i < bytes; i++) {
            ret[i] = (byte) (value & 0xff);
            value = value >> 8;
        }
        return ret;
    }

    /**
     * Reverses the order of 2-byte units while keeping the two bytes inside each unit in place, so
     * 16-bit little-endian samples stay valid. Example: [a,b,c,d,e,f] gives [e,f,c,d,a,b]. With an
     * odd length the last byte is never read and drops out; null gives an empty array.
     */
    public static byte[] reverse(byte[] array) {
        if (array == null) {
            return new byte[0];
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();

        for (int i = array.length / 2 - 1; i >= 0; i--) {
            byte b1 = array[2 * i];
            byte b2 = array[2 * i + 1];
            output.write(b1);
            output.write(b2);
        }

        return output.toByteArray();
    }

    /**
     * Strips the text after the last dot: "song.mp3" gives "song", "a.b.mp3" gives "a.b", and a
     * name with no dot is returned whole. A null name throws NullPointerException.
     */
    public static String getBaseName(String filename) {
        final int i = filename.lastIndexOf('.');
        return (i == -1) ? filename : filename.substring(0, i);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Loads one interstitial asynchronously; the callbacks store it or clear it, and the share
        // button uses whatever is stored at the time of the click.
        InterstitialAd.load(this,getResources().getString(R.string.interstitial_ad_unit_id), adRequest, new InterstitialAdLoadCallback() {
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;

            }
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                mInterstitialAd = null;
            }
        });
        mAdView.loadAd(adRequest);
        success = findViewById(R.id.success_button);
        playButton = findViewById(R.id.clicktoplay);
        stopButton = findViewById(R.id.clicktostop);
        success.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        setToolbar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }
        zipMusicFile = new ZipMusicFile();

        Intent intent = getIntent();
        String nombre = intent.getStringExtra(EXTRA_NAME);
        // -1 is the fallback when the extra is missing; it is passed on unchanged to
        // loadImageParallax as a resource id.
        int idDrawable = intent.getIntExtra(EXTRA_DRAWABLE, -1);

        final TextView tvDesc2 = findViewById(R.id.tv_desc_2);
        Resources resources = getResources();
        final String[] descripcion2 = resources.getStringArray(R.array.girl_desc_2);
        final String[] nombres = resources.getStringArray(R.array.girls_name);
        // formats is paired with girls_name by index, so entry i is the extension for name i and
        // the two lists must stay in the same order. Every name containing the intent's name
        // matches, and if several do, the last one sets globalformat and the description.
        String[] formats = new String[]{".wav", ".mp3", ".mp4", ".wma", ".ogg", ".aiff", ".aif", ".flac", ".m4a", ".mp2", ".aac", ".wv", ".3gp", ".au", ".mmf", ".rm", ".oga"};
        for (int i = 0; i < nombres.length; i++) {
            if (nombres[i].contains(nombre)) {
                globalformat = formats[i];
                showSnackBar(globalformat);
                tvDesc2.setText(descripcion2[i]);
            }
        }
        final CollapsingToolbarLayout collapser = findViewById(R.id.collapser);
        collapser.setTitle(nombre);
        loadImageParallax(idDrawable);
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String fileOut;
                // The picker opens in the app folder where the outputs are written; request code 1
                // is what onActivityResult checks for.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    fileOut = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + APP_PATH_SD_CARD;
                } else {
                    fileOut = Environment.getExternalStorageDirectory().getAbsolutePath() + APP_PATH_SD_CARD;
                }
                Intent i = new Intent(getApplicationContext(), FilePickerActivity.class);
                i.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false);
                i.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, false);
                i.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_FILE);
                i.putExtra(FilePickerActivity.EXTRA_START_PATH, fileOut);
                startActivityForResult(i, 1);
            }
        });
        FloatingActionButton share = findViewById(R.id.share);
        share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With an ad loaded, the ad is shown first and the share dialog waits for its
                // dismissal through the callback attached below; without one, the dialog opens at
                // once, or a message appears if the engine was never started.
                if (mInterstitialAd != null) {
                    mInterstitialAd.show(SecondProcess.this);
                } else {
                    if (engineNotStarted) {
                        showSnackBar("Please first Start Engine");
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SecondProcess.this);
                        builder.setTitle("Share Reversed File");
                        builder.setItems(new CharSequence[]{"Share On Whatsapp", "Share Normal"}, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The 'which' argument contains the index position
                                // of the selected item
                                switch (which) {
                                    case 0:
                                        Intent share = new Intent(Intent.ACTION_SEND);
                                        share.setType("audio/*");
                                        share.setPackage("com.whatsapp");
                                        // uriToShare yields a content URI, and the read-permission
                                        // flag lets the receiving app open it. Case 0 limits the
                                        // intent to one fixed package, while case 1 lets the
                                        // chooser list every app that accepts audio.
                                        share.putExtra(Intent.EXTRA_STREAM, uriToShare());
                                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        startActivity(Intent.createChooser(share, null));

                                        break;
                                    case 1:
                                        Intent sharenormal = new Intent(Intent.ACTION_SEND);
                                        sharenormal.setType("audio/*");
                                        sharenormal.putExtra(Intent.EXTRA_STREAM, uriToShare());
                                        sharenormal.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        startActivity(Intent.createChooser(sharenormal, "Share Reversed File"));
                                        break;
                                }
                            }
                        });
                        builder.create().show();
                    }
                }
                // The callback is attached in the same click handler right after show(); both run
                // on the main thread, so it is in place before the ad can be dismissed.
                if (mInterstitialAd != null) {
                    mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Clearing the ad means later clicks go straight to the dialog, since
                            // no new ad is loaded after onCreate.
                            mInterstitialAd = null;
                            if (engineNotStarted) {
                                showSnackBar("Please first Start Engine");
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(SecondProcess.this);

                                builder.setTitle("Share Reversed File");
                                builder.setItems(new CharSequence[]{"Share On Whatsapp", "Share Normal"}, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The 'which' argument contains the index position
                                        // of the selected item
                                        switch (which) {
                                            case 0:
                                                Intent share = new Intent(Intent.ACTION_SEND);
                                                share.setType("audio/*");
                                                share.setPackage("com.whatsapp");
                                                share.putExtra(Intent.EXTRA_STREAM, uriToShare());
                                                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                startActivity(Intent.createChooser(share, null));

                                                break;
                                            case 1:
                                                Intent sharenormal = new Intent(Intent.ACTION_SEND);
                                                sharenormal.setType("audio/*");
                                                sharenormal.putExtra(Intent.EXTRA_STREAM, uriToShare());
                                                sharenormal.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                startActivity(Intent.createChooser(sharenormal, "Share Reversed File"));
                                                break;
                                        }
                                    }
                                });
                                builder.create().show();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds the absolute path of ConvertedMusic.wav under the version-dependent base folder,
     * makes sure its folder exists, and keeps a File for it in the fileOut field before returning
     * the path.
     */
    public String convertedWavPath() {

        String fileOut;
        File convertedWav;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            fileOut = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + APP_PATH_SD_CARD + "/ConvertedMusic.wav";
            convertedWav = new File(fileOut);
        } else {
            fileOut = Environment.getExternalStorageDirectory().getAbsolutePath() + APP_PATH_SD_CARD + "/ConvertedMusic.wav";
            convertedWav = new File(fileOut);
        }
        fileOut = convertedWav.getAbsolutePath();
        // The app folder may not exist yet on the first Start Engine; FFmpeg can't create it.
        convertedWav.getParentFile().mkdirs();
        // this.fileOut is the File field, separate from the local String of the same name used
        // above.
        this.fileOut = new File(fileOut);
        return fileOut;
    }

    /**
     * Returns the path of the mp3 that EncodeTask writes, creating the app folder if needed. It is
     * a plain file path, not a content URI, and it is also stored in convertedtomp3.
     */
    public String fileToShare() {

        String fileOut;
        File appFolder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            fileOut = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + APP_PATH_SD_CARD;
            appFolder = new File(fileOut);
        } else {
            fileOut = Environment.getExternalStorageDirectory().getAbsolutePath() + APP_PATH_SD_CARD;
            appFolder = new File(fileOut);
        }
        // mkdirs reports failure by returning false, which is ignored here, and any exception is
        // swallowed by the empty catch.
        try {
            if (!appFolder.exists()) {
                appFolder.mkdirs();
            }
        } catch (Exception e) {
        }
        // Example: strFileName "song.flac" gives <base>/MusicReverser/song.mp3, the same name
        // EncodeTask writes and playback checks.
        convertedtomp3 = fileOut + "/" + getBaseName(strFileName) + ".mp3";
        fileOut = convertedtomp3;
        return fileOut;
    }

    /**
     * Content URI of the mp3 from fileToShare, served by the manifest's file provider, so that
     * the app it is shared with can read it.
     */
    private Uri uriToShare() {
        // getUriForFile throws IllegalArgumentException if the authority is unknown or the file
        // lies outside the provider's configured paths.
        return FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(fileToShare()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.success_button:
                // pickedFilePath is set only by onActivityResult, so a file must be picked first.
                if (pickedFilePath == null) {
                    showSnackBar("Please Pick a music file");
                } else {
                    new DecodeTask().execute();
                    // Set right after execute returns, which is before any step of the pipeline
                    // has run.
                    engineNotStarted = false;
                }
                break;
            case R.id.clicktostop:
                // if audio is playing stop it and destroy mediaplayer
                try {
                    if (myPlayer != null) {
                        showSnackBar("Stopping.");
                        myPlayer.stop();
                        myPlayer.reset();
                        myPlayer.release();
                        // Nulling the field tells the play case that no player is left to release.
                        myPlayer = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.clicktoplay:
                // if last conversion is complete else snackbar to start conversion
                if (reverseDone) {
                    String appFolder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        appFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + APP_PATH_SD_CARD;
                    } else {
                        appFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + APP_PATH_SD_CARD;
                    }
                    // Checks for the mp3 that playback below takes from fileToShare.
                    playedMp3 =
                            new File(appFolder + "/" + getBaseName(strFileName) + ".mp3");
                    // A missing mp3 refuses playback even when reverseDone is true.
                    if (!playedMp3.exists()) {
                        showSnackBar("Please first Start Engine");
                        break;
                    }
                    showSnackBar("Playing...");
                    try {
                        // An earlier player is released before being replaced, so two players are
                        // never kept at once.
                        if (myPlayer != null) {
                            myPlayer.release();
                        }
                        myPlayer = new MediaPlayer();
                        // Uri.parse on a plain path followed by getPath gives back that path;
                        // prepare() is synchronous, so the main thread waits until the file is
                        // ready.
                        myPlayer.setDataSource(Uri.parse(fileToShare()).getPath());
                        myPlayer.prepare();
                        myPlayer.start();
                        myPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                myPlayer.stop();
                                myPlayer.release();
                            }
                        });
                    } catch (Exception e) {
                        // Failures to open or play the file are only printed; no message is shown
                        // to the user.
                        e.printStackTrace();
                    }
                } else {
                    showSnackBar("Please first Start Engine");
                }

                break;
        }
    }

    public MediaPlayer myPlayer;

    /**
     * Decodes any input format to ConvertedMusic.wav with FFmpeg. The output is forced to one
     * channel at the input's sample rate. Errors at each stage are printed; if the input can't be
     * opened or the output can't be started, the error is thrown on, else the next stage still
     * runs.
     */
    public void convertToWav(String fileIn, String fileOut) throws IOException {
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(fileIn);
        try {
            grabber.start();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
            // Rethrowing is allowed by the throws IOException clause, so these exceptions are
            // IOExceptions; DecodeTask catches them and stops the chain.
            throw e;
        }
        // Captured before recording because rawToWav later writes sampleRate into the reversed
        // file's header.
        audioChannels = grabber.getAudioChannels();
        sampleRate = grabber.getSampleRate();
        FrameRecorder recorder = new FFmpegFrameRecorder(fileOut, grabber.getAudioChannels());
        recorder.setSampleRate(grabber.getSampleRate());
        // Overrides the channel count given to the constructor, so the output is mono whatever the
        // source has. rawToWav relies on this.
        recorder.setAudioChannels(1);
        try {
            recorder.start();
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
            throw e;
        }
        Frame frame = null;
        try {
            // grabFrame returns null at the end of the input, and a frame the recorder rejects is
            // printed and skipped.
            while ((frame = grabber.grabFrame()) != null) {
                try {
                    recorder.record(frame);
                } catch (FrameRecorder.Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
        // Errors while stopping are printed and do not fail the method, so DecodeTask still counts
        // the conversion as done.
        try {
            recorder.stop();
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
        }
        try {
            grabber.stop();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reverse step. Reads ConvertedMusic.wav into memory, reverses its samples pair by pair and
     * writes the result with a fresh header to temporary.wav. The whole file is held in memory
     * twice, in the buffer and in the reversed copy. ConvertedMusic.wav must already exist, or
     * FileInputStream throws and ReverseTask stops the chain.
     */
    public void reverseToTemporary(int seekbarPos) throws IOException {
        String fileOut;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            fileOut = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + APP_PATH_SD_CARD;
        } else {
            fileOut = Environment.getExternalStorageDirectory().getAbsolutePath() + APP_PATH_SD_CARD;
        }
        File temp = new File(fileOut + "/temporary.wav");
        // createNewFile only creates the file if it is absent; the FileOutputStream opened below
        // truncates any old content either way.
        temp.createNewFile();
        File convert = new File(fileOut + "/ConvertedMusic.wav");
        BufferedInputStream in;
        ByteArrayOutputStream out;
        FileOutputStream tempOut;
        // Chunks of up to 80000 bytes are appended to out until read returns -1 at end of stream;
        // with a non-empty buffer read never returns 0, so the > 0 test ends the loop there.
        byte[] buff = new byte[80000];
        out = new ByteArrayOutputStream();
        in = new BufferedInputStream(new FileInputStream(convert));
        tempOut = new FileOutputStream(temp);
        try {
            int read;
            while ((read = in.read(buff)) > 0) {
                out.write(buff, 0, read);
            }
            out.flush();
            // Only the samples are reversed: they start after the 8 bytes of the "data" chunk's
            // id and size, which end the header of ConvertedMusic.wav.
            byte[] audioBytes = out.toByteArray();
            int dataStart = 0;
            // ISO-8859-1 maps each byte to one char, so the 4-byte window compares exactly with
            // the ASCII chunk id. Example: with the common 44-byte header, "data" sits at offset
            // 36 and dataStart ends at 44.
            while (!new String(audioBytes, dataStart, 4, "ISO-8859-1").equals("data")) {
                dataStart++;
            }
            dataStart += 8;

            // Only a copy of the sample bytes is reversed; the original header is dropped and
            // rawToWav writes a new one.
            byte[] reversedSamples = reverse(Arrays.copyOfRange(audioBytes, dataStart, audioBytes.length));
            byte[] wav = rawToWav(reversedSamples);
            tempOut.write(wav);
        } finally {
            // Both file streams are closed even when reading, searching or writing throws; out is
            // in memory and needs no closing.
            in.close();
            tempOut.close();
        }
    }

    /**
     * Wraps raw bytes in a 44-byte RIFF/WAVE header declaring PCM, mono, 16-bit, at sampleRate. The
     * declared layout is fixed, so the bytes passed in must already be 16-bit mono at that rate or
     * they will be misread. sampleRate is only set by convertToWav, so this must run after it.
     */
    public byte[] rawToWav(byte[] audioBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("RIFF".getBytes());
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the samples.
        // Example: 1000 sample bytes give 1036, for a 1044-byte file.
        out.write(intToLittleEndian(36 + audioBytes.length, 4));
        out.write("WAVE".getBytes());
        out.write("fmt ".getBytes());
        out.write(intToLittleEndian(16, 4));
        // Audio format 1 means PCM; the next field, also 1, is the channel count.
        out.write(intToLittleEndian(1, 2));
        out.write(intToLittleEndian(1, 2));
        out.write(intToLittleEndian(sampleRate, 4));
        // Byte rate = sampleRate * channels * bytesPerSample = sampleRate * 1 * 2, e.g. 44100 gives
        // 88200. Block align is 2 and bits per sample 16, matching the mono 16-bit layout declared
        // above.
        out.write(intToLittleEndian(2 * sampleRate, 4));
        out.write(intToLittleEndian(2, 2));
        out.write(intToLittleEndian(16, 2));
        out.write("data".getBytes());
        // The data chunk size is the sample byte count, so the file ends exactly after the
        // samples.
        out.write(intToLittleEndian(audioBytes.length, 4));
        out.write(audioBytes);
        return out.toByteArray();
    }

    /**
     * Request code 1 matches the picker launched by the fab.
     * Multiple selection is disabled, but if several files came back, the last one would win.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Anything other than a confirmed result from this picker, such as a cancel, leaves the
        // previous selection unchanged.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            List<Uri> files = Utils.getSelectedFilesFromResult(data);
            for (Uri uri : files) {
                File file = Utils.getFileForUri(uri);
                // Utils.getFileForUri turns the picker's URI into a File, from which the display
                // name and the full path are both kept.
                strFileName = file.getName();
                pickedFilePath = file.getPath();
                showSnackBar(file.getPath());
            }
        }
    }

    public void convertPickedFile() throws IOException {
        // Arguments are evaluated first, so convertedWavPath creates the output folder before
        // FFmpeg opens the output file.
        convertToWav(pickedFilePath, convertedWavPath());
    }


    /**
     * First pipeline step. Converts the picked file, then starts ReverseTask on completion, or
     * stops with a message if the file can't be converted. The chain DecodeTask ->
     * ReverseTask -> EncodeTask is ordered only by each onPostExecute starting the next task.
     */
    private class DecodeTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog pd;
        /**
         * As in ReverseTask, written in doInBackground and read in onPostExecute on the main
         * thread after the background work has returned.
         */
        private boolean failed;

        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(SecondProcess.this);
            pd.setCancelable(false);
            pd.setMessage("Embedding file...     ");
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                convertPickedFile();
            } catch (IOException e) {
                // Only IOException is caught here, and unlike in ReverseTask it is not printed.
                failed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            if (failed) {
                showSnackBar("Could not open this music file");
                return;
            }
            showSnackBar("Embedded  Done !");
            // The reverse starts only here, once ConvertedMusic.wav has been written and
            // sampleRate set.
            new ReverseTask().execute();
        }
    }

    // ocultar la toolbar y agregar la nuestra
    private void setToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Installs the layout's toolbar as the action bar; onCreate then checks
        // getSupportActionBar to enable the up arrow.
        setSupportActionBar(toolbar);
    }

    // cargar imagen derecha
    private void loadImageParallax(int idDrawable) {
        final ImageView image = findViewById(R.id.image_paralax);
        // Glide loads the drawable asynchronously, center-crops it and places it in the header
        // image.
        Glide.with(this).load(idDrawable).centerCrop().into(image);
    }

    private void showSnackBar(String message) {
        // Each caller in this class runs on the main thread; the snackbar anchors to the
        // coordinator view from the layout set in onCreate.
        Snackbar.make(findViewById(R.id.coordinator), message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the detail menu; returning true makes it display.
        getMenuInflater().inflate(R.menu.detail, menu);
        return true;
    }

}
