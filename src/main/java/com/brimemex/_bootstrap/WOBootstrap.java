package com.brimemex._bootstrap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
* <strong>WOBootstrap</strong> is the main() class
* for a WebObjects startup.
* 
* <pre>
*           Special Comments
*        -----------------------
*      ApplicationClass == <CLASS NAME>
* </pre>
* 
* Reads the classpath from the file named by the property WOClasspathFilePath or,
* if that is not set, from a platform-specific file below the application root,
* with the platform taken from the property WOPlatform ("MacOS", "Windows" or "UNIX").
* 
*
* Tokens for classpath entries:
*
*   APPROOT		= the Contents directory of the application.
*   HOMEROOT	= the users home directory.
*   WOROOT		= WebObjects system WORootDirectory
*   LOCALROOT	= WebObjects system WOLocalRootDirectory
* 
*/
public class WOBootstrap
{
	private static final String APPROOT = "APPROOT";
	private static final String HOMEROOT = "HOMEROOT";
	private static final String LOCALROOT = "LOCALROOT";
	private static final String WEBINFROOT = "WEBINFROOT";
	private static final String WOAINSTALLROOT = "WOAINSTALLROOT";
	private static final String WOROOT = "WOROOT";

	private static String appRoot;
	private static String homeRoot;
	private static String localRoot;
	private static String webInfRoot;
	private static String woaInstallRoot;
	private static String woRoot;
	private static String classpathFilePath;
	private static String envClassPath;
	private static String platform;
	private static String woAppClass;

	private static URLClassLoader classLoader;
	private static File classpathFile;
	private static String classpath;
	private static String[] tokenizedClasspath;

	private static JavaArchiveFilter jaf = new JavaArchiveFilter();

	public static void main(String[] argv)
	{
		initializeFromCommandLineProperties();

		readInClasspathFromFile();

		// The bundle classpath property must be set before the application class loads, so the
		// framework can read it during startup.
		System.getProperties().put("com.brimemex.classpath", mangleClasspathForBundle(classpath));

		classLoader = new URLClassLoader(mangleClasspathForClassLoader(classpath), WOBootstrap.class.getClassLoader());

		// The context loader is set so code in the application that loads classes through the
		// thread finds classes on the generated classpath.
		Thread.currentThread().setContextClassLoader(classLoader);

		try
		{
			if (woAppClass == null)
			{
				woAppClass = "com.brimemex.appserver.WOApplication";
				System.err.println("WOApplicationClass is null, defaulting to " + woAppClass);
			}

			// load the application using the classloader
			Class applicationClass = classLoader.loadClass(woAppClass);

			// get the main method from the Application class and invoke it
			if (applicationClass != null)
			{
				// The lookup needs the public static main(String[]). invoke ignores the receiver
				// for a static method.
				Method main = applicationClass.getMethod("main", String[].class);
				main.invoke(applicationClass, new Object[] { argv });
			}
		}
		catch (ClassNotFoundException cnf)
		{
			System.err.println("Can't load " + woAppClass + " class, exiting...");

			cnf.printStackTrace(System.err);
			System.exit(1);
		}
		catch (NoSuchMethodException nsme)
		{
			System.err.println("Can't find main method on class " + woAppClass + ", exiting...");
			nsme.printStackTrace(System.err);
			System.exit(1);
		}
		catch (IllegalAccessException iae)
		{
			System.err.println("Can't invoke main method on class " + woAppClass + ", exiting...");
			iae.printStackTrace(System.err);
			System.exit(1);
		}
		catch (Throwable t)
		{
			t.printStackTrace(System.err);
			System.exit(1);
		}
	}

