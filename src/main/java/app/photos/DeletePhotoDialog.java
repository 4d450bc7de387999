/*
 * Shows a one-entry list dialog for a photo extra and, when that entry is tapped on a deletable
 * dialog, hands the extra's id to the parent fragment. newInstance stores the id and the deletable
 * flag in the fragment arguments. onCreateDialog and onClick both read those arguments back, so a
 * recreated dialog keeps the same state.
 */
package app.photos;

import app.models.ExtraModel;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belvania.fieldtrials.R;

public class DeletePhotoDialog extends DialogFragment implements DialogInterface.OnClickListener {
    public static DeletePhotoDialog newInstance(ExtraModel extra) {
        Bundle args = new Bundle();
        args.putString("extraId", extra.getId());
        args.putBoolean("deletable", true);
        DeletePhotoDialog fragment = new DeletePhotoDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle state) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        if (getArguments().getBoolean("deletable")) {
            builder.setItems(new CharSequence[]{getString(R.string.delete_photo)}, this);
        } else {
            builder.setItems(new CharSequence[]{getString(R.string.message_cannot_delete_photo)}, this);
        }
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The parent fragment must implement DeleteListener; the tapped index is not checked
        // because the list has a single entry.
        if (getArguments().getBoolean("deletable")) {
            ((DeleteListener) getParentFragment()).onDeleteConfirmed(getArguments().getString("extraId"));
        }
    }

    public interface DeleteListener {
        void onDeleteConfirmed(String extraId);
    }
}
