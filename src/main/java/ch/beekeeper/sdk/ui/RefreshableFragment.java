/*
 * Base fragment that gives subclasses title refreshing, keyboard detection and generated form
 * rows. refresh calls the subclass's setTitle, and onLessHeight uses the orientation recorded in
 * onCreate to tell a keyboard from a rotation. addCustomFieldsToView turns Field definitions into
 * labelled input rows and fills a map with one value extractor per shown field. It also remembers
 * the last focused field, so that after a rebuild resetFocus can move focus back to that field's
 * new input. Any open date picker is dismissed on pause.
 */
package ch.beekeeper.sdk.ui;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ch.beekeeper.sdk.DateValueExtractor;
import ch.beekeeper.sdk.EditTextValueExtractor;
import ch.beekeeper.sdk.SpinnerValueExtractor;
import ch.beekeeper.sdk.ValueExtractor;
import ch.beekeeper.sdk.model.DropdownOption;
import ch.beekeeper.sdk.model.Field;
import ch.beekeeper.sdk.utils.StringUtil;

import java.util.Calendar;
import java.util.Map;

public abstract class RefreshableFragment extends Fragment {
    /**
     * 0 means no orientation has been recorded yet.
     */
    private int orientation = 0;
    private DatePickerDialog datePicker;
    /**
     * Survives rebuilds; set by the focus listener of each generated input.
     */
    private Field focusField;
    /**
     * Input built for focusField in the latest rebuild; resetFocus focuses it once and then clears
     * it.
     */
    private View viewToFocus;
    /**
     * Not assigned in this class; addCustomFieldsToView inflates with it, so a subclass has to set
     * it first.
     */
    protected LayoutInflater inflater;
    public void refresh() {
        setTitle();
    }

    public void setTagline() {
    }

