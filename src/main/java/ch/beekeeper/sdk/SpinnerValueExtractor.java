/*
 * Reads the selected spinner entry, which must be a DropdownOption, and returns its key as text,
 * or an empty string for negative keys: key 3 gives "3" and key -1 gives "".
 */
package ch.beekeeper.sdk;

import android.widget.Spinner;

import ch.beekeeper.sdk.model.DropdownOption;

public class SpinnerValueExtractor implements ValueExtractor {
	private Spinner spinner;
	
	public SpinnerValueExtractor(Spinner spinner) {
		this.spinner = spinner;
	}

	@Override
	public String getValue() {
		int key = ((DropdownOption)spinner.getSelectedItem()).getKey();
		return key > -1 ? Integer.toString(key) : "";
	}

}