	/**
	 * Create a <code>java.lang.String</code> from the contents of a file. IO streams are cleaned up afterwards.
	 *
	 * @param file The file to return as a <code>String</code>.
	 * @return A <code>java.lang.String</code> of the contents of file, or <code>null</code> if no file exists.
	 */
	public static String stringFromFile(File file)
	{
		FileInputStream inStream = null;
		byte[] buffer = null;
		int read = 0;

		if (file != null && file.exists())
		{
			try
			{
				// The cast truncates files over 2 GB.
				int len = (int) file.length();
				inStream = new FileInputStream(file);
				buffer = new byte[len];

				// This loop ends when len bytes have been read or the file ends early.
				while (read < len)
				{
					int n = inStream.read(buffer, read, len - read);
					if (n == -1)
						break;
					read += n;
				}
			}
			catch (IOException e)
			{
				System.err.println("Exception while reading from file: " + e.getMessage());
				System.err.println(e);
			}
			finally
			{
				if (inStream != null)
				{
					try
					{
						inStream.close();
					}
					catch (IOException e)
					{
						System.err.println("Exception while closing file input stream: " + e.getMessage());
						System.err.println(e);
					}
					inStream = null;
				}
			}

			// Decoded with the platform default charset. Only the bytes read are returned, also when
			// the file ends early or an IOException occurs after the buffer is allocated.
			return buffer != null ? new String(buffer, 0, read) : null;
		}

		return null;
	}

	private static String getRealPath(String string)
	{
		String realPath = null;
		File file = null;

		if (string == null || string.length() == 0)
			return null;

		// Lines starting with '#' never reach the classpath; they are scanned only for the
		// ApplicationClass directive.
		if (string.charAt(0) == '#')
		{
			processComment(string);
			return null;
		}

		// A framework entry under WOROOT, LOCALROOT or HOMEROOT is first looked up under APPROOT,
		// so frameworks embedded in the application win over installed ones.
		boolean isFrameworkJar = string.indexOf(".framework") != -1;

		int index;

		// Only the first token found in this order is replaced. A line holding several tokens
		// keeps the later ones literally.
		if ((index = string.indexOf(WOROOT)) != -1)
		{
			realPath = mangleWithAppRoot(string, WOROOT, woRoot, index, isFrameworkJar);
		}
		else if ((index = string.indexOf(LOCALROOT)) != -1)
		{
			realPath = mangleWithAppRoot(string, LOCALROOT, localRoot, index, isFrameworkJar);
		}
		else if ((index = string.indexOf(HOMEROOT)) != -1)
		{
			realPath = mangleWithAppRoot(string, HOMEROOT, homeRoot, index, isFrameworkJar);
		}
		else if ((index = string.indexOf(APPROOT)) != -1)
		{
			realPath = mangleForRealPath(string, APPROOT, appRoot, index);
		}
		else if ((index = string.indexOf(WOAINSTALLROOT)) != -1)
		{
			realPath = mangleForRealPath(string, WOAINSTALLROOT, woaInstallRoot, index);
		}
		else if ((index = string.indexOf(WEBINFROOT)) != -1)
		{
			realPath = mangleForRealPath(string, WEBINFROOT, webInfRoot, index);
		}
		else
		{
			realPath = string;
		}

		if (realPath != null)
		{
			try
			{
				// Canonicalize existing directories and make sure they end with a separator
				file = new File(realPath);
				// Only existing directories are canonicalized and given a trailing separator.
				// URLClassLoader treats a URL as a directory only when it ends in '/', so without
				// it classes in that directory would not be found.
				if (file != null && file.exists() && file.isDirectory())
				{
					realPath = file.getCanonicalPath();
					if (realPath.charAt(realPath.length() - 1) != File.separatorChar)
					{
						realPath += File.separator;
					}
				}
			}
			catch (IOException e)
			{
				System.err.println("Exception loading path for " + realPath + ": " + e);
				return null;
			}
		}

		return realPath;
	}

	private static String mangleForRealPath(String string, String type, String root, int index)
	{
		return root + string.substring(index + type.length());
	}

	private static String mangleWithAppRoot(String string, String type, String root, int index, boolean isFrameworkJar)
	{
		// The embedded copy is used only when it exists on disk; otherwise the entry resolves
		// against the given root as usual.
		if (isFrameworkJar && !root.equals(appRoot))
		{
			String tmp = mangleForRealPath(string, type, appRoot, index);

			File f = new File(tmp);
			if (f != null && f.exists())
			{
				return tmp;
			}
		}

		return mangleForRealPath(string, type, root, index);
	}