    protected abstract void setTitle();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the first onCreate on this instance records the orientation; a later call keeps the
        // stored value.
        if (orientation == 0) {
            orientation = getActivity().getResources().getConfiguration().orientation;
        }
    }

    /**
     * Same orientation as recorded means the height loss came from the keyboard. Otherwise it was
     * a rotation, whose new orientation is stored without calling onKeyboardShown. Example:
     * portrait recorded, then a landscape height loss updates the record, and the next landscape
     * height loss fires onKeyboardShown.
     */
    public void onLessHeight() {
        if (getActivity() != null) {
            if (orientation == getActivity().getResources().getConfiguration().orientation) {
                onKeyboardShown();
            } else {
                orientation = getActivity().getResources().getConfiguration().orientation;
            }
        }
    }

    public void onKeyboardShown() {
    }

    /**
     * Tries the external view first. If it is null or refuses focus, the remembered field input is
     * focused and cleared; returns false only when neither is available.
     */
    public boolean resetFocus(View externalViewToFocus) {
        if (externalViewToFocus != null && externalViewToFocus.requestFocus()) {
            return true;
        } else {
            if (viewToFocus != null) {
                viewToFocus.requestFocus();
                viewToFocus = null;
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (datePicker != null)
            datePicker.dismiss();
    }

    /**
     * Clears the container, the map and viewToFocus before rebuilding, so stale rows and
     * extractors from earlier calls never remain.
     */
    public void addCustomFieldsToView(Field[] fields, LinearLayout container, final Map<Field, ValueExtractor> extractors, boolean markRequired) {
        container.removeAllViews();
        extractors.clear();
        View inputView = null;
        viewToFocus = null;
        for (final Field field : fields) {
            View customFieldView = inflater.inflate(R.layout.beekeeper_custom_field, null);
            EditText editText;
            // The asterisk is added only when the field is required and the caller asks for
            // marking.
            if (field.isRequired() && markRequired) {
                ((TextView) customFieldView.findViewById(R.id.beekeeper_custom_field_label))
                        .setText(field.getLabel() + " *");
            } else {
                ((TextView) customFieldView.findViewById(R.id.beekeeper_custom_field_label))
                        .setText(field.getLabel());
            }
            // Each type shows its own hidden widget from the shared row layout. Unknown types
            // reach the continue, which adds no row and no extractor.
            if (field.getType().equals("text")) {
                inputView = customFieldView.findViewById(R.id.beekeeper_custom_field_text);
                editText = (EditText) inputView;
                editText.setVisibility(View.VISIBLE);
                editText.setText(field.getValue());
                extractors.put(field, new EditTextValueExtractor(editText));
            } else if (field.getType().equals("textarea")) {
                inputView = customFieldView.findViewById(R.id.beekeeper_custom_field_textarea);
                editText = (EditText) inputView;
                editText.setVisibility(View.VISIBLE);
                editText.setText(field.getValue());
                extractors.put(field, new EditTextValueExtractor(editText));
            } else if (field.getType().equals("number")) {
                inputView = customFieldView.findViewById(R.id.beekeeper_custom_field_number);
                editText = (EditText) inputView;
                editText.setVisibility(View.VISIBLE);
                editText.setText(field.getValue());
                extractors.put(field, new EditTextValueExtractor(editText));
            } else if (field.getType().equals("date")) {
                inputView = customFieldView.findViewById(R.id.beekeeper_custom_field_date);
                editText = (EditText) inputView;
                editText.setVisibility(View.VISIBLE);
                // The stored value is shown converted to the local date format; the
                // DateValueExtractor reads from this same EditText.
                editText.setText(StringUtil.convertDateToLocal(field.getValue(), getActivity().getApplicationContext()));

                editText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        final String timeString = ((EditText) v).getText().toString();
                        final Calendar setDate = Calendar.getInstance();

                        Calendar cal = StringUtil.dateFromLocal(timeString, v.getContext());
                        int day = cal.get(Calendar.DAY_OF_MONTH);
                        // Adding one here and subtracting one when the dialog is built cancels
                        // out, so the dialog gets the zero-based Calendar month.
                        int month = cal.get(Calendar.MONTH) + 1;
                        int year = cal.get(Calendar.YEAR);

                        // On Honeycomb and later the positive button reads the DatePicker
                        // directly. Older versions use an OnDateSetListener with the dialog itself
                        // as the button listener, which fires onDateSet.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            datePicker = new DatePickerDialog(getActivity(), null, year, month - 1, day);
                            datePicker.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.setdate), new DialogInterface.OnClickListener() {
                                @SuppressLint("NewApi")
								@Override
                                public void onClick(DialogInterface dialog, int which) {
                                    int day = datePicker.getDatePicker().getDayOfMonth();
                                    int month = datePicker.getDatePicker().getMonth();
                                    int year = datePicker.getDatePicker().getYear();
                                    setDate.set(year, month, day);
                                    ((EditText) v).setText(StringUtil.localFromDate(setDate, v.getContext()));
                                }
                            });
                        } else {
                            datePicker = new DatePickerDialog(getActivity(), new OnDateSetListener() {

                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                    setDate.set(year, monthOfYear, dayOfMonth);
                                    ((EditText) v).setText(StringUtil.localFromDate(setDate, v.getContext()));

                                }

                            }, year, month - 1, day);
                            datePicker.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.setdate), datePicker);
                        }

                        // The negative button clears the field, so a date can be removed.
                        datePicker.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.deletedate), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((EditText) v).setText("");
                            }
                        });

                        datePicker.setCancelable(true);
                        datePicker.setCanceledOnTouchOutside(true);

                        datePicker.show();

                    }
                });

                extractors.put(field, new DateValueExtractor(editText));
            } else if (field.getType().equals("dropdown")) {
                Spinner spinner;
                inputView = customFieldView.findViewById(R.id.beekeeper_custom_field_dropdown);
                spinner = (Spinner) inputView;

                DropdownOption[] fieldOptions = field.getOptions();
                // A blank DropdownOption at index 0 lets the spinner show no choice; for example,
                // 3 field options become a 4-entry adapter.
                DropdownOption[] options = new DropdownOption[fieldOptions.length + 1];
                options[0] = new DropdownOption();
                for (int i = 1; i < options.length; ++i) options[i] = fieldOptions[i - 1];

                ArrayAdapter<DropdownOption> adapter = new ArrayAdapter<DropdownOption>(getActivity(), R.layout.simple_spinner_item, options);
                adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                // The value is treated as an integer option key. Any exception, for example from
                // an empty or non-numeric value, is swallowed and leaves entry 0 selected.
                try {
                    int key = Integer.parseInt(field.getValue());
                    spinner.setSelection(adapter.getPosition(field.getOption(key)));
                } catch (Exception e) {
                    // ignored
                }
                spinner.setVisibility(View.VISIBLE);

                extractors.put(field, new SpinnerValueExtractor(spinner));
            } else {
                continue;
            }
            // An identity comparison, so refocusing works only when the caller passes the same
            // Field object again.
            if (field == focusField) {
                viewToFocus = inputView;
            }
            // Records the focused field so that a later rebuild can restore focus to it.
            inputView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        focusField = field;
                    }
                }
            });
            container.addView(customFieldView);
        }
    }
}
