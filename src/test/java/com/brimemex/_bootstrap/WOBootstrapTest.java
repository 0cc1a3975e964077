/*
 * Tests WOBootstrap end to end by writing classpath files into a fresh temporary folder, launching
 * WOBootstrap.main in a child java process whose working directory is Test.app, and matching its
 * printed output. setUp must run before each test, because write and run, and every expected
 * string, are built from root, contents, classes and tests. run collects the child's output and
 * appends its exit code, so assertions can check both the text and how the process ended.
 */
package com.brimemex._bootstrap;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.endsWith;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs WOBootstrap as its users do: main in its own <code>java</code> process, in the bundle Test.app of a
 * temporary folder, with the arguments x and y. The application it starts, A, is in the test classes,
 * which are reachable only through the generated classpath.
 */
public class WOBootstrapTest
{
	/**
	 * Resolved against root by write, so tests that pass -DWOPlatform=UNIX find their file in the
	 * Test.app bundle.
	 */
	private static final String UNIX_FILE = "Test.app/Contents/UNIX/UNIXClassPath.txt";

	/**
	 * Gives each test an empty folder and deletes it afterwards; run also takes its output file
	 * from it.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private String root;
	private String contents;
	private String classes;
	private String tests;

	@Before
	public void setUp() throws Exception
	{
		// Canonical, so expected paths match the child's printed paths character for character.
		root = temp.getRoot().getCanonicalPath();
		contents = root + "/Test.app/Contents";
		new File(contents).mkdirs();
		// The child's -cp holds these classes, while A is among the test classes, so A loads only
		// through a generated classpath.
		classes = new File(WOBootstrap.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getCanonicalPath();
		// The trailing separator stays in the expected lines, since the child prints entries as
		// they were read.
		tests = new File(WOBootstrapTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getCanonicalPath() + File.separator;
	}

	private File write(String path, String text) throws IOException
	{
		File file = new File(root, path);
		// Creates the bundle folders a nested path needs, such as Test.app/Contents/Windows.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	/**
	 * Runs WOBootstrap.main with the given classpath and options, and returns what it printed followed by
	 * its exit code.
	 */
	private String run(String classpath, String... options) throws Exception
	{
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.addAll(Arrays.asList(options));
		// Options come before -cp so they become the child's system properties; x and y must reach
		// A unchanged.
		command.addAll(Arrays.asList("-cp", classpath, WOBootstrap.class.getName(), "x", "y"));
		File out = temp.newFile();
		// Merged stderr keeps the stack traces that reportsFailures expects; waitFor blocks until
		// the child exits.
		int exit = new ProcessBuilder(command).directory(new File(root, "Test.app")).redirectErrorStream(true).redirectOutput(out).start().waitFor();
		return new String(Files.readAllBytes(out.toPath())) + "exit " + exit;
	}

	/**
	 * The lines that list the given entries of a generated classpath.
	 */
	private static String lines(String... entries)
	{
		StringBuilder text = new StringBuilder();
		for (String entry : entries)
		{
			// Matches the generated classpath listing: lines("a", "b") gives "  a\n  b\n", and no
			// entries give "".
			text.append("  ").append(entry).append('\n');
		}
		return text.toString();
	}

	@Test
	public void startsTheApplicationFromItsBundle() throws Exception
	{
		write("Foo.app/Contents/UNIX/UNIXClassPath.txt", tests + "\n");
		// The working directory is Test.app, yet appRoot is expected under Foo.app, taken from the
		// WOBootstrap.jar entry on -cp.
		String out = run(root + "/my.application/lib/x.jar:" + root + "/Foo.app/WOBootstrap.jar:" + classes, "-DWOPlatform=UNIX", "-DWOApplicationClass=A");
		assertThat(out, containsString("appRoot is " + root + "/Foo.app/Contents\n"));
		assertThat(out, endsWith("Loading " + root + "/Foo.app/Contents/UNIX/UNIXClassPath.txt\nGenerated classpath: \n" + lines(tests) + "A [x, y] classpath " + tests + " context true\nexit 0"));
	}

	@Test
	public void picksTheClasspathFile() throws Exception
	{
		write("Test.app/Contents/Windows/CLSSPATH.TXT", "WOROOT/windows\n");
		write("Test.app/Contents/MacOS/MacOSClassPath.txt", "LOCALROOT/macos\n");
		File own = write("own.txt", "/own\n");
		// An explicit WOClasspathFilePath beats the platform's file.
		assertThat(run(classes, "-DWOPlatform=Windows", "-DWOClasspathFilePath=" + own), containsString("Loading " + own + "\nGenerated classpath: \n" + lines("/own")));
		// With no WORootDirectory set, WOROOT resolves to the bundle's Contents folder.
		assertThat(run(classes, "-DWOPlatform=Windows"), containsString("Generated classpath: \n" + lines(contents + "/windows")));
		String out = run(classes, "-DWOPlatform=Solaris");
		assertThat(out, containsString("Unrecognized platform: Solaris, defaulting to MacOS"));
		assertThat(out, containsString("Generated classpath: \n" + lines(contents + "/macos")));

		// An unreadable file leaves an empty classpath, and A comes from the bootstrap's own -cp.
		out = run(classes + File.pathSeparator + tests, "-DWOClasspathFilePath=/no/such/file", "-DWOApplicationClass=A");
		assertThat(out, containsString("/no/such/file could not be read"));
		assertThat(out, endsWith("Generated classpath: \nA [x, y] classpath  context false\nexit 0"));
	}

