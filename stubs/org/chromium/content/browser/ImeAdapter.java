package org.chromium.content.browser;

/**
 * Stand-in for the Chromium engine's IME adapter (content.browser ImeAdapter) of one
 * ContentViewCore: it has an input connection while an editable of the page is focused
 * (ContentViewCore.focusEditable), none otherwise.
 */
public class ImeAdapter {
    private AdapterInputConnection mInputConnection = null;

    public AdapterInputConnection getInputConnectionForTest() {
        return mInputConnection;
    }

    void setInputConnection(AdapterInputConnection input_connection) {
        mInputConnection = input_connection;
    }
}
