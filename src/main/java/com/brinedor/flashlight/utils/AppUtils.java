/*
 * Static helpers the screens share: dp-to-pixel conversion, checking for and launching installed
 * apps, one looping alarm sound, and saving and media-scanning JPEG pictures. The alarm player is
 * the only state: startAlarmSound fills the static field, and stopAlarmSound and onPauseCleanup
 * empty it, so at most one alarm plays at a time.
 */
package com.brinedor.flashlight.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppUtils {

    /**
     * The looping alarm, kept so stopAlarmSound can release it. Null while silent.
     */
    private static MediaPlayer alarmPlayer;

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: for example, 3 dp at density
        // 1.5 is 4.5, plus 0.5 gives 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Any installed package yields its info; an unknown one throws NameNotFoundException,
            // which is turned into false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // Null when the package is missing or has no launchable activity, in which case nothing is
        // started.
        if (intent != null) {
            // NEW_TASK lets this start from a context that is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Loops the device's default alarm tone on the alarm stream, falling back to the ringtone and
     * then the notification sound. Any alarm already playing is stopped first.
     */
    public static void startAlarmSound(Context context) {
        // Stopping first means the static field always holds the only player, so an earlier player
        // is never left looping with no reference to it.
        stopAlarmSound();
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (uri == null) {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }
        if (uri == null) {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        // No default alarm, ringtone or notification tone exists, so no sound plays and
        // alarmPlayer stays null.
        if (uri == null) {
            return;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(context, uri);
            // The stream type has to be set before prepare for it to take effect.
            player.setAudioStreamType(AudioManager.STREAM_ALARM);
            player.setLooping(true);
            player.prepare();
            player.start();
            // The player is stored only after start succeeds; a player that fails is released
            // below and never reaches stopAlarmSound.
            alarmPlayer = player;
        } catch (Exception e) {
            e.printStackTrace();
            player.release();
        }
    }

    public static void stopAlarmSound() {
        if (alarmPlayer != null) {
            try {
                // stop can throw in a bad player state; release and clearing the field still run
                // after it.
                alarmPlayer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            alarmPlayer.release();
            alarmPlayer = null;
        }
    }

    /**
     * Called from a screen's onPause: releases the alarm player, the only thing held here.
     */
    public static void onPauseCleanup() {
        stopAlarmSound();
    }

    /**
     * Writes the JPEG to the app's pictures folder (internal files when there is no external
     * storage) as IMG_yyyyMMdd_HHmmss_SSS.jpg, with _1, _2 ... after it when that name is taken.
     */
    public static File savePictureFile(Context context, byte[] data) throws IOException {
        // Null when external storage is unavailable, which is the case that falls back to internal
        // files.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // The stamp goes down to milliseconds, but two saves in the same millisecond still share a
        // name, which the loop below resolves.
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        File file = new File(dir, name + ".jpg");
        // Tries name_1.jpg, then name_2.jpg, and so on, keeping the first name not taken; for
        // example, if name.jpg and name_1.jpg exist, the file becomes name_2.jpg.
        for (int n = 1; file.exists(); n++) {
            file = new File(dir, name + "_" + n + ".jpg");
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            // Closed even when the write fails, and the IOException still reaches the caller.
            out.close();
        }
        return file;
    }

    public static void scanPictureFile(String path, Context context) {
        // Asks the media scanner to index the saved file as a JPEG so galleries can list it; no
        // completion callback is passed.
        MediaScannerConnection.scanFile(context, new String[]{path}, new String[]{"image/jpeg"}, null);
    }
}
