/*
 * Callbacks that edit widgets use to report user actions during an observation edit: cancel or
 * confirm, move focus, change text, bitmap, choice, map or file values, and open picture, barcode
 * or help screens.
 */
package com.belvania.fieldtrials.overview.edit;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;

public interface ObservationEditPresenter extends ExtraPreviewPresenter {

    void cancelEdit();

    /**
     * The callback may be null when the caller needs no completion notice.
     */
    void confirmEdit(@Nullable Consumer<Void> cb);

    void focusNext();

    void updateInputValue(@Nullable String input);

    void updateBitmapValue(@NonNull Bitmap bitmap);

    void showPictureEdit();

    void showChoicePicture(int position);

    void showBarcodeEdit();

    void addChoice();

    void addMapCurrentLocation();

    void addMapCoordinate(double latitude, double longitude);

    void setMapCoordinate(int index, double latitude, double longitude);

    void removeMapCoordinate(int index);

    void showHelp();

    void navigateToCoordinate(int index);

    void openFile();

    void copyAndFill();

    void confirmCopyAndFill(boolean fillData);

    void selectFile();

    void selectPicture();

    void takePicture();
}
