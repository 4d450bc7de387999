package app.valdalor;

import android.graphics.Bitmap;

import androidx.core.util.Consumer;

/**
 * What the observation editor's widgets (FieldView) report to the screen that edits the
 * observation (observation.ObservationPresenter).
 */
public interface ObservationEditPresenter {

    void onBackPressed();

    /**
     * Confirms the value being edited (with a change reason where the trial asks for one).
     */
    void submitEdit();

    void confirmEdit(Consumer onDone);

    /**
     * Confirms the value and moves on to the next observation.
     */
    void focusNext();

    /**
     * Null clears the value.
     */
    void setText(String value);

    /**
     * Null clears the drawing.
     */
    void setBitmap(Bitmap bitmap);

    void selectChoice(int index);

    void addChoice();

    void showChoicePicture(int choiceIndex);

    void selectPicture();

    void takePicture();

    void editPictures();

    void selectFile();

    void openFile();

    void takeVideo();

    void showVideo();

    void setCoordinate(int index, double latitude, double longitude);

    void setPosition(double latitude, double longitude);

    void removeCoordinate(int index);

    void addCurrentLocation();

    void openExtraEdit();

    void editBarcode();

    void showHelpForCurrentEdit();
}
