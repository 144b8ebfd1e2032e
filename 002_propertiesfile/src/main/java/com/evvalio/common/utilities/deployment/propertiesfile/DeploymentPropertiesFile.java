/*
 * Reads one or more deployment properties files into numbered property sets, expanding $NAME
 * references, and records the lines so they can later be rendered as batch, shell or properties
 * output. The constructor drives everything: it seeds set 0 with INSTANCE_NUMBER and any existing
 * properties, then writes a header. It then parses each root file line by line through
 * processLine, which handles @import, @windows:, @unix: and @if directives, comments, and NAME= or
 * N:NAME= settings. Set N is created on its first line as a copy of set 0. At the end of each root
 * file, evaluateProperties copies in set 0's names that N does not set itself and resolves the
 * references in every set. consolidatePropertySets then turns the non-null sets into Properties,
 * and the getters read that array, using set 0 by default.
 */
package com.evvalio.common.utilities.deployment.propertiesfile;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class DeploymentPropertiesFile {
	private static final Logger log = Logger.getLogger(DeploymentPropertiesFile.class);

	/**
	 * Root files, loaded in array order; the array must hold at least one file, because the
	 * constructor reads element 0 as the source of set 0's INSTANCE_NUMBER.
	 */
	private final File[] propertiesFilesToLoad;
	private final boolean usingWindows;

	/**
	 * Server numbers accepted in N:NAME lines run from 0 to maxPropertySets - 1.
	 */
	private final int maxPropertySets;


	/**
	 * Indexed by server number; the constructor creates slot 0, and any other slot stays null
	 * until a line for that server appears.
	 */
	private final UnparsedProperties[] unparsedPropertySets;
	/**
	 * Holds only the non-null sets, in server order, so with sets 0 and 2 defined, index 1 holds
	 * server 2.
	 */
	private final Properties[] consolidatedPropertySets;
	// "N:NAME" for each name that set N's own lines, or its INSTANCE_NUMBER, set.
	private final Set<String> ownPropertyNames = new HashSet<String>();

	/**
	 * Collects the header, comments, blank lines and settings in the order they were read.
	 */
	private OutputPropertiesFile outputFile;


	public DeploymentPropertiesFile(Properties existingProperties, File[] propertiesFilesToLoad, boolean usingWindows) throws IOException, PropertiesFileException {
		this(existingProperties, propertiesFilesToLoad, usingWindows, 1);
	}


	public DeploymentPropertiesFile(Properties existingProperties, File[] propertiesFilesToLoad, boolean usingWindows, int maxPropertySets) throws IOException, PropertiesFileException {
		if (maxPropertySets < 1) {
			throw new PropertiesFileException("maxPropertySets must be at least 1:  " + maxPropertySets + " is not allowed.");
		}

		this.propertiesFilesToLoad = propertiesFilesToLoad;
		this.usingWindows = usingWindows;
		this.maxPropertySets = maxPropertySets;

		unparsedPropertySets = new UnparsedProperties[maxPropertySets];

		unparsedPropertySets[0] = new UnparsedProperties();
		// Put before existingProperties, so an INSTANCE_NUMBER given there replaces this one.
		putInstanceNumberProperty(0, propertiesFilesToLoad[0], 0);


		if (existingProperties != null) {
			unparsedPropertySets[0].putAll(existingProperties);
		}

		// Must exist before loadProperties, because the header and each parsed line are appended
		// to it.
		outputFile = new OutputPropertiesFile();

		loadProperties();

		consolidatedPropertySets = consolidatePropertySets();

		// Set the outputFile to refer to the evaluated properties of the first property set, so the proper values are output
		// to the shell file, batch file, and other kinds of output file.
		outputFile.setFullyEvaluatedProperties(consolidatedPropertySets[0]);
	}


	public OutputPropertiesFile getOutputFile() {
		return outputFile;
	}


	public Properties[] getPropertySets() {
		return consolidatedPropertySets;
	}


	public String getProperty(String propertyName) {
		return getProperty(0, propertyName);
	}


	public String getProperty(String propertyName, String defaultValue) {
		return getProperty(0, propertyName, defaultValue);
	}


	public String getProperty(int propertySetNum, String propertyName) {
		return getProperty(propertySetNum, propertyName, null);
	}




	public String getProperty(int propertySetNum, String propertyName, String defaultValue) {
		String retVal = defaultValue;

		// A set number at or beyond the array length yields defaultValue, while a negative one
		// throws ArrayIndexOutOfBoundsException.
		if (propertySetNum < consolidatedPropertySets.length) {
			retVal = consolidatedPropertySets[propertySetNum].getProperty(propertyName, defaultValue);
		}

		return retVal;
	}


	public String getLoggingStr(int propSetNum) {
		// Indexes the array directly, so propSetNum must be below getPropertySets().length.
		Properties props = getPropertySets()[propSetNum];

		Object[] propNames = props.keySet().toArray();

		Arrays.sort(propNames);

		StringBuilder sb = new StringBuilder();

		for (Object propNameObj : propNames) {
			String propName = (String) propNameObj;
			String propValue = props.getProperty(propName);
			sb.append(propName).append("=").append(propValue).append("\r\n");
		}

		return sb.toString();
	}


	// This is separate from other properties, because it must get overridden when loading properties for a selected server (see below)
	private void putInstanceNumberProperty(int serverNum, File propsFile, int lineNum) {
		unparsedPropertySets[serverNum].put(new UnparsedProperty("INSTANCE_NUMBER", Integer
		  .toString(serverNum), propsFile, lineNum));
		// Marked as the set's own, so copyBaseProps does not overwrite it with set 0's value.
		ownPropertyNames.add(serverNum + ":INSTANCE_NUMBER");
	}



	private void addHeader() {
		// The timestamp uses local time and the default locale.
		String dateAndTime = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss").format(new Date());

		outputFile.addComment("============================================================================================");
		outputFile.addComment("The following block is autmatically generated from:");
		for (File f : propertiesFilesToLoad) {
			outputFile.addComment("    " + f);
		}
		outputFile.addComment("on " + dateAndTime);
		outputFile.addComment("");
		outputFile.addComment("Do not modify this file.");
		outputFile.addComment("Instead make modifications in the file(s) listed above.");
		outputFile.addComment("============================================================================================");
		outputFile.addBlankLine();
	}


	private void loadProperties() throws IOException, PropertiesFileException {
		addHeader();

		for (File propsFileToLoad : propertiesFilesToLoad) {
			// Each root file is evaluated as soon as it ends, so a later root file sees the
			// earlier files' resolved values.
			loadPropertiesFile(propsFileToLoad, true);
		}
	}


	private void loadPropertiesFile(File propsFileToLoad, boolean isRootLevel) throws IOException, PropertiesFileException {
		System.out.println("Processing properties file: " + propsFileToLoad);

		// Incremented only after a line succeeds, so in the catch below it names the failing line.
		int lineNum = 1;

		FileInputStream fis = new FileInputStream(propsFileToLoad);
		DataInputStream dis = new DataInputStream(fis);
		// No charset is given, so the platform default encoding is used.
		BufferedReader reader = new BufferedReader(new InputStreamReader(dis));

		try {
			String line;

			do {
				line = reader.readLine();
				if (line != null) {
					line = line.trim();
					processLine(propsFileToLoad, line, lineNum);
					lineNum++;
				}
			} while (line != null);

			if (isRootLevel) {
				// Imported files are read inline with isRootLevel false, so references resolve
				// only after the whole root file and its imports have been read.
				evaluateProperties();
			}
		} catch (PropertiesFileException x) {
			String errMsg = "";

			// Errors from evaluateProperties or a nested import arrive with displayErrorLine
			// false, because they already name their own file and line.
			if (x.isDisplayErrorLine()) {
				errMsg = "Error in line " + lineNum + " of " + propsFileToLoad + "\n: ";
			}

			errMsg += x.getMessage();

			System.out.println(errMsg);
			log.error(errMsg, x);
			// Thrown with the file and line, and marked so that an importing file does not prefix
			// its own line again.
			throw new PropertiesFileException(errMsg, false);
		} finally {
			// Closed here, so also when a line fails.
			dis.close();
		}
	}


	private void processLine(File propsFileToLoad, String lineStr, int lineNum) throws PropertiesFileException, IOException {
		String lowerCaseLine = lineStr.toLowerCase();

		// Lines arrive trimmed, so a line holding only whitespace counts as blank.
		if (lineStr.length() == 0) {
			outputFile.addBlankLine();
		} else if (lowerCaseLine.startsWith("@import")) {
			// Seven is the length of "@import"; directives match regardless of case, but the
			// remainder keeps its case.
			importPropertiesFile(propsFileToLoad, lineStr.substring(7).trim());
		} else if (lowerCaseLine.startsWith("@windows:")) {
			setIfWindows(propsFileToLoad, lineStr, lineNum);
		} else if (lowerCaseLine.startsWith("@unix:")) {
			setIfUnix(propsFileToLoad, lineStr, lineNum);
		} else if (lowerCaseLine.startsWith("@if")) {
			// Any other "@if" prefix goes to processIf, which rejects the forms it does not know.
			processIf(propsFileToLoad, lineStr, lineNum, lowerCaseLine);
		} else if (lineStr.startsWith("#")) {
			// Comment
			String comment = lineStr.substring(lineStr.startsWith("# ") ? 2 : 1);
			outputFile.addComment(comment);
		} else {
			// The split is at the first '=', so "URL=a=b" gives the value "a=b"; neither name nor
			// value is trimmed.
			int equalsPos = lineStr.indexOf('=');

			if (equalsPos < 0) {
				throw new PropertiesFileException("Missing '=' symbol");
			}

			String propName = lineStr.substring(0, equalsPos);
			String propValue = lineStr.substring(equalsPos + 1);

			int serverNum;
			int colonPos = lineStr.indexOf(':');
			if (colonPos >= 0 && colonPos < equalsPos) {
				String serverNumStr = propName.substring(0, colonPos);
				try {
					serverNum = Integer.parseInt(serverNumStr);
				} catch (NumberFormatException x) {
					throw new PropertiesFileException("Invalid server number " + serverNumStr);
				}

				if (serverNum < 0 || serverNum >= maxPropertySets) {
					String midMsg;

					// For maxPropertySets 3, the message reads "between 0 and 2".
					if (maxPropertySets == 1) {
						midMsg = "0";
					} else if (maxPropertySets == 2) {
						midMsg = "0 or 1";
					} else {
						midMsg = "between 0 and " + (maxPropertySets - 1);
					}
					throw new PropertiesFileException("Server number must be " + midMsg + ", but serverNum=" + serverNum);
				}

				propName = propName.substring(colonPos + 1);
			} else {
				serverNum = 0;
			}

			if (unparsedPropertySets[serverNum] == null) {
				// When we get the first line of a property group, pre-populate the group with properties from the default
				// group (serverNum = 0), so that the properties of the default group can be used in expressions for
				// nondefault groups.
				unparsedPropertySets[serverNum] = new UnparsedProperties();
				unparsedPropertySets[serverNum].putAll(unparsedPropertySets[0]);

				// Also this is where we overwrite any existing INSTANCE_NUMBER property for the default group with the
				// instance number for this group.
				putInstanceNumberProperty(serverNum, propsFileToLoad, lineNum);
			}

			UnparsedProperty up = new UnparsedProperty(propName, propValue, propsFileToLoad, lineNum);

			unparsedPropertySets[serverNum].put(up);
			// Recorded so that evaluateProperties keeps this set's value instead of set 0's.
			ownPropertyNames.add(serverNum + ":" + propName);

			// Every accepted setting, whatever its set, is queued for output in the order it was
			// read.
			outputFile.addPropertySetting(up);
		}
	}


	private void importPropertiesFile(File thisPropsFile, String importFile) throws IOException, PropertiesFileException {
		// Strip surrounding quotes, so that file names with leading or trailing spaces can be imported.
		if (importFile.length() >= 2 && importFile.startsWith("\"") && importFile.endsWith("\"")) {
			importFile = importFile.substring(1, importFile.length() - 1);
		}

		// Resolved against the importing file's directory, so each import path is relative to the
		// file that names it.
		File fileToImport = new File(thisPropsFile.getParentFile(), importFile);

		if (!fileToImport.exists()) {
			throw new PropertiesFileException("Referenced property file does not exist: " + fileToImport);
		}

		loadPropertiesFile(fileToImport, false);
	}


	private void setIfWindows(File thisPropsFile, String lineStr, int lineNum) throws PropertiesFileException, IOException {
		if (usingWindows) {
			// Drops the 9-character "@windows:" prefix and processes the rest as a line with the
			// same number, so the rest may itself be a directive.
			lineStr = lineStr.substring(9);

			processLine(thisPropsFile, lineStr, lineNum);
		}
	}


	private void setIfUnix(File thisPropsFile, String lineStr, int lineNum) throws PropertiesFileException, IOException {
		if (!usingWindows) {
			// Drops the 6-character "@unix:" prefix and processes the rest the same way.
			lineStr = lineStr.substring(6);

			processLine(thisPropsFile, lineStr, lineNum);
		}
	}

	private static final Pattern IF_PATTERN = Pattern.compile("(@ifequals|@ifnotequals|@ifequalsignorecase|@ifnotequalsignorecase)\\s*\\(.*");
	private static final Pattern IF_EXPR_PATTERN = Pattern.compile("@[A-Za-z]*\\s*\\(\\s*'(.*)'\\s*,\\s*'(.*)'\\s*\\)\\s*(.*)");


	// Process an "if" type directive
	// lineStr is expected to have one of these formats:
	//    @ifequals('expr1','expr2') config line
	//    @ifnotequals('expr1','expr2') config line
	//    @ifequalsignorecase('expr1','expr2') config line
	//    @ifnotequalsignorecase('expr1','expr2') config line
	private void processIf(File thisPropsFile, String lineStr, int lineNum, String lineStrLowerCase) throws PropertiesFileException, IOException {
		// First use a regex to get the type of if statement;  then use another regex to extract expressions and config line
		Matcher m = IF_PATTERN.matcher(lineStrLowerCase);

		if (!m.matches()) {
			throw new PropertiesFileException("Invalid @ directive");
		}

		// ifType comes from the lower-cased line, so "@IfEquals" is handled as "@ifequals".
		String ifType = m.group(1);

		// The second match runs on the original line, so the compared expressions and the config
		// line keep their case.
		m = IF_EXPR_PATTERN.matcher(lineStr);

		if (!m.matches()) {
			throw new PropertiesFileException("Invalid " + ifType + " directive");
		}

		String pred1 = m.group(1);
		String pred2 = m.group(2);

		// Expressions resolve against set 0 as loaded so far, before evaluation, so they can use
		// only names already read; with ENV=prod, "@ifequals('$ENV','prod') DB=x" processes
		// "DB=x".
		pred1 = replace(pred1, unparsedPropertySets[0]);
		pred2 = replace(pred2, unparsedPropertySets[0]);

		boolean predicateTrue = ifType.equals("@ifequals") && pred1.equals(pred2);
		predicateTrue |= ifType.equals("@ifnotequals") && !pred1.equals(pred2);
		predicateTrue |= ifType.equals("@ifequalsignorecase") && pred1.equalsIgnoreCase(pred2);
		predicateTrue |= ifType.equals("@ifnotequalsignorecase") && !pred1.equalsIgnoreCase(pred2);

		if (predicateTrue) {
			// Group 3 is the text after the closing parenthesis and its spaces, and it is
			// processed as a line of its own.
			String line = m.group(3);

			processLine(thisPropsFile, line, lineNum);
		}
	}


	private void evaluateProperties() throws PropertiesFileException {
		UnparsedProperties baseProperties = unparsedPropertySets[0];

		for (int i = 1; i < unparsedPropertySets.length; i++) {
			if (unparsedPropertySets[i] != null) {
				copyBaseProps(baseProperties, unparsedPropertySets[i], i);
			}
		}

		for (UnparsedProperties props : unparsedPropertySets) {
			if (props != null) {
				evaluatePropertySet(props);
			}
		}
	}


	/**
	 * Only names the set's own lines set are kept, so set-specific values, including
	 * INSTANCE_NUMBER, win, and every other name takes set 0's current value.
	 */
	private void copyBaseProps(UnparsedProperties baseProperties, UnparsedProperties props, int serverNum) {
		for (UnparsedProperty baseProp : baseProperties.getPropsMap().values()) {
			String name = baseProp.getName();

			if (!ownPropertyNames.contains(serverNum + ":" + name)) {
				props.put(baseProp);
			}
		}
	}


	private void evaluatePropertySet(UnparsedProperties props) throws PropertiesFileException {
		Properties evaluatedProps = new Properties();

		// Each value is resolved against the same unevaluated set, and the replacer rescans until
		// no '$' remains, so a chain such as A=$B, B=$C resolves to C's value.
		for (UnparsedProperty prop : props.getPropsMap().values()) {
			String name = prop.getName();
			String value = prop.getValue();

			try {
				name = replace(name, props);
				// Passing the evaluated name makes a value that refers to its own property, such
				// as A=x$A, an error.
				value = replace(value, props, name);
			} catch (PropertiesFileException x) {
				// Wrapped with the entry's own file and line, and marked so that
				// loadPropertiesFile adds no second location.
				throw new PropertiesFileException("Error in line " + prop.getLineNum() + " in file " + prop.getSrcFile() + ": " + x.getMessage(), false);
			}

			evaluatedProps.put(name, value);
		}

		props.clearAndPutAll(evaluatedProps);
	}


	private String replace(String sourceStr, UnparsedProperties properties) throws PropertiesFileException {
		PropertyReplacer replacer = new PropertyReplacer(sourceStr, properties);
		return replacer.replace();
	}


	private String replace(String sourceStr, UnparsedProperties properties, String propName) throws PropertiesFileException {
		PropertyReplacer replacer = new PropertyReplacer(sourceStr, properties);
		replacer.setMustNotReferencePropName(propName);
		return replacer.replace();
	}


	private Properties[] consolidatePropertySets() {
		List<Properties> populatedList = new ArrayList<Properties>();

		for (UnparsedProperties unparsedProps : unparsedPropertySets) {
			if (unparsedProps != null) {
				Properties props = new Properties();
				populatedList.add(props);

				for (UnparsedProperty up : unparsedProps.getPropsMap().values()) {
					String propName = up.getName();
					String propValue = up.getValue();

					// Convert the special substitution symbol (which stands for a doubled dollar sign) back into a single
					// dollar sign.
					propValue = propValue.replace(PropertyReplacer.DOLLAR_LITERAL_SUBSTITUTION, "$");

					props.setProperty(propName, propValue);
				}
			}
		}

		return populatedList.toArray(new Properties[populatedList.size()]);
	}
}
