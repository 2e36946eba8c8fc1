/*
 * Describes one custom form field: key, type, label, required and editable flags, visibility, a
 * current value and optional dropdown choices. Helpers turn a stored numeric value into its option
 * text.
 */
package ch.beekeeper.sdk.model;

@SuppressWarnings("unused")
public class Field {

    private String key;
    private String type;
    private String label;
    private boolean required;
    private String visibility;
    private boolean editable;
    private DropdownOption[] options;
    private String value;

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    public boolean isRequired() {
        return required;
    }

    public String getVisibility() {
        return visibility;
    }

    public boolean isEditabel() {
        return editable;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public DropdownOption[] getOptions() {
        return options;
    }

    /**
     * A linear scan returns the first option whose key equals the argument, or null when none
     * matches; a null options array throws NullPointerException.
     */
    public DropdownOption getOption(int key) {
        for (DropdownOption option : this.options) {
            if (key == option.getKey()) {
                return option;
            }
        }
        return null;
    }

    /**
     * Parses value as an option key and returns that option's text, so value "2" with an option
     * keyed 2 gives that option's text. A non-numeric or null value, missing options or no
     * matching option each raise an exception that is swallowed, and the result is then "".
     */
    public String getSelectedOption() {
        try {
            int key = Integer.parseInt(this.value);
            return getOption(key).getValue();
        } catch (Exception ignore) {}
        return "";
    }
}
