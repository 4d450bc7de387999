/*
 * Shows a warning that the picture was not saved, with a retake button that runs onRetake and a
 * cancel button that only closes the dialog, and plays the alert sound at the same time.
 */
package com.belvania.fieldtrials.overview.views;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;

import com.belvania.fieldtrials.R;

public class PictureCancelledWarning {
    public static void show(Context context, Runnable onRetake) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.warning)
                .setMessage(R.string.picture_not_saved)
                .setPositiveButton(R.string.picture_not_saved_retake, (dialog, which) -> {
                    onRetake.run();
                })
                .setNegativeButton(R.string.picture_not_saved_cancel, null)
                .show();
        // Runs right after show() so the sound plays alongside the dialog. The player releases
        // itself on completion.
        playSound(context);
    }

    public static void playSound(Context context) {
        MediaPlayer mp = MediaPlayer.create(context, R.raw.alert);
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();
    }
}
