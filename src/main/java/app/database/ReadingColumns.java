/*
 * Defines the Readings table schema and builds its CREATE statement from that array, so the same
 * text serves Readings and ReadingsTemp. Both tables get the same foreign key to Prompts.
 */
package app.database;

import app.calibration.ColumnDef;

/**
 * Columns of the Readings table, in the order the version 3 upgrade copies them.
 */
public abstract class ReadingColumns {

	public static final ColumnDef[] COLUMNS = {
			new ColumnDef("rowid", "INTEGER"),
			new ColumnDef("PromptRowID", "INTEGER"),
			new ColumnDef("ReadDate", "INTEGER"),
			new ColumnDef("OnValue", "TEXT"),
			new ColumnDef("OffValue", "TEXT"),
			new ColumnDef("OffTime", "INTEGER"),
			new ColumnDef("ReadType", "INTEGER"),
			new ColumnDef("Remark", "TEXT"),
			new ColumnDef("Temporal", "INTEGER")
	};

	// Deleting a prompt deletes its readings while foreign keys are on.
	public static final String foreignKey = "FOREIGN KEY (PromptRowID) REFERENCES Prompts(rowid) ON DELETE CASCADE";

	/**
	 * The complete CREATE statement, used for both Readings and ReadingsTemp.
	 */
	public static String createTableSql(String table) {
		StringBuilder sb = new StringBuilder(SqlHelpers.createTableSql(table));
		// Starts at 1 because the opening from SqlHelpers.createTableSql already declares rowid;
		// for "Readings" this gives "... (rowid INTEGER PRIMARY KEY AUTOINCREMENT, PromptRowID
		// INTEGER, ReadDate INTEGER, ...".
		for (int i = 1; i < COLUMNS.length; i++) {
			sb.append(COLUMNS[i].name).append(" ");
			sb.append(COLUMNS[i].type).append(", ");
		}
		// The foreign key follows the last column's trailing ", ", so the statement closes without
		// a dangling comma.
		sb.append(foreignKey).append(");");
		return sb.toString();
	}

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
