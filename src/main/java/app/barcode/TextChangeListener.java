/*
 * Single-method callback that receives changed text as a String.
 */
package app.barcode;

public interface TextChangeListener {
    void onTextChanged(String text);
}
