/*
 * Shows a one-item list dialog for a photo extra. When the item is tapped, it reports the extra's
 * id to the hosting activity through DeletePhotoListener. The id and a deletable flag travel in
 * the fragment arguments, so they survive recreation of the dialog.
 */
package com.belvania.fieldtrials.measurement;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.backend.db.models.Extra;

public class DeletePhotoDialog extends DialogFragment implements DialogInterface.OnClickListener {
    private final static String EXTRA_ID = "extraId";
    private final static String IS_DELETABLE = "deletable";

    /**
     * Calls getId() on the extra, so the extra needs a non-null id; the adapter opens this dialog
     * only for such extras.
     */
    public static DeletePhotoDialog newInstance(Extra extra) {
        Bundle arguments = new Bundle();
        arguments.putString(EXTRA_ID, extra.getId().toString());
        arguments.putBoolean(IS_DELETABLE, true);
        DeletePhotoDialog dialog = new DeletePhotoDialog();
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if (getArguments().getBoolean(IS_DELETABLE)) {
            builder.setItems(new CharSequence[]{getString(R.string.delete_photo)}, this);
        } else {
            builder.setItems(new CharSequence[]{getString(R.string.cant_delete_photo)}, this);
        }
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The hosting activity must implement DeletePhotoListener or the cast throws
        // ClassCastException; it receives the id string stored by newInstance.
        if (getArguments().getBoolean(IS_DELETABLE)) {
            ((DeletePhotoListener) getActivity()).onDeletePhoto(getArguments().getString(EXTRA_ID));
        }
    }

    public interface DeletePhotoListener {
        void onDeletePhoto(String extraId);
    }
}
