/*
 * Holds the widgets shared by NumericInputRow and TextInputRow, which find them in their own
 * inflated layouts, and connects those widgets to the presenter. bind fills the title, hint and
 * text from the item, styles the action button by the item's error state and sets the input type.
 * After that, the watcher sends the full text to setText after each edit. submit hides the
 * keyboard and asks the presenter to focus the next field.
 */
package app.valdalor;

import com.belvania.fieldtrials.utils.ViewUtils;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belvania.fieldtrials.R;

import app.picture.MeasurementEditor;

class TextInputHelper {

    final EditText editText;
    final TextView titleView;
    final ImageButton backButton;
    final ImageButton clearButton;
    /**
     * -1 matches no real input type, so the first bind always applies one.
     */
    private int inputType = -1;
    private ObservationEditPresenter listener;

    TextInputHelper(View rootView) {
        editText = rootView.findViewById(R.id.edit_text);
        titleView = rootView.findViewById(R.id.text_field_title);
        backButton = rootView.findViewById(R.id.button_back);
        clearButton = rootView.findViewById(R.id.button_action);
    }

    private void onClearClick(View view) {
       submit();
    }

    void setListener(ObservationEditPresenter listener) {
        this.listener = listener;
    }

    void focusField() {
        ViewUtils.showKeyboard(editText);
    }

    void submit() {
        hideKeyboard();
        if (listener != null) {
            listener.focusNext();
        }
    }

    void hideKeyboard() {
        ViewUtils.blurWithKeyboard(editText);
    }

    void bind(@NonNull MeasurementEditor item, int inputType) {
        titleView.setText(item.getLabel());
        editText.setHint(item.getLabel());
        // The watcher is detached so that the text set below is not sent back to the presenter as
        // a user edit; it is attached again at the end.
        editText.removeTextChangedListener(textWatcher);

        clearButton.setOnClickListener(this::onClearClick);
        // While the item has an error, the button is disabled and tinted with the error color, so
        // it cannot submit.
        clearButton.setEnabled(item.getError() == null);
        clearButton.setColorFilter(item.getError() == null
                ? clearButton.getContext().getColor(R.color.blue)
                : clearButton.getContext().getColor(R.color.error));

        if (this.inputType != inputType) {
            this.inputType = inputType;
            editText.setInputType(inputType);
            if ((inputType & InputType.TYPE_NUMBER_FLAG_DECIMAL) > 0) {
                // Accepts both '.' and ',' as decimal marks, along with a minus sign.
                editText.setKeyListener(DigitsKeyListener.getInstance("-0123456789.,"));
            }
        }
        String currText = item.getTextValue();
        // The text is replaced only when it differs, so a rebind with the same value keeps the
        // cursor where it is. A null value never equals the field text, so the field is emptied.
        if (!editText.getText().toString().equals(currText)) {
            editText.setText("");
            String textValue = item.getTextValue();
            if (textValue != null) {
                // append, unlike setText, leaves the cursor after the last character.
                editText.append(textValue);
            }
        }
        editText.addTextChangedListener(textWatcher);
    }



    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (listener != null) {
                // Sends the whole text, not just the change, on every edit made while the watcher
                // is attached.
                listener.setText(editText.getText().toString());
            }
        }
    };

}
