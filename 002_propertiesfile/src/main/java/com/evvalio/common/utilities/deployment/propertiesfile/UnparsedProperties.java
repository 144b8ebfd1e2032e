/*
 * Name-keyed map of UnparsedProperty objects forming one property set; putting a name that is
 * already present replaces the earlier entry, and callers see the map only as a read-only view.
 */
package com.evvalio.common.utilities.deployment.propertiesfile;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

class UnparsedProperties {
	private final Map<String, UnparsedProperty> propsMap = new HashMap<String, UnparsedProperty>();




	public void putAll(Properties props) {
		for (Object nameObj : props.keySet()) {
			String name = (String) nameObj;
			String value = props.getProperty(name);

			propsMap.put(name, new UnparsedProperty(name, value, null, 0));
		}
	}


	public void putAll(UnparsedProperties unparsedProperties) {
		for (UnparsedProperty p : unparsedProperties.propsMap.values()) {
			put(p);
		}
	}


	public void clearAndPutAll(Properties props) {
		// Used after evaluation to swap every raw entry for its resolved value.
		propsMap.clear();
		putAll(props);
	}


	public void put(UnparsedProperty p) {
		propsMap.put(p.getName(), p);
	}


	public Map<String, UnparsedProperty> getPropsMap() {
		return Collections.unmodifiableMap(propsMap);
	}


	public boolean containsProperty(String name) {
		return propsMap.containsKey(name);
	}


	public UnparsedProperty lookup(String name) {
		return propsMap.get(name);
	}
}
