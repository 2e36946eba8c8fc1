/*
 * Contract for reading a widget's current value as a string, as SpinnerValueExtractor does for a
 * spinner.
 */
package ch.beekeeper.sdk;

public interface ValueExtractor {
        public String getValue();
}
