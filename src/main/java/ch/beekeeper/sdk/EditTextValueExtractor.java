/*
 * Returns the EditText's current text unconverted, read again on every getValue call.
 */
package ch.beekeeper.sdk;

import android.widget.EditText;

public class EditTextValueExtractor implements ValueExtractor {
	private EditText editText;

	public EditTextValueExtractor(EditText editText) {
		this.editText = editText;
	}

	@Override
	public String getValue() {
		return editText.getText().toString();
	}

}
