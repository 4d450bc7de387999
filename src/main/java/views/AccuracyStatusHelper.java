package views;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.belvania.fieldtrials.R;
import app.chart.Severity;

import java.util.Locale;

/**
 * The insufficient-GPS-accuracy dialog of the overview views (ObservationView.getAccuracyDialog), rated with
 * app.chart.Severity; Gen-B form of overview/views/LocationAccuracyWarning.
 */
public class AccuracyStatusHelper {
    private Context ctx;
    private AlertDialog dialog;

    public AccuracyStatusHelper(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Builds a new dialog on each call; Continue runs onOK, Cancel just dismisses.
     */
    public void show(Integer accuracy, int limit, Severity accuracyType, Runnable onOK) {
        dialog = new AlertDialog.Builder(ctx)
                .setTitle(R.string.insufficient_gps_accuracy)
                .setPositiveButton(R.string.str_continue, (dialogInterface, i) -> onOK.run())
                .setNegativeButton(R.string.cancel, null)
                .create();
        update(accuracy, limit, accuracyType);
        dialog.show();
    }

    /**
     * Does nothing until show() has created the dialog, so location updates may call it at any
     * time.
     */
    public void update(Integer accuracy, int limit, Severity accuracyType) {
        if (dialog == null) {
            return;
        }

        // Null accuracy shows "N/A", and the highlight below searches for that same text.
        String accuracyStr = (accuracy == null) ? "N/A" : String.format(Locale.getDefault(), "%dm", accuracy);
        String msgStr = String.format(Locale.getDefault(), "%s\n%s\n\n%s\n\n%s",
                ctx.getString(R.string.insufficient_gps_accuracy_msg_1, accuracyStr),
                ctx.getString(R.string.insufficient_gps_accuracy_msg_2, limit),
                ctx.getString(R.string.insufficient_gps_accuracy_msg_3),
                ctx.getString(R.string.insufficient_gps_accuracy_msg_4));
        SpannableStringBuilder ssb = new SpannableStringBuilder(msgStr);
        if (accuracyType.equals(Severity.NORMAL)) {
            // Only the first occurrence is coloured; if the message does not contain accuracyStr,
            // no span is set.
            int pos = msgStr.indexOf(accuracyStr);
            if (pos >= 0) {
                ssb.setSpan(new ForegroundColorSpan(0xFF00C853), pos, pos + accuracyStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        dialog.setMessage(ssb);
    }
}
