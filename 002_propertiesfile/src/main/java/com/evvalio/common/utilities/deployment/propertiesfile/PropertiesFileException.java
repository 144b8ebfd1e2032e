/*
 * Checked error for a bad line or reference; displayErrorLine tells the code that catches it
 * whether to prefix the file and line number.
 */
package com.evvalio.common.utilities.deployment.propertiesfile;

public class PropertiesFileException extends Exception {
	private final boolean displayErrorLine;

	PropertiesFileException(String message) {
		super(message);
		displayErrorLine = true;
	}


	PropertiesFileException(String message, boolean displayErrorLine) {
		super(message);
		this.displayErrorLine = displayErrorLine;
	}


	public boolean isDisplayErrorLine() {
		return displayErrorLine;
	}
}