	/**
	 * Process the comments in the classpath file. Currently only "ApplicationClass" is handled, which uses a format of: <code>"ApplicationClass" == &lt;class name to set as
	 * WOApplicationClass&gt;</code>.
	 *
	 * @param comment The comment
	 */
	private static void processComment(String comment)
	{
		// A WOApplicationClass system property, read before the file, takes precedence. Among
		// comments, the first valid directive wins.
		if (woAppClass == null)
		{
			int tmp = comment.indexOf("ApplicationClass");
			if (tmp != -1)
			{
				int loc = comment.indexOf("==", tmp);
				if (loc != -1)
				{
					loc = loc + 2;
					if (loc > 1 && loc < comment.length())
					{
						String className = comment.substring(loc, comment.length());
						if (className != null)
						{
							className = className.trim();
							if (!className.equals(""))
							{
								System.out.println("Setting WOApplicationClass to " + className);
								woAppClass = className;
							}
						}
					}
				}
			}
		}
	}

	private static String[] tokenizeClasspath(String string)
	{
		// The result is cached. main calls this twice, first for the bundle string and then for
		// the class loader, and both must see the same list without the folders being listed
		// again.
		if (tokenizedClasspath == null)
		{
			StringTokenizer tok = new StringTokenizer(string, "\r\n");
			ArrayList tmp = new ArrayList();
			String line;

			while (tok.hasMoreTokens())
			{
				line = getRealPath(tok.nextToken().trim());
				if (line != null)
				{
					tmp.add(line);
				}
			}

			// Add archives in <app root>/Contents/Extensions
			addArchivesToList(new File(appRoot + "/Extensions/"), tmp);

			// Add archives in <local root>/Library/WebObjects/Extensions
			addArchivesToList(new File(localRoot + "/Library/WebObjects/Extensions/"), tmp);

			// WOEnvClassPath is split on the platform path separator, not on line breaks like the
			// file, and each entry goes through the same token substitution.
			if (envClassPath != null && !envClassPath.equals(""))
			{
				tok = new StringTokenizer(envClassPath, File.pathSeparator);
				while (tok.hasMoreTokens())
				{
					line = getRealPath(tok.nextToken().trim());
					if (line != null)
					{
						tmp.add(line);
					}
				}
			}

			tokenizedClasspath = (String[]) tmp.toArray(new String[0]);
			System.out.println("Generated classpath: ");
			for (int i = 0; i < tokenizedClasspath.length; i++)
			{
				System.out.println("  " + tokenizedClasspath[i]);
			}
		}

		return tokenizedClasspath;
	}

	private static void addArchivesToList(File dir, ArrayList list)
	{
		if (dir != null && dir.exists() && dir.isDirectory())
		{
			File[] jars = dir.listFiles(jaf);

			// listFiles returns null if the directory cannot be read, even after the
			// isDirectory check; then only the directory itself is added.
			for (int i = 0; jars != null && i < jars.length; i++)
			{
				try
				{
					list.add(jars[i].getCanonicalPath());
				}
				catch (IOException e)
				{
					// Nothing, we're just not going to include it in the
					// classpath.
				}
			}

			// Also add the directory itself
			try
			{
				list.add(dir.getCanonicalPath() + File.separator);
			}
			catch (IOException e)
			{
				// Nothing, we're just not going to include it in the classpath
			}
		}
	}

	private static URL[] mangleClasspathForClassLoader(String string)
	{
		String openString = File.pathSeparatorChar == ';' ? "file:///" : "file://";
		String[] tokenizedCP = tokenizeClasspath(string);
		URL[] cp = new URL[tokenizedCP.length];

		for (int i = 0; i < tokenizedCP.length; i++)
		{
			try
			{
				cp[i] = new URL(openString + tokenizedCP[i]);
			}
			catch (Throwable t)
			{
				throw new RuntimeException("Error creating URL " + t);
			}
		}

		return cp;
	}

