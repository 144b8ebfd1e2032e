/*
 * Writes property files into a temporary folder and loads them through DeploymentPropertiesFile.
 * The tests then check lookups per property set, rendering as batch, shell and properties files, $
 * references, @import, platform and @if directives, and the messages for bad lines. The load
 * helpers name the file main.properties and default to Unix with one property set. loadError
 * expects the load to fail and returns the exception's message.
 */
package com.evvalio.common.utilities.deployment.propertiesfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeploymentPropertiesFileTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File write(String name, String... lines) throws IOException {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), Arrays.asList(lines));
		return file;
	}

	private DeploymentPropertiesFile load(boolean usingWindows, int maxPropertySets, String... lines) throws Exception {
		return new DeploymentPropertiesFile(null, new File[] {write("main.properties", lines)}, usingWindows, maxPropertySets);
	}

	private DeploymentPropertiesFile load(String... lines) throws Exception {
		return load(false, 1, lines);
	}

	/**
	 * The return after fail is never reached, but the method needs it to compile.
	 */
	private String loadError(int maxPropertySets, String... lines) throws Exception {
		try {
			load(false, maxPropertySets, lines);
		} catch (PropertiesFileException x) {
			return x.getMessage();
		}
		fail("expected PropertiesFileException");
		return null;
	}

	@Test
	public void loadsSettingsIntoPropertySets() throws Exception {
		// The comment and blank lines add no property, and the "1:" prefix puts A=2 in set 1, so
		// set 0 keeps A=1.
		DeploymentPropertiesFile d = load(false, 2, "# settings", "", "A=1", "1:A=2");

		assertEquals("1", d.getProperty("A"));
		assertEquals("none", d.getProperty("B", "none"));
		assertEquals("2", d.getProperty(1, "A"));
		assertEquals("none", d.getProperty(5, "A", "none"));
		assertEquals(2, d.getPropertySets().length);
		// Set 1 lists its own A and the INSTANCE_NUMBER it was given, each line ending in CRLF.
		assertEquals("A=2\r\nINSTANCE_NUMBER=1\r\n", d.getLoggingStr(1));
	}

	@Test
	public void rendersBatchShellAndPropertiesFiles() throws Exception {
		OutputPropertiesFile out = load("# Paths", "DIR=C:/apps\\tools", "", "PLAIN=x\\y", "OPTS=-Xmx1g -Xms512m").getOutputFile();
		String[] pathParams = {"DIR"};

		// Naming DIR as a path parameter turns its forward slashes into backslashes in the batch
		// file. PLAIN is left as written, and comment lines become @REM lines.
		String batch = out.toBatchFile(pathParams);
		assertTrue(batch.contains("@REM Do not modify this file.\r\n"));
		assertTrue(batch.endsWith("\r\n@REM Paths\r\n@SET DIR=C:\\apps\\tools\r\n\r\n@SET PLAIN=x\\y\r\n@SET OPTS=-Xmx1g -Xms512m\r\n"));
		assertTrue(out.toBatchFile().endsWith("\r\n@SET DIR=C:/apps\\tools\r\n\r\n@SET PLAIN=x\\y\r\n@SET OPTS=-Xmx1g -Xms512m\r\n"));

		// Shell output ends lines with LF, quotes and exports each value, and for a path parameter
		// turns backslashes into forward slashes, giving "C:/apps/tools".
		assertTrue(out.toShellFile(pathParams).endsWith("\n# Paths\nDIR=\"C:/apps/tools\"; export DIR\n\nPLAIN=\"x\\y\"; export PLAIN\nOPTS=\"-Xmx1g -Xms512m\"; export OPTS\n"));
		assertTrue(out.toShellFile().endsWith("\nDIR=\"C:/apps\\tools\"; export DIR\n\nPLAIN=\"x\\y\"; export PLAIN\nOPTS=\"-Xmx1g -Xms512m\"; export OPTS\n"));

		// With '\' as separator, DIR becomes C:\apps\tools, and then every backslash is written
		// doubled, as a properties file escapes it.
		assertTrue(out.toPropertiesFile(pathParams, '\\').endsWith("\r\n# Paths\r\nDIR=C:\\\\apps\\\\tools\r\n\r\nPLAIN=x\\\\y\r\nOPTS=-Xmx1g -Xms512m\r\n"));
		assertTrue(out.toPropertiesFile().endsWith("\r\nDIR=C:/apps\\\\tools\r\n\r\nPLAIN=x\\\\y\r\nOPTS=-Xmx1g -Xms512m\r\n"));
	}

	@Test
	public void renderedFilesShowTheLiteralDollar() throws Exception {
		// "$$" gives one literal dollar: PRICE holds "10$", and REF copies that value without
		// expanding its dollar again.
		DeploymentPropertiesFile d = load("PRICE=10$$", "REF=$PRICE");
		OutputPropertiesFile out = d.getOutputFile();

		assertEquals("10$", d.getProperty("PRICE"));
		assertEquals("10$", d.getProperty("REF"));
		assertTrue(out.toShellFile().endsWith("\nPRICE=\"10$\"; export PRICE\nREF=\"10$\"; export REF\n"));
		assertTrue(out.toBatchFile().endsWith("\r\n@SET PRICE=10$\r\n@SET REF=10$\r\n"));
		assertTrue(out.toPropertiesFile().endsWith("\r\nPRICE=10$\r\nREF=10$\r\n"));
	}

	@Test
	public void substitutesReferences() throws Exception {
		// '/' ends each name in $B/$A, and braces mark where a name ends when text follows
		// directly. Keys are expanded too, so ${A}_NAME becomes 1_NAME, and D reaches A through C
		// and B.
		DeploymentPropertiesFile d = load("A=1", "B=${A}2", "C=$B/$A", "D=${C}", "${A}_NAME=named");

		assertEquals("12", d.getProperty("B"));
		assertEquals("12/1", d.getProperty("C"));
		assertEquals("12/1", d.getProperty("D"));
		assertEquals("named", d.getProperty("1_NAME"));
	}

	@Test
	public void importsFilesBesideTheImportingFile() throws Exception {
		write("common.properties", "C=common");
		write("with space.properties", "S=spaced");
		// Imported names resolve against the importing file's folder. The keyword's case does not
		// matter, quotes allow a space in the name, and imported properties can be used by later
		// lines.
		DeploymentPropertiesFile d = load("@import common.properties", "@IMPORT \"with space.properties\"", "A=$C/$S");

		assertEquals("common/spaced", d.getProperty("A"));

		// A read-time error reads "Error in line N of FILE\n: message", and a missing import is
		// reported on the @import line with the resolved path.
		assertEquals("Error in line 2 of " + new File(folder.getRoot(), "main.properties") + "\n: Referenced property file does not exist: "
				+ new File(folder.getRoot(), "gone.properties"), loadError(1, "A=1", "@import gone.properties"));

		File broken = write("broken.properties", "X=1", "NO_EQUALS");
		// An error inside an imported file names that file and its own line, not the @import line.
		assertEquals("Error in line 2 of " + broken + "\n: Missing '=' symbol", loadError(1, "@import broken.properties"));
	}

	@Test
	public void windowsAndUnixLinesFollowTheSetting() throws Exception {
		// The prefix matches in any case, and a line for the other platform is dropped, so
		// UNIX_ONLY stays unset on Windows.
		String[] lines = {"@windows:SEP=\\", "@unix:SEP=/", "@Unix:UNIX_ONLY=yes"};

		DeploymentPropertiesFile windows = load(true, 1, lines);
		assertEquals("\\", windows.getProperty("SEP"));
		assertNull(windows.getProperty("UNIX_ONLY"));
		DeploymentPropertiesFile unix = load(false, 1, lines);
		assertEquals("/", unix.getProperty("SEP"));
		assertEquals("yes", unix.getProperty("UNIX_ONLY"));
	}

	@Test
	public void ifDirectivesCompareTheirExpressions() throws Exception {
		// References inside the quoted operands are expanded before comparing. Spaces around
		// operands and the directive's case do not matter, but the plain forms compare
		// case-sensitively, so 'Test' against 'test' sets nothing.
		DeploymentPropertiesFile d = load("ENV=Test",
				"@ifequals('$ENV','Test') EQ=yes",
				"@ifequals('$ENV','test') EQ_CASE=yes",
				"@ifnotequals( '$ENV' , 'Prod' ) NE=yes",
				"@ifnotequals('$ENV','Test') NE_SAME=yes",
				"@IfEqualsIgnoreCase('${ENV}','TEST') EQIC=yes",
				"@ifnotequalsignorecase('$ENV','TEST') NEIC=yes",
				"@ifnotequalsignorecase('$ENV','PROD') NEIC_OTHER=yes");

		assertEquals("yes", d.getProperty("EQ"));
		assertNull(d.getProperty("EQ_CASE"));
		assertEquals("yes", d.getProperty("NE"));
		assertNull(d.getProperty("NE_SAME"));
		assertEquals("yes", d.getProperty("EQIC"));
		assertNull(d.getProperty("NEIC"));
		assertEquals("yes", d.getProperty("NEIC_OTHER"));
	}

	@Test
	public void numberedSetsStartFromSetZero() throws Exception {
		DeploymentPropertiesFile d = load(false, 3, "HOST=base", "PORT=80", "2:PORT=8082", "2:URL=$HOST:$PORT/$INSTANCE_NUMBER", "LATE=1", "HOST=moved", "PORT=90");

		// Set 1 holds no line, so set 2 is the second of the compacted sets.
		assertEquals(2, d.getPropertySets().length);
		// A later line overrides an earlier one, so set 0's PORT is 90, not 80.
		assertEquals("0", d.getProperty("INSTANCE_NUMBER"));
		assertEquals("90", d.getProperty("PORT"));
		assertEquals("2", d.getProperty(1, "INSTANCE_NUMBER"));
		// A set-0 line read after set 2 began reaches it, unless set 2 has its own line for that name.
		assertEquals("moved:8082/2", d.getProperty(1, "URL"));
		assertEquals("1", d.getProperty(1, "LATE"));
	}

	@Test
	public void existingPropertiesCanBeReferenced() throws Exception {
		Properties existing = new Properties();
		existing.setProperty("HOME", "/home/user");
		existing.setProperty("INSTANCE_NUMBER", "7");
		// Existing properties can be referenced and are returned too, and their INSTANCE_NUMBER 7
		// replaces the 0 that set 0 would get.
		DeploymentPropertiesFile d = new DeploymentPropertiesFile(existing, new File[] {write("main.properties", "DIR=$HOME/app")}, false);

		assertEquals("/home/user/app", d.getProperty("DIR"));
		assertEquals("/home/user", d.getProperty("HOME"));
		assertEquals("7", d.getProperty("INSTANCE_NUMBER"));
	}

	@Test
	public void wrongLinesNameTheirFileAndLine() throws Exception {
		File main = new File(folder.getRoot(), "main.properties");
		String reading = " of " + main + "\n: ";
		// Errors found while reading a line use " of FILE\n: ", while those found while expanding
		// references use " in file FILE: ".
		String evaluating = " in file " + main + ": ";

		assertEquals("Error in line 2" + reading + "Missing '=' symbol", loadError(1, "A=1", "B"));
		// The set prefix must be a whole number below maxPropertySets, and the wording follows the
		// count: "0" for one set, "0 or 1" for two, "between 0 and 2" for three.
		assertEquals("Error in line 1" + reading + "Invalid server number x", loadError(2, "x:A=1"));
		assertEquals("Error in line 1" + reading + "Server number must be 0, but serverNum=1", loadError(1, "1:A=1"));
		assertEquals("Error in line 1" + reading + "Server number must be 0 or 1, but serverNum=2", loadError(2, "2:A=1"));
		assertEquals("Error in line 1" + reading + "Server number must be between 0 and 2, but serverNum=-1", loadError(3, "-1:A=1"));
		assertEquals("Error in line 2" + evaluating + "Referenced property missing: B", loadError(1, "X=1", "A=$B"));
		assertEquals("Error in line 1" + evaluating + "Referenced property missing: B", loadError(1, "${B}_NAME=1", "C=2"));
		assertEquals("Error in line 1" + evaluating + "Property 'A' references itself", loadError(1, "A=x$A"));
		assertEquals("Error in line 1" + evaluating + "Expected } after B", loadError(1, "A=${B"));
		assertEquals("Error in line 1" + reading + "Invalid @ directive", loadError(1, "@iffy('a','b') A=1"));
		assertEquals("Error in line 1" + reading + "Invalid @ifequals directive", loadError(1, "@ifequals(a,b) A=1"));
		// This message carries no line or file prefix.
		assertEquals("maxPropertySets must be at least 1:  0 is not allowed.", loadError(0, "A=1"));
	}
}
