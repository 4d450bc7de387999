package observation;

import androidx.core.util.Consumer;

import app.changereason.ChangeReasonOption;

/**
 * Answer of the change-reason dialog shown before a saved value is changed: either a reason was
 * chosen, or the change was discarded for the value at index. onDone runs once the answer is
 * handled.
 */
public interface ChangeReasonCallback {

    void onReasonSelected(int index, ChangeReasonOption reason, Consumer onDone);

    void onReasonCanceled(int index, Object value, Consumer onDone);
}
