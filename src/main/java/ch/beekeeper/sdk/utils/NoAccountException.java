/*
 * Checked exception that ErrorUtil maps to the no-account message and to status 401.
 */
package ch.beekeeper.sdk.utils;

public class NoAccountException extends Exception {

	private static final long serialVersionUID = -9208242405762295920L;

	public NoAccountException() {
		super("No account for authentication");
	}
}
