/*
 * Adapts a Runnable to TextWatcher, running it once after each text edit and ignoring the before
 * and during callbacks.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

public final class RunnableTextWatcher implements TextWatcher {

    public final Runnable action;

    public RunnableTextWatcher(Runnable action) {
        this.action = action;
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
    @Override public void afterTextChanged(Editable s) { action.run(); }
}
