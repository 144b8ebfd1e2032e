package com.evvalio.common.utilities.deployment.propertiesfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Keeps header, comment, blank and setting lines in read order and renders them as a batch, shell
 * or properties file.
 */
public class OutputPropertiesFile {
	private static final Logger log = Logger.getLogger(OutputPropertiesFile.class);

	private enum LineType {
		COMMENT,
		BLANK_LINE,
		PROPERTY_SETTING
	}


	private enum TargetFileType {
		BATCH,
		SHELL,
		PROPERTIES
	}


	private final List<OneLine> lineList = new ArrayList<OneLine>();
	private Properties fullyEvaluatedProperties = null;


	OutputPropertiesFile() {
	}


	/**
	 * Must be set before rendering; if it is null, rendering a setting line throws
	 * NullPointerException.
	 */
	public void setFullyEvaluatedProperties(Properties fullyEvaluatedProperties) {
		this.fullyEvaluatedProperties = fullyEvaluatedProperties;
	}


	// The input param is a set of script parameters that need to have forward slashes converted into backslashes.
	public String toBatchFile(String[] pathParams) throws PropertiesFileException {
		return toFile(pathParams, '/', "\\", "@REM ", "\r\n", TargetFileType.BATCH);
	}


	public String toBatchFile() throws PropertiesFileException {
		return toBatchFile(new String[0]);
	}


	// The input param is a set of script parameters that need to have backslashes converted into forward slashes.
	public String toShellFile(String[] pathParams) throws PropertiesFileException {
		return toFile(pathParams, '\\', "/", "# ", "\n", TargetFileType.SHELL);
	}


	public String toShellFile() throws PropertiesFileException {
		return toShellFile(new String[0]);
	}


	/**
	 * Any requiredSlash other than '/' is treated as the target, with '/' as the slash it
	 * replaces.
	 */
	public String toPropertiesFile(String[] pathParams, char requiredSlash) throws PropertiesFileException {
		char oldSlash = requiredSlash == '/' ? '\\' : '/';

		String newSlash = new String(new char[] {requiredSlash});

		return toFile(pathParams, oldSlash, newSlash, "# ", "\r\n", TargetFileType.PROPERTIES);
	}


	public String toPropertiesFile() throws PropertiesFileException {
		return toPropertiesFile(new String[0], '/');
	}


	void addComment(String comment) {
		lineList.add(new OneLine(LineType.COMMENT, comment));
	}


	void addBlankLine() {
		lineList.add(new OneLine(LineType.BLANK_LINE, null));
	}


	// property is a property name/value pair, as set in one of the deployment properties files
	void addPropertySetting(UnparsedProperty property) {
		lineList.add(new OneLine(LineType.PROPERTY_SETTING, property));
	}


	/**
	 * Every line, blank ones included, is followed by endLine.
	 */
	private String toFile(String[] pathParams, char oldSlash, String newSlash, String commentPrefix, String endLine, TargetFileType fileType) throws PropertiesFileException {
		StringBuffer buff = new StringBuffer();

		for (OneLine line : lineList) {
			switch (line.lineType) {
				case COMMENT:
					buff.append(commentPrefix).append(line.data);
					break;

				case BLANK_LINE:
					// Nothing to do
					break;

				case PROPERTY_SETTING:
					UnparsedProperty p = (UnparsedProperty) line.data;
					String outputLine = getPropertySetLine(p, pathParams, oldSlash, newSlash, fileType);
					buff.append(outputLine);
					break;

				default:
					log.error("Invalid lineType: " + line.lineType);
			}

			buff.append(endLine);
		}

		return buff.toString();
	}


	// prop is a property name/value pair, as set in one of the deployment properties files
	private String getPropertySetLine(UnparsedProperty prop, String[] pathParams, char oldSlash, String newSlash, TargetFileType fileType) throws PropertiesFileException {
		StringBuffer buff = new StringBuffer();

		String name = prop.getName();
		String value = prop.getValue();

		name = new PropertyReplacer(name, fullyEvaluatedProperties).replace();
		value = new PropertyReplacer(value, fullyEvaluatedProperties).replace();


		for (String pathParam : pathParams) {
			// Matched on the raw name, not the substituted one, and applied to the whole
			// substituted value.
			if (pathParam.equals(prop.getName())) {
				value = adjustSlashes(value, oldSlash, newSlash);
			}
		}

		// Slashes are converted before doubling. For example, a path param "C:/x" with
		// requiredSlash '\\' becomes "C:\\x".
		if (fileType == TargetFileType.PROPERTIES && value.indexOf('\\') >= 0) {
			// Any time we get a property that has any backslashes in it, double up the backwards slashes, as is required in a 
			// properties file.
			value = adjustSlashes(value, '\\', "\\\\");
		}

		// Format according to file type
		switch (fileType) {
			case BATCH:
				buff.append("@SET ").append(name).append("=").append(value);
				break;

			case SHELL:
				// The value is quoted, so a value with spaces is assigned whole.
				buff.append(name).append("=\"").append(value).append("\"; export ").append(name);
				break;

			case PROPERTIES:
				buff.append(name).append("=").append(value);
				break;

			default:
				log.error("Invalid target file type: " + fileType);
		}

		return buff.toString().replace(PropertyReplacer.DOLLAR_LITERAL_SUBSTITUTION, "$");
	}


	private String adjustSlashes(String value, char oldSlash, String newSlash) {
		StringBuffer buff = new StringBuffer(value.length());

		for (char c : value.toCharArray()) {
			if (c == oldSlash) {
				buff.append(newSlash);
			} else {
				buff.append(c);
			}
		}

		return buff.toString();
	}


	/**
	 * data is a String for COMMENT, null for BLANK_LINE and an UnparsedProperty for
	 * PROPERTY_SETTING.
	 */
	private class OneLine {
		private final LineType lineType;
		private final Object data;


		private OneLine(LineType lineType, Object data) {
			this.lineType = lineType;
			this.data = data;
		}
	}
}
