/*
 * Keeps one static Properties object for the whole program; setProperties loads a file into it,
 * and each getter passes its stored directory path through Utils.checkValidDir.
 */
package helper;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

/**
 * Program-wide settings, read from a Java properties file with the keys path.input, path.output
 * and path.tmp.
 */
public class Config {

	private static final Properties properties = new Properties();

	public static void setProperties(File f) {
		try (Reader reader = new FileReader(f)) {
			// Loading a second file adds to and overrides keys of the first, since the Properties
			// object is never cleared. A failed read is only printed to stderr and not rethrown,
			// so callers go on with whatever keys are loaded.
			properties.load(reader);
		} catch (IOException e) {
			System.err.println("Error while reading config file " + f);
		}
	}

	public static String getPathInput() {
		return Utils.checkValidDir(properties.getProperty("path.input"));
	}

	public static String getPathOutput() {
		return Utils.checkValidDir(properties.getProperty("path.output"));
	}

	public static String getPathTmp() {
		return Utils.checkValidDir(properties.getProperty("path.tmp"));
	}
}
