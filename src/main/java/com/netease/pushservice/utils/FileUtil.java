/*
 * Reads and writes small text files by name in one shared directory. Every call goes through file,
 * which creates the directory first, so callers never check for it. Property files are rewritten
 * whole on each change, while value files only grow by appending.
 */
package com.netease.pushservice.utils;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Small data files that the push services of all apps on the device share, under
 * netease/pushservice on the external storage: property files (key=value) and value files (one
 * value a line). A file that cannot be read reads as empty; a failed write is only logged.
 */
public class FileUtil {
	private static final String LOGTAG = LogUtil.makeLogTag(FileUtil.class);

	private static File file(String fileName) {
		File dir = new File(Environment.getExternalStorageDirectory(),
				"netease/pushservice");
		// mkdirs runs on every call and its result is ignored.
		dir.mkdirs();
		return new File(dir, fileName);
	}

	private static Properties load(String fileName) {
		Properties properties = new Properties();
		File file = file(fileName);
		// A missing file reads as an empty Properties, so getProperty then returns null.
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				LogUtil.e(LOGTAG, "read " + fileName + " failed", e);
			}
		}
		return properties;
	}

	public static String getProperty(String fileName, String key) {
		return load(fileName).getProperty(key);
	}

	/** A null value removes the key. */
	public static synchronized void writeProperty(String fileName, String key,
			String value) {
		// Loads, changes and rewrites the whole file. The method is synchronized on the class, so
		// two threads in this process cannot each load the old file and lose the other's change.
		Properties properties = load(fileName);
		if (value == null) {
			properties.remove(key);
		} else {
			properties.setProperty(key, value);
		}
		try (OutputStream out = new FileOutputStream(file(fileName))) {
			properties.store(out, null);
		} catch (IOException e) {
			LogUtil.e(LOGTAG, "write " + fileName + " failed", e);
		}
	}

	public static Set<String> getValues(String fileName) {
		Set<String> values = new LinkedHashSet<String>();
		File file = file(fileName);
		if (file.exists()) {
			try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
				for (String line; (line = reader.readLine()) != null;) {
					// Blank lines are skipped, and the LinkedHashSet keeps the first of any
					// repeated value in file order; for example lines a, b, a give [a, b].
					if (!line.isEmpty()) {
						values.add(line);
					}
				}
			} catch (IOException e) {
				LogUtil.e(LOGTAG, "read " + fileName + " failed", e);
			}
		}
		return values;
	}

	public static synchronized void writeValue(String fileName, String value) {
		// The true argument appends, so earlier values stay; a value containing a newline would
		// read back as two values.
		try (FileWriter writer = new FileWriter(file(fileName), true)) {
			writer.write(value + "\n");
		} catch (IOException e) {
			LogUtil.e(LOGTAG, "write " + fileName + " failed", e);
		}
	}

	public static boolean dataFileExists(String fileName) {
		return file(fileName).exists();
	}

	public static void deleteFile(String fileName) {
		file(fileName).delete();
	}
}
