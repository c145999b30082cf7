/*
 * Defines the RemedialList table schema and lists its names. There is no foreign key: the table
 * stands alone.
 */
package app.database;

import app.calibration.ColumnDef;

/**
 * Columns of the RemedialList table: the remediation texts offered for picking.
 */
public abstract class RemedialListColumns {

	public static final ColumnDef[] COLUMNS = {
			new ColumnDef("rowid", "INTEGER"),
			new ColumnDef("Remediation", "TEXT")
	};

	/**
	 * Returns every column name in array order, rowid included.
	 */
	public static String[] columns() {
		// A new array is built per call.
		String[] cols = new String[COLUMNS.length];
		for (int i = 0; i < COLUMNS.length; i++)
			cols[i] = COLUMNS[i].name;
		return cols;
	}
}
