/*
 * Defines the Sites table schema, its foreign key to Surveys and a helper that lists the column
 * names. The names match those SurveySite(Cursor) switches on, so renaming an entry here without
 * changing that switch leaves the field unset.
 */
package app.database;

import app.calibration.ColumnDef;

/**
 * Columns of the Sites table. Index 0 (rowid) is skipped when onCreate builds the table but is
 * included in columns().
 */
public abstract class SiteColumns {

	/**
	 * Array position is column position; rowid stays first.
	 */
	public static final ColumnDef[] COLUMNS = {
			new ColumnDef("rowid", "INTEGER"),
			new ColumnDef("SiteID", "INTEGER"),
			new ColumnDef("SurveyRowID", "INTEGER"),
			new ColumnDef("AppID", "TEXT"),
			new ColumnDef("GUID", "TEXT"),
			new ColumnDef("ParentNodeID", "INTEGER"),
			new ColumnDef("ParentGUID", "TEXT"),
			new ColumnDef("Name", "TEXT"),
			new ColumnDef("Type", "TEXT"),
			new ColumnDef("Description", "TEXT"),
			new ColumnDef("Pipeline", "TEXT"),
			new ColumnDef("Milepost", "REAL"),
			new ColumnDef("Station", "REAL"),
			new ColumnDef("PipeDepth", "REAL"),
			new ColumnDef("LocUpdated", "INTEGER")
	};

	// Deleting a survey deletes its sites while foreign keys are on.
	public static final String foreignKey = "FOREIGN KEY (SurveyRowID) REFERENCES Surveys(rowid) ON DELETE CASCADE";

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
