package ch.beekeeper.sdk;

import android.widget.EditText;

import ch.beekeeper.sdk.utils.StringUtil;

public class DateValueExtractor implements ValueExtractor {
	private EditText editText;

	public DateValueExtractor(EditText editText) {
		this.editText = editText;
	}

	/**
	 * @return the date typed in the local format, in the backend's format ("" when there is none)
	 */
	@Override
	public String getValue() {
		return StringUtil.convertDateToBackend(editText.getText().toString(), editText.getContext());
	}

}
