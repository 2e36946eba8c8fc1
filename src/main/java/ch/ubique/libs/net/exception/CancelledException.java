/*
 * Checked exception type that carries nothing beyond its serial version.
 */
package ch.ubique.libs.net.exception;

public class CancelledException extends Exception {

    // Serial Version
    private static final long serialVersionUID = -7486679431776358964L;
}
