/*
 * Immutable name/value pair from one settings line, with its source file and line number kept for
 * error messages; entries not read from a file carry null and 0.
 */
package com.evvalio.common.utilities.deployment.propertiesfile;

import java.io.File;

class UnparsedProperty {
	private final String name;
	private final String value;
	private final File srcFile;
	private final int lineNum;


	UnparsedProperty(String name, String value, File srcFile, int lineNum) {
		this.name = name;
		this.value = value;
		this.srcFile = srcFile;
		this.lineNum = lineNum;
	}


	public String getName() {
		return name;
	}


	public String getValue() {
		return value;
	}


	public File getSrcFile() {
		return srcFile;
	}


	public int getLineNum() {
		return lineNum;
	}
}