	private static String mangleClasspathForBundle(String string)
	{
		String[] tokenizedCP = tokenizeClasspath(string);
		// The capacity is only an estimate, since substituted roots can make entries longer than
		// the raw file text.
		StringBuffer cpString = new StringBuffer(string.length() + tokenizedCP.length);

		if (tokenizedCP.length > 0)
			cpString.append(tokenizedCP[0]);

		// Separate each classPath entry with the path separator
		for (int i = 1; i < tokenizedCP.length; i++)
		{
			cpString.append(File.pathSeparator);
			cpString.append(tokenizedCP[i]);
		}

		return cpString.toString();
	}

	private static void initializeFromCommandLineProperties()
	{
		// Derive webobjects.user.dir from the .app entry in the class path
		String classPath = System.getProperty("java.class.path");

		if (classPath != null)
		{
			// The bundle is the first folder in java.class.path whose name ends in ".app"; an
			// entry that merely contains ".app" (for example "my.application/lib") is skipped.
			int app = classPath.indexOf(".app" + File.separator);

			if (app != -1)
			{
				// Magic number that adds 1 to the location of the path
				// separator char
				int wrapDir = classPath.lastIndexOf(File.pathSeparatorChar, app) + 1;

				System.setProperty("webobjects.user.dir", classPath.substring(wrapDir, app + 4));
			}
		}

		woRoot = System.getProperty("WORootDirectory");
		localRoot = System.getProperty("WOLocalRootDirectory");
		appRoot = System.getProperty("webobjects.user.dir");
		if (appRoot == null)
		{
			appRoot = System.getProperty("user.dir");
		}
		homeRoot = System.getProperty("user.home");
		// Every root derived from appRoot, including the fallbacks for localRoot and woRoot below,
		// points at the Contents directory, not the .app wrapper.
		appRoot += "/Contents";
		webInfRoot = woaInstallRoot = appRoot;

		System.out.println("appRoot is " + appRoot);

		envClassPath = System.getProperty("WOEnvClassPath");
		woAppClass = System.getProperty("WOApplicationClass");
		platform = System.getProperty("WOPlatform");
		classpathFilePath = System.getProperty("WOClasspathFilePath");

		// These defaults run after appRoot has "/Contents" appended, so both roots fall back to
		// the Contents directory.
		if (localRoot == null)
		{
			System.err.println("WOLocalRootDirectory is null, defaulting to APPROOT (" + appRoot + ") ");
			localRoot = appRoot;
		}
		if (woRoot == null)
		{
			System.err.println("WORootDirectory is null, defaulting to APPROOT (" + appRoot + ") ");
			woRoot = appRoot;
		}
	}

	public static void readInClasspathFromFile()
	{
		if (classpathFilePath == null)
		{
			if ("UNIX".equals(platform))
			{
				classpathFilePath = appRoot + "/UNIX/UNIXClassPath.txt";
			}
			else if ("Windows".equals(platform))
			{
				classpathFilePath = appRoot + "/Windows/CLSSPATH.TXT";
			}
			else if ("MacOS".equals(platform))
			{
				classpathFilePath = appRoot + "/MacOS/MacOSClassPath.txt";
			}
			else
			{
				System.err.println("Unrecognized platform: " + platform + ", defaulting to MacOS");
				classpathFilePath = appRoot + "/MacOS/MacOSClassPath.txt";
			}
		}

		System.out.println("Loading " + classpathFilePath);

		if (classpathFilePath != null)
		{
			classpathFile = new File(classpathFilePath);

			classpath = stringFromFile(classpathFile);
		}

		// An unreadable file becomes an empty classpath, so startup continues with only the
		// extension archives and WOEnvClassPath.
		if (classpath == null)
		{
			System.err.println(classpathFilePath + " could not be read");
			classpath = "";
		}
	}

	public static class JavaArchiveFilter implements FilenameFilter
	{
		private static final String JAR = ".jar";
		private static final String ZIP = ".zip";

		public boolean accept(File dir, String name)
		{
			if (name != null)
			{
				String lowercaseName = name.toLowerCase();
				if (lowercaseName.endsWith(JAR) || lowercaseName.endsWith(ZIP))
				{
					return true;
				}
			}

			return false;
		}

	}
}
