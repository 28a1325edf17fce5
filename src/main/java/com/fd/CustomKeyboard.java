/*
 * Drives an on-screen KeyboardView inside a host activity in place of the system soft keyboard,
 * and shows the cursor's 1-based line number in a TextView. The constructor binds the view, loads
 * the key layout and hides the system input method. registerEditText wires a TextInputEditText so
 * that focus shows or hides the keyboard and a click shows it and refreshes the row label. Key
 * presses reach onKey, which edits the focused field at the cursor and refreshes that label.
 * tv_row is a single shared field, so the last registerEditText call decides which label every
 * registered field updates.
 */
package com.fd;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import com.google.android.material.textfield.TextInputEditText;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Layout;
import android.text.Selection;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

public class CustomKeyboard {

    private Activity mHostActivity;
    private KeyboardView mKeyboardView;
    private TextView tv_row;

    /**
     * viewid must name a KeyboardView in the host's current layout, and layoutid a keyboard XML
     * resource.
     */
    public CustomKeyboard(Activity host, int viewid, int layoutid) {
        mHostActivity = host;
        mKeyboardView = (KeyboardView) mHostActivity.findViewById(viewid);
        mKeyboardView.setKeyboard(new Keyboard(mHostActivity, layoutid));
        mKeyboardView.setPreviewEnabled(false);
        mKeyboardView.setOnKeyboardActionListener(mOnKeyboardActionListener);
        // Keeps the system soft keyboard from opening when a field takes focus.
        mHostActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }


    public boolean isCustomKeyboardVisible() {
        return mKeyboardView.getVisibility() == View.VISIBLE;
    }

    /**
     * The system input method is hidden only when a view is given, because its window token is
     * needed.
     */
    public void showCustomKeyboard(View v) {
        mKeyboardView.setVisibility(View.VISIBLE);
        mKeyboardView.setEnabled(true);
        if (v != null)
            ((InputMethodManager) mHostActivity.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public void hideCustomKeyboard() {
        mKeyboardView.setVisibility(View.GONE);
        mKeyboardView.setEnabled(false);
    }

    public void registerEditText(View v, int resid, int row) {
        final TextInputEditText edittext = (TextInputEditText) v.findViewById(resid);
        // Overwrites the label used by all fields registered earlier.
        tv_row = (TextView) v.findViewById(row);
        edittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) showCustomKeyboard(v);
                else hideCustomKeyboard();
            }
        });

        edittext.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCustomKeyboard(v);
                        TextInputEditText edittext = (TextInputEditText) v;
                        showCurrentCursorLine(edittext, tv_row);
                        int startSelection = edittext.getSelectionStart();
                        int endSelection = edittext.getSelectionEnd();
                        getCurrentCursorLine(edittext);
                    }
                }
        );

        edittext.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Handle the touch while restoring the input type afterwards
                        TextInputEditText edittext = (TextInputEditText) v;
                        int inType = edittext.getInputType();
                        edittext.onTouchEvent(event);
                        edittext.setInputType(inType);
                        return true;
                    }
                }
        );

        // Adds the no-suggestions flag while keeping the field's other input type bits.
        edittext.setInputType(edittext.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Shows the starting row as soon as the field is registered.
        showCurrentCursorLine(edittext, tv_row);
    }

    private KeyboardView.OnKeyboardActionListener mOnKeyboardActionListener = new KeyboardView.OnKeyboardActionListener() {

        // Inserts at the selection start, so a selected range is not replaced. Delete removes the
        // one character before the cursor and does nothing at position 0. Code 13 inserts a
        // newline. Any other code is inserted as that character, so 65 inserts "A".
        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            View focusCurrent = mHostActivity.getWindow().getCurrentFocus();
            // The exact class comparison skips subclasses of TextInputEditText as well as other
            // views.
            if (focusCurrent == null || focusCurrent.getClass() != TextInputEditText.class) return;
            TextInputEditText edittext = (TextInputEditText) focusCurrent;
            Editable editable = edittext.getText();
            int start = edittext.getSelectionStart();
            if (primaryCode == Keyboard.KEYCODE_DELETE) {
                if (editable != null && start > 0) editable.delete(start - 1, start);
            } else if (primaryCode == CodeEnter) {
                editable.insert(start, "\n");
            } else {
                editable.insert(start, Character.toString((char) primaryCode));
            }
            showCurrentCursorLine(edittext, tv_row);
        }

        @Override
        public void onPress(int primaryCode) {
        }

        @Override
        public void onRelease(int primaryCode) {
        }

        @Override
        public void onText(CharSequence text) {
        }

        @Override
        public void swipeDown() {
        }

        @Override
        public void swipeLeft() {
        }

        @Override
        public void swipeRight() {
        }

        @Override
        public void swipeUp() {
        }

        public static final int CodeDelete = -5;
        public static final int CodeEnter = 13;
        public static final int CodeBuy100 = 990;
        public static final int CodeBuy = 991;

    };

    /**
     * Renders the row number in red, so a cursor on the third line shows "Row: 3".
     */
    public void showCurrentCursorLine(TextInputEditText edittext, TextView row) {
        int line = getCurrentCursorLine(edittext);
        row.setText(Html.fromHtml("Row: " + "<font color='red'>" + line + "</font>"));
    }

    /**
     * When a layout exists, the row comes from the layout's line for the cursor, which counts
     * wrapped lines separately. Without a layout, for the text "ab\ncd" with the cursor at 4, the
     * substring "ab\nc" splits into 2 parts, giving 1 and then row 2.
     */
    public int getCurrentCursorLine(TextInputEditText edittext) {
        int selectionStart = Selection.getSelectionStart(edittext.getText());
        Layout layout = edittext.getLayout();
        int line;
        if (!(selectionStart == -1) && layout != null)
            line = layout.getLineForOffset(selectionStart);
        else line = edittext.getText().toString().substring(0, selectionStart == -1 ? edittext.length() : selectionStart).split("\n", -1).length - 1;
        // Both branches give a 0-based line; the fallback counts the line breaks before the cursor,
        // or in the whole text when there is no cursor.
        line++;
        return line;
    }
}
