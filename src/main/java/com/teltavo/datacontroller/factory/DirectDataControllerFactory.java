package com.teltavo.datacontroller.factory;

import com.teltavo.idatacontroller.IDataController;
import com.teltavo.utils.DataSourceProperties;
import com.teltavo.utils.exception.ValidationException;

import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Builds data controllers that read a database over JDBC, with the URL, driver, user and password
 * of the data source properties. A controller keeps its connection open to read tasks.
 * <p>
 * Stand-in sign-in: the user and password arguments are the sign-in of the application, which is
 * not part of this library. They are accepted as they are, whatever they hold, and the password may
 * be plain or scrambled by DigestUtil.
 */
public final class DirectDataControllerFactory {

	private DirectDataControllerFactory() {
	}

	/**
	 * @throws ValidationException if the driver cannot be loaded or the database cannot be read
	 */
	public static IDataController getInstance(DataSourceProperties dsp, String user, String password) throws ValidationException {
		try {
			Class.forName(dsp.getDriver());
			return new DatabaseDataController(DriverManager.getConnection(dsp.getUrl(), dsp.getUser(), dsp.getPassword()));
		} catch (ClassNotFoundException | SQLException e) {
			throw new ValidationException("Cannot read the database " + dsp.getUrl() + ": " + e);
		}
	}
}
