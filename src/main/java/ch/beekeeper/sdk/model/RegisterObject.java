/*
 * Carries sign-up data: email, password, an optional name and custom fields, gender, and a
 * confirmation method.
 */
package ch.beekeeper.sdk.model;

@SuppressWarnings("unused")
public class RegisterObject {

    private String confirm_method;
    private String email;
    private String password;
    private String name;
    private Field[] custom_fields;
    private String gender;

    public RegisterObject(String email, String password) {
        // Both constructors set the confirmation method to "code", and no setter changes it.
        this.confirm_method = "code";
        this.email = email;
        this.password = password;
    }

    /**
     * Stores the caller's Field array itself, so later edits to that array show up in this object.
     */
    public RegisterObject(String email, String password, String name, Field[] registerFields) {
        this.confirm_method = "code";
        this.email = email;
        this.password = password;
        this.name = name;
        this.custom_fields = registerFields;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public String getConfirm_method() {
        return this.confirm_method;
    }

    public Field[] getCustom_fields() {
        return custom_fields;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * No constructor or setter here assigns gender, so it stays null unless it is filled in
     * another way.
     */
    public String getGender() {
        return gender;
    }
}
