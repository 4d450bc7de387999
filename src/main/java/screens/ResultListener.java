package screens;

import android.content.Intent;

/**
 * Receives the activity results that a router activity forwards to its screens.
 */
public interface ResultListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
