/*
 * Checks that DataSourceProperties.buildFromConfiguration throws a ValidationException when the
 * configuration has no URL.
 */
package com.teltavo.utils;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.teltavo.utils.exception.ValidationException;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.junit.jupiter.api.Test;

class DataSourcePropertiesTest {

	@Test
	void settingsWithoutUrlAreRejected() {
		PropertiesConfiguration config = new PropertiesConfiguration();
		config.addProperty("dbDriver", "org.postgresql.Driver");
		config.addProperty("dbUser", "teltavo");
		config.addProperty("dbPass", "secret");
		// The driver, user and password are all set, so the missing URL is the case under test.
		assertThrows(ValidationException.class, () -> DataSourceProperties.buildFromConfiguration(config));
	}
}
