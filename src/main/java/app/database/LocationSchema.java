/*
 * Defines the Locations table's columns and its two cascading foreign keys for
 * DatabaseHelper.onCreate, and lists the column names.
 */
package app.database;

import app.calibration.ColumnDef;

import java.util.ArrayList;
import java.util.List;

public abstract class LocationSchema {

	public static final ColumnDef[] COLUMNS;

	public static final String siteForeignKey;
	public static final String readingForeignKey;

	static {
		COLUMNS = new ColumnDef[]
				{
						new ColumnDef("rowid", "Integer"),
						new ColumnDef("SiteRowID", "Integer"),
						new ColumnDef("ReadingRowID", "Integer"),
						new ColumnDef("Latitude", "Double"),
						new ColumnDef("Longitude", "Double"),
						new ColumnDef("Altitude", "Double"),
						new ColumnDef("Provider", "Integer"),
						new ColumnDef("Time", "Integer"),
						new ColumnDef("Satellites", "Integer"),
						new ColumnDef("PDOP", "Double"),
						new ColumnDef("Quality", "Integer")
				};

		// Deleting a site or a reading deletes its location row; each key targets the first column
		// name of SiteColumns or ReadingColumns.
		siteForeignKey = "FOREIGN KEY (" + "SiteRowID" + ") REFERENCES " + "Sites" + "(" + SiteColumns.COLUMNS[0].name + ")" + "ON DELETE CASCADE";
		readingForeignKey = "FOREIGN KEY (" + "ReadingRowID" + ") REFERENCES " + "Readings" + "(" + ReadingColumns.COLUMNS[0].name + ")" + "ON DELETE CASCADE";
	}

	/**
	 * Returns the names in COLUMNS order, rowid first, in a new array on each call.
	 */
	public static String[] columnNames() {
		List<String> columns = new ArrayList<>();
		for (ColumnDef column : COLUMNS)
			columns.add(column.name);
		String[] cols = new String[COLUMNS.length];
		columns.toArray(cols);
		return cols;
	}

}
