package ch.beekeeper.sdk.model;

@SuppressWarnings("unused")
public class DropdownOption {

    // new DropdownOption() is the empty choice
    private int key = -1;
    private String value = "";

    public int getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    // shown by the spinner's ArrayAdapter
    @Override
    public String toString() {
        return value;
    }
}
