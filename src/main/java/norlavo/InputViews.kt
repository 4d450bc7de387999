/*
 * Decides whether a view is an EditText whose inputType marks phone, password or email entry.
 */
package norlavo

import android.text.InputType
import android.view.View
import android.widget.EditText

internal fun isSensitiveInput(view: View): Boolean {
    // Phone is matched on the masked class and the rest by bit tests. For example, inputType 0x81
    // (text class plus TYPE_TEXT_VARIATION_PASSWORD 0x80) gives 0x81 and 0x80 = 0x80, which is
    // non-zero, so the view is sensitive.
    if (view is EditText) {
        return (
            (view.inputType and InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_PHONE ||
                (view.inputType and InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0 ||
                (view.inputType and InputType.TYPE_NUMBER_VARIATION_PASSWORD) != 0 ||
                (view.inputType and InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD) != 0 ||
                (view.inputType and InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) != 0 ||
                (view.inputType and InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) != 0 ||
                (view.inputType and InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS) != 0
            )
    }
    // Any view that is not an EditText is never treated as sensitive.
    return false
}
