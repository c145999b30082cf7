/*
 * Defines the Surveys table schema as an ordered array of column name and type pairs. Unlike the
 * other column classes, it has no foreign key and no columns() helper. Surveys are the rows that
 * Sites point to through SurveyRowID.
 */
package app.database;

import app.calibration.ColumnDef;

/**
 * Columns of the Surveys table, in the order Survey(Cursor) numbers them. Index 0 (rowid) is
 * skipped when onCreate builds the table; PrefStore.surveyColumnNames() lists every name, rowid included.
 */
public abstract class SurveyColumns {

	/**
	 * Position matters: since Survey(Cursor) numbers columns by their order, inserting an entry
	 * mid-array shifts every later number. LastModified is the column the SqlHelpers triggers set,
	 * in epoch milliseconds.
	 */
	public static final ColumnDef[] COLUMNS = {
			new ColumnDef("rowid", "INTEGER"),
			new ColumnDef("SurveyID", "INTEGER"),
			new ColumnDef("SurveyName", "TEXT"),
			new ColumnDef("TechName", "TEXT"),
			new ColumnDef("GUID", "TEXT"),
			new ColumnDef("databaseID", "TEXT"),
			new ColumnDef("BriefcaseTime", "TEXT"),
			new ColumnDef("Interruption", "INTEGER"),
			new ColumnDef("ACRate", "INTEGER"),
			new ColumnDef("OnCycle", "INTEGER"),
			new ColumnDef("OnDelay", "INTEGER"),
			new ColumnDef("OffCycle", "INTEGER"),
			new ColumnDef("OffDelay", "INTEGER"),
			new ColumnDef("GpsSync", "INTEGER"),
			new ColumnDef("GpsProvider", "INTEGER"),
			new ColumnDef("LastModified", "INTEGER"),
			new ColumnDef("PredomSampleTime", "INTEGER"),
			new ColumnDef("MinPDOP", "INTEGER"),
			new ColumnDef("MinAccuracy", "INTEGER"),
			new ColumnDef("AtmosConditions", "TEXT"),
			new ColumnDef("AtmosCorrosions", "TEXT"),
			new ColumnDef("AtmosCoatings", "TEXT"),
			new ColumnDef("CycleStartOff", "INTEGER"),
			new ColumnDef("CurrentSiteIdx", "INTEGER"),
			new ColumnDef("Voltmeter", "TEXT"),
			new ColumnDef("AllowCloning", "INTEGER"),
			new ColumnDef("AllowAsFound", "INTEGER"),
			new ColumnDef("Json", "INTEGER"),
			new ColumnDef("EditAsDisplayed", "INTEGER"),
			new ColumnDef("ToggleAsDisplayed", "INTEGER"),
			new ColumnDef("ShuntUnits", "INTEGER"),
			new ColumnDef("SelectShuntUnits", "INTEGER")
	};
}
