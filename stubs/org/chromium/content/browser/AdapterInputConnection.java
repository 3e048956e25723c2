package org.chromium.content.browser;

import android.net.Uri;

/**
 * Stand-in for the Chromium engine's input connection (content.browser AdapterInputConnection)
 * to the focused editable of a page: a plain text buffer.
 */
public class AdapterInputConnection {
    private final StringBuilder mText;
    private int mLastEditorAction = 0;

    public AdapterInputConnection(String text) {
        mText = new StringBuilder(text != null ? text : "");
    }

    /**
     * Text from a remote IME: deletes to_del_cnt characters at start_index, then inserts text
     * there. Both are held within the buffer.
     */
    public void onRemoteImeTextEvent(String text, int start_index, int to_del_cnt) {
        int start = Math.max(0, Math.min(start_index, mText.length()));
        int end = Math.max(start, Math.min(start + to_del_cnt, mText.length()));
        mText.replace(start, end, text != null ? text : "");
    }

    /**
     * Takes an editor action (an EditorInfo.IME_ACTION_* code) on the editable.
     */
    public boolean performEditorAction(int actionCode) {
        mLastEditorAction = actionCode;
        return true;
    }

    /**
     * The editable's text, URI-encoded.
     */
    public String getTextInURI() {
        return Uri.encode(mText.toString());
    }

    public String getText() {
        return mText.toString();
    }

    public int getLastEditorAction() {
        return mLastEditorAction;
    }
}
