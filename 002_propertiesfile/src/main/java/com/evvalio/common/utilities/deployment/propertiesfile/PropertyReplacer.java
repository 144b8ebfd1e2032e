package com.evvalio.common.utilities.deployment.propertiesfile;

import java.util.Properties;

// Substitutes $NAME and ${NAME} references in a string with property values; $$ stands for a literal dollar sign.
class PropertyReplacer {
	/**
	 * Digits may not start a name, so "$1" yields an empty name.
	 */
	private static final String ALLOWABLE_START_PROPERTY_NAME_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_-.";
	private static final String ALLOWABLE_PROPERTY_NAME_CHARS = ALLOWABLE_START_PROPERTY_NAME_CHARS + "0123456789";
	
	/**
	 * Contains no '$', so the loop ends; it is turned back into '$' in consolidatePropertySets and
	 * in each rendered setting line.
	 */
	static final String DOLLAR_LITERAL_SUBSTITUTION = "[![DOLLAR]!]";

	private final UnparsedProperties properties;
	private String str;
	private String mustNotReferencePropName;


	PropertyReplacer(String source, UnparsedProperties properties) {
		str = source;
		this.properties = properties;
	}


	/**
	 * The properties are fully evaluated, so a '$' in their values is a literal dollar and is not
	 * read again as a reference.
	 */
	PropertyReplacer(String source, Properties properties) {
		str = source;
		this.properties = new UnparsedProperties();
		for (String name : properties.stringPropertyNames()) {
			this.properties.put(new UnparsedProperty(name, properties.getProperty(name).replace("$", DOLLAR_LITERAL_SUBSTITUTION), null, 0));
		}
	}


	public void setMustNotReferencePropName(String mustNotReferencePropName) {
		this.mustNotReferencePropName = mustNotReferencePropName;
	}




	/**
	 * Each pass rewrites the leftmost reference and rescans the result, so nested references
	 * resolve. For example, A=$B with B=x gives x. All ${...} forms are handled before any bare $.
	 */
	public String replace() throws PropertiesFileException {
		while (str.contains("$")) {
			int i;
			String propName;
			String substitutedValue = null;
			int endReplaceIdx;

			if ((i = str.indexOf("${")) >= 0) {
				int endIdx = endIndexOfPropName(i + 2);
				propName = str.substring(i + 2, endIdx);
				endReplaceIdx = endIdx + 1; // i.e., one char past the ending curly bracket
				// For example, "${A B}" reads the name A and then throws because ' ' is not '}'.
				if (endIdx >= str.length() || str.charAt(endIdx) != '}') {
					throw new PropertiesFileException("Expected } after " + propName);
				}
			} else if (((i = str.indexOf("$")) >= 0) && (i + 1 < str.length()) && (str.charAt(i + 1) == '$')) {
				// Found two consecutive dollar signs - substitute the dollar placeholder and continue processing
				endReplaceIdx = i + 2;
				substitutedValue = DOLLAR_LITERAL_SUBSTITUTION;
				propName = null;
			} else {
				i = str.indexOf("$");
				int endIdx = endIndexOfPropName(i + 1);
				propName = str.substring(i + 1, endIdx);
				endReplaceIdx = endIdx;
			}

			// Only a direct self-reference, by evaluated name, is caught here.
			if (mustNotReferencePropName != null && propName != null && propName.equals(mustNotReferencePropName)) {
				throw new PropertiesFileException("Property '" + mustNotReferencePropName + "' references itself");
			}

			if (substitutedValue == null) {
				UnparsedProperty p = properties.lookup(propName);

				if (p == null) {
					throw new PropertiesFileException("Referenced property missing: " + propName);
				}

				substitutedValue = p.getValue();
			}


			if (endReplaceIdx >= str.length()) {
				str = str.substring(0, i) + substitutedValue;
			} else {
				str = str.substring(0, i) + substitutedValue +
				  str.substring(endReplaceIdx);
			}
		}

		return str;
	}


	/**
	 * Returns startPos when the first character cannot start a name, giving an empty name.
	 */
	private int endIndexOfPropName(int startPos) {
		if (startPos >= str.length()) {
			return str.length();
		} else {
			char firstChar = str.charAt(startPos);

			if (ALLOWABLE_START_PROPERTY_NAME_CHARS.indexOf(firstChar) < 0) {
				return startPos;
			} else {
				int idx;

				for (idx = startPos + 1; idx < str.length(); idx++) {
					if (ALLOWABLE_PROPERTY_NAME_CHARS.indexOf(str.charAt(idx)) < 0) {
						return idx;
					}
				}

				return idx;
			}
		}
	}
}