	@Test
	public void resolvesTheEntries() throws Exception
	{
		// Each root prefix is replaced only at the start of an entry, so the HOMEROOT inside the
		// LOCALROOT line stays; the # line is skipped, and the Extensions line expands to its
		// folder and its .jar and .ZIP files but not c.txt.
		write(UNIX_FILE, "APPROOT/a\nWOAINSTALLROOT/b\nWEBINFROOT/c\nWOROOT/d\nLOCALROOT/HOMEROOT/e\nHOMEROOT/Y.framework/y.jar\n# APPROOT/comment\nWOROOT/X.framework/x.jar\nAPPROOT/Extensions/../Extensions\n");
		write("Test.app/Contents/X.framework/x.jar", "");
		write("Test.app/Contents/Extensions/a.jar", "");
		write("Test.app/Contents/Extensions/b.ZIP", "");
		write("Test.app/Contents/Extensions/c.txt", "");
		// WOEnvClassPath entries are split on the path separator and resolved like file entries,
		// after them.
		String out = run(classes, "-DWOPlatform=UNIX", "-DWORootDirectory=" + root + "/wo", "-DWOLocalRootDirectory=" + root + "/local", "-Duser.home=" + root + "/home", "-DWOEnvClassPath=APPROOT/g" + File.pathSeparator + "HOMEROOT/h");
		String extensions = contents + "/Extensions/";
		// X.framework/x.jar is expected from the bundle, where it was written, though listed under
		// WOROOT.
		String head = "Generated classpath: \n" + lines(contents + "/a", contents + "/b", contents + "/c", root + "/wo/d", root + "/local/HOMEROOT/e", root + "/home/Y.framework/y.jar", contents + "/X.framework/x.jar", extensions);
		String tail = lines(extensions, contents + "/g", root + "/home/h") + "WOApplicationClass is null";
		// The order of the archives within their folder is the file system's.
		assertTrue(out, out.contains(head + lines(extensions + "a.jar", extensions + "b.ZIP") + tail) || out.contains(head + lines(extensions + "b.ZIP", extensions + "a.jar") + tail));
	}

	@Test
	public void choosesTheApplicationClass() throws Exception
	{
		// The property beats an ApplicationClass comment naming a class that does not exist.
		write(UNIX_FILE, "# ApplicationClass == Missing\n" + tests + "\n");
		assertThat(run(classes, "-DWOPlatform=UNIX", "-DWOApplicationClass=A"), endsWith("A [x, y] classpath " + tests + " context true\nexit 0"));

		// Without the property, the first comment is used, with or without spaces.
		write(UNIX_FILE, "#ApplicationClass==A\n# ApplicationClass == Missing\n" + tests + "\n");
		assertThat(run(classes, "-DWOPlatform=UNIX"), endsWith("A [x, y] classpath " + tests + " context true\nexit 0"));

		// Neither source leaves the default class, which this classpath lacks, so the child exits
		// with 1.
		write(UNIX_FILE, tests + "\n");
		String out = run(classes, "-DWOPlatform=UNIX");
		assertThat(out, containsString("WOApplicationClass is null, defaulting to com.brimemex.appserver.WOApplication\nCan't load com.brimemex.appserver.WOApplication class, exiting..."));
		assertThat(out, endsWith("exit 1"));
	}

	@Test
	public void reportsFailures() throws Exception
	{
		write(UNIX_FILE, tests + "\n");
		String out = run(classes, "-DWOPlatform=UNIX", "-DWOApplicationClass=Missing");
		assertThat(out, containsString("Can't load Missing class, exiting..."));
		assertThat(out, endsWith("exit 1"));
		out = run(classes, "-DWOPlatform=UNIX", "-DWOApplicationClass=java.lang.Object");
		assertThat(out, containsString("Can't find main method on class java.lang.Object, exiting..."));
		assertThat(out, endsWith("exit 1"));
		// An exception thrown inside main is printed as a cause, and the exit code is still 1.
		out = run(classes, "-DWOPlatform=UNIX", "-DWOApplicationClass=A", "-Dfail=true");
		assertThat(out, containsString("Caused by: java.lang.IllegalStateException: A failed"));
		assertThat(out, endsWith("exit 1"));
	}

	@Test
	public void readsAFileIntoAString() throws Exception
	{
		// A null or absent file gives null, and readable text returns unchanged.
		assertNull(WOBootstrap.stringFromFile(null));
		assertNull(WOBootstrap.stringFromFile(new File(root, "none")));
		assertEquals("one\ntwo\n", WOBootstrap.stringFromFile(write("text.txt", "one\ntwo\n")));
	}
}
