package com.teltavo.utils;

import org.apache.commons.configuration.Configuration;

import com.teltavo.utils.exception.ValidationException;

/**
 * The connection settings of a database: user, password, JDBC URL and JDBC driver class.
 */
public class DataSourceProperties {

	private final String user;
	private final String password;
	private final String url;
	private final String driver;

	public DataSourceProperties(String user, String password, String url, String driver) {
		this.user = user;
		this.password = password;
		this.url = url;
		this.driver = driver;
	}

	/**
	 * Builds the settings from the keys dbUrl, dbDriver, dbUser and dbPass.
	 *
	 * @throws ValidationException if a key is missing or empty
	 */
	public static DataSourceProperties buildFromConfiguration(Configuration config) throws ValidationException {
		String[] keys = { "dbUser", "dbPass", "dbUrl", "dbDriver" };
		String[] values = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			values[i] = config.getString(keys[i]);
			if (values[i] == null || values[i].trim().isEmpty()) {
				throw new ValidationException("Missing data source setting: " + keys[i]);
			}
		}
		return new DataSourceProperties(values[0], values[1], values[2], values[3]);
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getUrl() {
		return url;
	}

	public String getDriver() {
		return driver;
	}
}
