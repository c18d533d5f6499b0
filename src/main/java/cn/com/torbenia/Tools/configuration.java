/*
 * Parses the whole file once, inside the constructor, into an in-memory map; both getValue methods
 * only read that map, so later edits to the file are not seen by an existing instance.
 */
package cn.com.torbenia.Tools;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import javax.naming.ConfigurationException;

/**
 * Reads an ini file of plain key=value lines. Lines without '=' and lines starting with '#', ';'
 * or '[' are skipped. A file that can't be read throws ConfigurationException.
 */
public class configuration {
	private Map<String, String> values = new HashMap<String, String>();

	public configuration(String path) throws ConfigurationException {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				int i = line.indexOf('=');
				// Lines are trimmed first, so an indented "# a=b" is still skipped; i <= 0 also
				// drops lines whose key would be empty, such as "=x".
				if (i <= 0 || line.startsWith("#") || line.startsWith(";") || line.startsWith("["))
					continue;
				// Only the first '=' splits, so "a=b=c" stores key a with value "b=c"; a repeated
				// key keeps the last value read.
				values.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
			}
		} catch (IOException e) {
			throw new ConfigurationException("Can not read config file " + path + ": " + e.getMessage());
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
	}

	public String getValue(String key) {
		return values.get(key);
	}

	public String getValue(String key, String defaultValue) {
		String v = values.get(key);
		return v == null ? defaultValue : v;
	}
}
