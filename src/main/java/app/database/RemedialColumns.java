/*
 * Defines the Remedials table schema, its foreign key to Sites and a helper that lists the column
 * names.
 */
package app.database;

import app.calibration.ColumnDef;

/**
 * Columns of the Remedials table. SiteID holds the site's rowid.
 */
public abstract class RemedialColumns {

	public static final ColumnDef[] COLUMNS = {
			new ColumnDef("rowid", "INTEGER"),
			new ColumnDef("SiteID", "INTEGER"),
			new ColumnDef("Remediation", "TEXT"),
			new ColumnDef("Remarks", "TEXT")
	};

	// Deleting a site deletes its remedials while foreign keys are on.
	public static final String foreignKey = "FOREIGN KEY (SiteID) REFERENCES Sites(rowid) ON DELETE CASCADE";

	/**
	 * Returns every column name in array order, rowid included.
	 */
	public static String[] columns() {
		// A new array is built on every call, so a caller may change it without touching COLUMNS.
		String[] cols = new String[COLUMNS.length];
		for (int i = 0; i < COLUMNS.length; i++)
			cols[i] = COLUMNS[i].name;
		return cols;
	}
}
