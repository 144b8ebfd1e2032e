package com.evvalio.common.examples;

import java.io.File;

import com.evvalio.common.utilities.deployment.propertiesfile.DeploymentPropertiesFile;

/**
 * Loads the deployment properties files named in the arguments, as on Unix, and prints each
 * property set's settings and then the shell file.
 */
public class PropertiesFileExample {
	public static void main(String[] args) throws Exception {
		File[] files = new File[args.length];
		for (int i = 0; i < args.length; i++) {
			files[i] = new File(args[i]);
		}

		DeploymentPropertiesFile deployment = new DeploymentPropertiesFile(null, files, false);

		for (int i = 0; i < deployment.getPropertySets().length; i++) {
			System.out.println("Property set " + i + ":");
			System.out.print(deployment.getLoggingStr(i));
		}

		System.out.println("Shell file:");
		System.out.print(deployment.getOutputFile().toShellFile());
	}
}
