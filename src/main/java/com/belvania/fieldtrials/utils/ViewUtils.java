package com.belvania.fieldtrials.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.activities.base.BaseActivity;
import com.belvania.fieldtrials.activities.base.BaseFragmentActivity;

import java.util.Locale;

/**
 * Static helpers for views, keyboard handling and styled text.
 */
public class ViewUtils {

    /**
     * Gets the activity from view.
     *
     * @param view the view which context contains activity
     * @return the activity or null if it doesn't have one
     */
    public static Activity getActivity(View view) {
        Context context = view.getContext();
        // Unwrap ContextWrappers such as themed contexts until an Activity appears; reaching a
        // context that is not a wrapper gives null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }


    /**
     * Gets the base activity from view.
     *
     * @param view the view which context contains base activity
     * @return the base activity or null if it doesn't have one
     */
    public static BaseActivity getBaseActivity(View view) {
        Activity activity = getActivity(view);
        // Null passes through the cast; an activity of another type makes it throw
        // ClassCastException.
        return (BaseActivity) activity;
    }


    /**
     * Gets the fragment from view or null if it doesn't have one.
     *
     * @param view the view which context contains fragment
     * @return the fragment or null if it doesn't have one
     */
    public static Fragment getFragment(View view) {
        Activity activity = getActivity(view);
        // Only a BaseFragmentActivity exposes a fragment; any other activity, or none, gives null.
        if (activity instanceof BaseFragmentActivity) {
            return ((BaseFragmentActivity) activity).getFragment();
        }
        return null;
    }


    /**
     * Set view visibility.
     *
     * @param view    view to change visibility
     * @param visible if true, set visibility to visible, otherwise - gone
     */
    public static void setVisible(View view, boolean visible) {
        // GONE also releases the layout space the view took.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    /**
     * Set view rendering visibility.
     *
     * @param view    view to change visibility
     * @param visible if true, set visibility to visible, otherwise - invisible
     */
    public static void setRendered(View view, boolean visible) {
        // INVISIBLE keeps the layout space, so neighbours do not shift.
        view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }


    /**
     * Set image button enabled or disabled.
     *
     * @param button imageButton
     * @param enabled if true - won't make button alpha
     */
    public static void setEnabled(ImageButton button, boolean enabled) {
        button.setEnabled(enabled);
        if (enabled) {
            // 0xff is fully opaque; 0x7f (127 of 255) draws the disabled icon at about half
            // opacity.
            button.setImageAlpha(0xff);
        } else {
            button.setImageAlpha(0x7f);
        }
    }

    /**
     * Set any other view (e.g. an input field) enabled or disabled.
     */
    public static void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
    }

    /**
     * Shows keyboard for view which requires input and it didn't have focus
     *
     * @param view field which requires input
     */
    public static void showKeyboard(EditText view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, 0);
        }
    }


    /**
     * Set HTML formatting for title using format(format string and args).
     *
     * @param view
     * @param msgId
     * @param args
     */
    public static void setHTML(TextView view, int msgId, Object... args) {
        // toString() drops any styling in the resource; formatting comes only from the HTML in the
        // text.
        setHTML(view, view.getContext().getText(msgId).toString(), args);
    }


    /**
     * Set HTML formatting for title using format(format string and args).
     *
     * @param view
     * @param msg
     * @param args
     */
    public static void setHTML(TextView view, String msg, Object... args) {
        // Locale.US keeps number formatting device-independent. Arguments are substituted before
        // HTML parsing, so markup in them is rendered.
        view.setText(Html.fromHtml(String.format(Locale.US, msg, args)));
        // Without this movement method, links in the HTML are shown but not clickable.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static void appendBold(SpannableStringBuilder spannableBuilder, CharSequence text) {
        int pos = spannableBuilder.length();
        spannableBuilder.append(text);
        // Spans cover only the appended text: appending "cd" to "ab" styles 2..4.
        // EXCLUSIVE_EXCLUSIVE keeps later appended text unstyled.
        spannableBuilder.setSpan(new ForegroundColorSpan(Color.BLACK), pos, spannableBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableBuilder.setSpan(new StyleSpan(Typeface.BOLD), pos, spannableBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }


    public static void focusWithKeyboard(EditText edit) {
        // Focus first, since the input method shows for the focused view.
        edit.requestFocus();
        InputMethodManager imm = (InputMethodManager) FieldTrialsApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void blurWithKeyboard(EditText edit) {
        edit.clearFocus();
        InputMethodManager imm = (InputMethodManager) FieldTrialsApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
        }
    }

    public static boolean isWideScreen(Context context) {
        return context.getResources().getBoolean(R.bool.is_wide_screen);
    }

}
