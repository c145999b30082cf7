/*
 * Defines the Prompts table schema as an ordered array of column name and SQLite type pairs, its
 * foreign key to Sites, and a helper that lists the names. Array position is column position, so
 * inserting or moving an entry shifts the index of every later column. The prompt's config values
 * share the row with the prompt's own fields, so there is no separate config table.
 */
package app.database;

import app.calibration.ColumnDef;

/**
 * Columns of the Prompts table: the prompt and its sensor config flattened into one row. Index 0
 * (rowid) is skipped when onCreate builds the table but is included in columns().
 */
public abstract class PromptColumns {

	/**
	 * rowid is listed as plain INTEGER; its primary-key form comes from SqlHelpers.createTableSql,
	 * which is why table building starts at index 1.
	 */
	public static final ColumnDef[] COLUMNS = {
			new ColumnDef("rowid", "INTEGER"),
			new ColumnDef("PromptID", "INTEGER"),
			new ColumnDef("SiteRowID", "INTEGER"),
			new ColumnDef("AppID", "TEXT"),
			new ColumnDef("GUID", "TEXT"),
			new ColumnDef("RouteHistoryID", "INTEGER"),
			new ColumnDef("RouteHistoryGUID", "TEXT"),
			new ColumnDef("Frequency", "TEXT"),
			new ColumnDef("Name", "TEXT"),
			new ColumnDef("CfgID", "INTEGER"),
			new ColumnDef("CfgTP", "INTEGER"),
			new ColumnDef("ConfigAppID", "TEXT"),
			new ColumnDef("DotMandated", "INTEGER"),
			new ColumnDef("NormallyNeg", "INTEGER"),
			new ColumnDef("Display_mV", "INTEGER"),
			new ColumnDef("Calculated", "INTEGER"),
			new ColumnDef("Style", "INTEGER"),
			new ColumnDef("Source", "INTEGER"),
			new ColumnDef("Range", "INTEGER"),
			new ColumnDef("ShuntMultiplier", "REAL"),
			new ColumnDef("OrigMultiplier", "REAL"),
			new ColumnDef("ElectrodeOffset", "REAL"),
			new ColumnDef("OrigOffset", "REAL"),
			new ColumnDef("FlagMax", "REAL"),
			new ColumnDef("FlagMin", "REAL"),
			new ColumnDef("FlagPct", "INTEGER"),
			new ColumnDef("FlagMaxOff", "REAL"),
			new ColumnDef("FlagMinOff", "REAL"),
			new ColumnDef("FlagPctOff", "INTEGER"),
			new ColumnDef("FlagMaxDiff", "REAL"),
			new ColumnDef("FlagMinDiff", "REAL"),
			new ColumnDef("HelpText", "TEXT"),
			new ColumnDef("Dirty", "INTEGER")
	};

	// Deleting a site deletes its prompts while foreign keys are on.
	public static final String foreignKey = "FOREIGN KEY (SiteRowID) REFERENCES Sites(rowid) ON DELETE CASCADE";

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
