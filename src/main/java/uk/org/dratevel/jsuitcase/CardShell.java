/*
 * Holds one SWT Shell, created when the object is built; the class has no methods.
 */
package uk.org.dratevel.jsuitcase;

import org.eclipse.swt.widgets.Shell;

public class CardShell {
	private Shell shell = new Shell();

}
