/*
 * Inflates the feedback layout with an app bar and a message field. It forwards each text change
 * to the presenter's onMessage and the send button to onSave. update() writes the model's text
 * back into the field. Both listeners check for a presenter, so input before attach is ignored.
 */
package com.belvania.fieldtrials.feedback;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.appbar.AppBarPresenter;
import com.belvania.fieldtrials.appbar.AppBarView;

public class FeedbackView extends LinearLayout {
    private final AppBarView appBar;
    private final EditText message;

    private FeedbackPresenter presenter;

    public FeedbackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_feedback, this);
        this.setOrientation(VERTICAL);
        setBackgroundColor(ContextCompat.getColor(context, R.color.grey_300));
        appBar = findViewById(R.id.app_bar);
        message = findViewById(R.id.message);

        appBar.setTitle(R.string.send_feedback);
        message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (presenter != null) {
                    presenter.onMessage(s.toString());
                }
            }
        });
        findViewById(R.id.send).setOnClickListener((v) -> {
            if (presenter != null) {
                presenter.onSave();
            }
        });
    }

    /**
     * Must be called before input can reach the presenter; the app bar's navigation goes to the
     * given handler.
     */
    void attach(FeedbackPresenter presenter, AppBarPresenter appBarPresenter) {
        this.presenter = presenter;
        appBar.setNavigationListener(appBarPresenter);
    }

    void update(FeedbackModel model) {
        // The check breaks a loop: setText fires afterTextChanged, which calls onMessage, then
        // present, then update again. When the field already holds the model's text, as it does
        // right after typing, the call is skipped and the cursor stays put.
        if (!message.getText().toString().equals(model.message)) {
            message.setText(model.message);
        }
    }
}
