/*
 * Wraps a single error text in a public field with no accessors.
 */
package ch.beekeeper.sdk.model;

@SuppressWarnings("unused")
public class Error {

    public String error;

}
