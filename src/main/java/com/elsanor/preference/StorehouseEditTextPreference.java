/*
 * An EditTextPreference whose dialog uses its own layout and field, with an optional maximum
 * length, a character counter and an optional rule against empty input. Row styling comes from XML
 * attributes, as in the other preferences here. When the dialog binds, the field is filled from
 * the saved text. Each edit is copied into the platform's hidden field, which the base class saves
 * from when the dialog closes, and each edit also recomputes the counter and the OK button state.
 */
package com.elsanor.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.elsanor.R;
import com.elsanor.R;

public class StorehouseEditTextPreference extends EditTextPreference {
    protected String titleText = null;
    protected float titleTextSize = -1;

    protected String summaryText = null;
    protected float summaryTextSize = -1;

    /**
     * With 1, input is single-line. Above 1, onBindDialogView adds the multi-line input flag.
     */
    protected int maxLines = 1;
    protected boolean allowEmpty = true;
    /**
     * Integer.MAX_VALUE means no limit: the counter view is hidden and its text is never set.
     */
    protected int maxLength = Integer.MAX_VALUE;

    private TextWatcher textWatcher = null;
    private EditText editText = null;
    private TextView characterCountView = null;

    /**
     * Without attributes only the custom dialog layout is set, so every limit keeps its default:
     * one line, empty allowed, no maximum length.
     */
    public StorehouseEditTextPreference(Context context) {
        super(context);
        initDialogLayout();
    }

    public StorehouseEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
        initDialogLayout();
    }

    public StorehouseEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
        initDialogLayout();
    }

    private void readAttributes(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        final TypedArray array = getContext().obtainStyledAttributes(
                attrs, R.styleable.StorehouseEditTextPreference);
        final int count = array.getIndexCount();
        for (int i = 0; i < count; i++) {
            int attributeId = array.getIndex(i);
            // indices into the StorehouseEditTextPreference styleable
            switch (attributeId) {
                case 5:
                    titleText = array.getString(attributeId);
                    break;
                case 6:
                    titleTextSize = array.getDimension(attributeId, -1);
                    break;
                case 3:
                    summaryText = array.getString(attributeId);
                    break;
                case 4:
                    summaryTextSize = array.getDimension(attributeId, -1);
                    break;
                case 2:
                    maxLines = array.getInt(attributeId, 1);
                    break;
                case 1:
                    maxLength = array.getInt(attributeId, Integer.MAX_VALUE);
                    break;
                case 0:
                    allowEmpty = array.getBoolean(attributeId, true);
                    break;
                default:
                    break;
            }
        }
        array.recycle();
    }

    /**
     * onBindDialogView looks up the field and the counter by id in this layout and uses both
     * without a null check.
     */
    private void initDialogLayout() {
        setDialogLayoutResource(R.layout.preference_edit_text_dialog_layout);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        PreferenceStyles.enableMultiLineTitle(view);

        if (titleText != null) {
            PreferenceStyles.setTitleText(view, titleText);
        }

        if (titleTextSize > 0) {
            PreferenceStyles.setTitleTextSize(view, titleTextSize);
        }

        if (summaryText != null) {
            PreferenceStyles.setSummaryText(view, summaryText);
        }

        if (summaryTextSize > 0) {
            PreferenceStyles.setSummaryTextSize(view, summaryTextSize);
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        super.onSetInitialValue(restoreValue, defaultValue);
    }

    /**
     * Example: with maxLength 10 and 12 characters, the counter shows 12/10 in red and OK is
     * disabled. With allowEmpty false and 0 characters, OK is disabled while the counter stays
     * white. characterCountView must already be set by onBindDialogView.
     */
    private void updateCharacterCount(int charCount) {
        boolean overLimit = (charCount > maxLength);
        boolean valid = (allowEmpty || charCount > 0);

        if (maxLength != Integer.MAX_VALUE) {
            characterCountView.setText(charCount + "/" + maxLength);

            int textColor = overLimit ? Color.RED : Color.WHITE;
            characterCountView.setTextColor(textColor);
        }

        // While no AlertDialog is available, only the counter changes. showDialog repeats the call
        // after super, so the OK state is set once the dialog exists.
        Dialog dialog = getDialog();
        if (dialog instanceof AlertDialog) {
            AlertDialog alertDialog = (AlertDialog) dialog;

            // OK is enabled only when the length is within maxLength and the text is either
            // non-empty or allowed to be empty.
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!overLimit && valid);
        }
    }

    @Override
    protected void onAddEditTextToDialogView(View dialogView, EditText platformField) {
        // The dialog shows its own field. The platform's field, which newer Android focuses for
        // the keyboard when the dialog shows, is kept in the dialog's view, hidden.
        platformField.setVisibility(View.GONE);
        ((ViewGroup) dialogView).addView(platformField);
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        // This runs after super so that the dialog and its positive button exist. editText was set
        // while super bound the dialog view.
        updateCharacterCount(editText.length());
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        editText = (EditText) view.findViewById(R.id.preference_editText_dialog_editText);
        characterCountView = (TextView) view.findViewById(R.id.preference_editText_dialog_characterCount);

        // With no length limit, the counter stays hidden for the whole dialog.
        if (maxLength == Integer.MAX_VALUE) {
            characterCountView.setVisibility(View.GONE);
        }

        // The visible field starts from the saved value through getText.
        editText.setText(getText());

        updateCharacterCount(editText.length());

        // Each bind attaches a watcher to the field just found in that dialog view.
        textWatcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // no-op
            }

            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Copying into the platform field keeps it equal to the visible text, because the
                // base class takes the value to save from that field.
                getEditText().setText(text);
            }

            @Override public void afterTextChanged(Editable editable) {
                // afterTextChanged sees the finished text, so the counter and the OK state match
                // what is shown.
                updateCharacterCount(editable.length());
            }
        };
        editText.addTextChangedListener(textWatcher);

        editText.setMaxLines(maxLines);
        // Only maxLines above 1 adds the multi-line flag. Otherwise the field stays plain
        // single-line text.
        if (maxLines > 1) {
            editText.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE);
        } else {
            editText.setInputType(EditorInfo.TYPE_CLASS_TEXT);
        }
    }
}
