/*
 * Creates and upgrades the survey SQLite database at version 3. onCreate builds each table by
 * appending "name type, " pairs from a column array onto the prefix from
 * SqlHelpers.createTableSql. It then closes each statement with UNIQUE or foreign key clauses and
 * runs it, creating the triggers after every table exists. onConfigure turns foreign keys off and
 * onOpen turns them back on. As a result, the create and upgrade steps that SQLiteOpenHelper runs
 * between those two calls do so without enforcement.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.calibration.ColumnDef;
import app.ui.AlertHelper;

public final class DatabaseHelper extends SQLiteOpenHelper {

	public static DatabaseHelper instance;

	@Override
	public final void onConfigure(SQLiteDatabase sqLiteDatabase) {
		super.onConfigure(sqLiteDatabase);
		// With enforcement off here, dropping and rebuilding Readings in onUpgrade does not fire
		// ON DELETE CASCADE into rows that reference it.
		sqLiteDatabase.setForeignKeyConstraintsEnabled(false);
	}

	@Override
	public final void onCreate(SQLiteDatabase sqLiteDatabase) {
		try {
			Log.d("b", "onCreate disable WAL journal mode");
			// A failure to leave WAL mode is only logged; table creation still proceeds.
			sqLiteDatabase.disableWriteAheadLogging();
		} catch (IllegalStateException illegalStateException) {
			Log.e("b", "onCreate error:" + illegalStateException.getMessage());
		}

		String sql;
		StringBuilder builder;

		Log.d("b", "onCreate Creating table Surveys");
		builder = new StringBuilder(SqlHelpers.createTableSql("Surveys"));
		// Index 0 is skipped and the bound is fixed, so it must track SurveyColumns.COLUMNS: 32
		// here means entries 1 to 31 become columns.
		for (int i = 1; i < 32; i++) {
			builder.append(SurveyColumns.COLUMNS[i].name).append(" ");
			builder.append(SurveyColumns.COLUMNS[i].type).append(", ");
		}
		builder.append("UNIQUE (").append("SurveyName").append(")").append(");");
		sql = builder.toString();
		Log.d("b", "onCreate sql: " + sql);
		sqLiteDatabase.execSQL(sql);

		Log.d("b", "onCreate Creating table Techs");
		builder = new StringBuilder(SqlHelpers.createTableSql("Techs"));
		for (int i = 1; i < 2; i++) {
			builder.append(AlertHelper.techColumns[i].name).append(" ");
			builder.append(AlertHelper.techColumns[i].type).append(", ");
		}
		// ON CONFLICT IGNORE makes an insert of an existing TechName silently do nothing instead
		// of failing.
		builder.append("UNIQUE (").append("TechName").append(") ON CONFLICT IGNORE");
		builder.append(");");
		sql = builder.toString();
		Log.d("b", "onCreate sql: " + sql);
		sqLiteDatabase.execSQL(sql);

		Log.d("b", "onCreate Creating table Sites");
		builder = new StringBuilder(SqlHelpers.createTableSql("Sites"));
		for (int i = 1; i < 15; i++) {
			builder.append(SiteColumns.COLUMNS[i].name).append(" ");
			builder.append(SiteColumns.COLUMNS[i].type).append(", ");
		}
		// Each column piece ends in ", ", so a table constraint must always follow; here a site is
		// unique per SurveyRowID, AppID and GUID combination.
		builder.append("UNIQUE (").append("SurveyRowID").append(",").append("AppID").append(",").append("GUID").append(") ").append(", ").append(SiteColumns.foreignKey).append(");");
		sql = builder.toString();
		Log.d("b", "onCreate sql: " + sql);
		sqLiteDatabase.execSQL(sql);

		Log.d("b", "onCreate Creating table Prompts");
		builder = new StringBuilder(SqlHelpers.createTableSql("Prompts"));
		for (int i = 1; i < 33; i++) {
			builder.append(PromptColumns.COLUMNS[i].name).append(" ");
			builder.append(PromptColumns.COLUMNS[i].type).append(", ");
		}
		builder.append("UNIQUE (").append("SiteRowID").append(",").append("AppID").append(",").append("GUID").append(") ").append(", ").append(PromptColumns.foreignKey).append(");");
		sql = builder.toString();
		Log.d("b", "onCreate sql: " + sql);
		sqLiteDatabase.execSQL(sql);

		Log.d("b", "onCreate Creating table Locations");
		builder = new StringBuilder(SqlHelpers.createTableSql("Locations"));
		// LocationSchema.COLUMNS has 11 entries, so this bound adds every entry except rowid at
		// index 0.
		for (int i = 1; i < 11; i++) {
			builder.append(LocationSchema.COLUMNS[i].name).append(" ");
			builder.append(LocationSchema.COLUMNS[i].type).append(", ");
		}
		// The two UNIQUE clauses allow at most one location row for any given SiteRowID and any
		// given ReadingRowID.
		builder.append("UNIQUE (").append("SiteRowID").append(")").append(", ").append("UNIQUE (").append("ReadingRowID").append(")").append(", ").append(LocationSchema.siteForeignKey).append(", ").append(LocationSchema.readingForeignKey).append(");");
		sql = builder.toString();
		Log.d("b", "onCreate sql: " + sql);
		sqLiteDatabase.execSQL(sql);

		Log.d("b", "onCreate Creating table Readings");
		String readingsSql = ReadingColumns.createTableSql("Readings");
		Log.d("b", "onCreate sql: " + readingsSql);
		sqLiteDatabase.execSQL(readingsSql);

		Log.d("b", "onCreate Creating table Remedials");
		builder = new StringBuilder(SqlHelpers.createTableSql("Remedials"));
		for (int i = 1; i < 4; i++) {
			builder.append(RemedialColumns.COLUMNS[i].name).append(" ");
			builder.append(RemedialColumns.COLUMNS[i].type).append(", ");
		}
		// Remedials has no UNIQUE clause, so its last piece after the trailing comma is the
		// foreign key.
		builder.append(RemedialColumns.foreignKey).append(");");
		sql = builder.toString();
		Log.d("b", "onCreate sql: " + sql);
		sqLiteDatabase.execSQL(sql);

		Log.d("b", "onCreate Creating table RemedialList");
		builder = new StringBuilder(SqlHelpers.createTableSql("RemedialList"));
		for (int i = 1; i < 2; i++) {
			builder.append(RemedialListColumns.COLUMNS[i].name).append(" ");
			builder.append(RemedialListColumns.COLUMNS[i].type).append(", ");
		}
		builder.append("UNIQUE (").append("Remediation").append(") ON CONFLICT IGNORE");
		builder.append(");");
		sql = builder.toString();
		Log.d("b", "onCreate sql: " + sql);
		sqLiteDatabase.execSQL(sql);

		Log.d("b", "onCreate Creating table Pictures");
		sql = PictureSchema.createTableSql();
		Log.d("b", "onCreate sql: " + sql);
		sqLiteDatabase.execSQL(sql);

		Log.d("b", "onCreate Creating triggers");
		// Triggers are created only after all tables, and the statements run in array order.
		String[] statements = SqlHelpers.createTriggerStatements();
		for (int i = 0; i < statements.length; i++) {
			String statement = statements[i];
			sqLiteDatabase.execSQL(statement);
			Log.d("b", "onCreate sql: " + statement);
		}
	}

	public DatabaseHelper(Context context) {
		super(context, "TssDB", null, 3);
	}

	@Override
	public final void onOpen(SQLiteDatabase sqLiteDatabase) {
		super.onOpen(sqLiteDatabase);
		sqLiteDatabase.setForeignKeyConstraintsEnabled(true);
	}

	@Override
	public final void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		try {
			sqLiteDatabase.disableWriteAheadLogging();
		} catch (Exception ex) {
			Log.e("b", "EXCEPTION SDBHOU:" + ex.getMessage());
		}

		// A database at version 1 or 2 gets the same migration to 3; any other old version changes
		// nothing.
		if (oldVersion == 1 || oldVersion == 2) {
			// Unlike onCreate, this loop starts at index 0, so entry 0 is tried as well as entries
			// 1 to 31.
			for (int j = 0; j < 32; j++) {
				ColumnDef column = SurveyColumns.COLUMNS[j];

				// columns that already exist make ALTER TABLE fail; such failures are skipped
				try {
					sqLiteDatabase.execSQL(String.format("ALTER TABLE %s ADD %s %s;", "Surveys", column.name, column.type));
				} catch (Exception ignored) {
				}
			}

			Cursor cursor = null;
			try {
				// Every trigger listed in sqlite_master is dropped before Readings is rebuilt; a
				// query or drop failure ends this step quietly and the cursor is still closed.
				cursor = sqLiteDatabase.query(false, "sqlite_master", new String[]{"name"}, "type = ?", new String[]{"trigger"}, null, null, null, null);
				if (cursor.moveToFirst()) {
					do {
						String triggerName = cursor.getString(0);
						sqLiteDatabase.execSQL("DROP TRIGGER IF EXISTS " + triggerName);
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
			} finally {
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Exception e) {
					}
				}
			}

			sqLiteDatabase.beginTransaction();
			String sql = ReadingColumns.createTableSql("ReadingsTemp");
			Log.d("b", "onUpdate sql: " + sql);
			sqLiteDatabase.execSQL(sql);
			// The SELECT list is positional, so its nine values must line up with the column order
			// ReadingColumns gives ReadingsTemp; the old rowid goes first, and OnValue and
			// OffValue are stored as TEXT.
			sqLiteDatabase.execSQL("INSERT INTO ReadingsTemp SELECT rowid, PromptRowID, ReadDate, CAST(OnValue as TEXT), CAST(OffValue as TEXT), OffTime, ReadType, Remark, Temporal FROM Readings");
			sqLiteDatabase.execSQL("DROP TABLE Readings");
			sqLiteDatabase.execSQL("ALTER TABLE ReadingsTemp RENAME TO Readings");
			Log.d("b", "onUpdate Creating table Pictures");
			sql = PictureSchema.createTableSql();
			Log.d("b", "onUpdate sql: " + sql);
			sqLiteDatabase.execSQL(sql);
			// The copy, the swap and the Pictures creation commit together; triggers are recreated
			// after the transaction because every one was dropped above.
			sqLiteDatabase.setTransactionSuccessful();
			sqLiteDatabase.endTransaction();
			Log.d("b", "onUpdate Creating triggers");
			String[] statements = SqlHelpers.createTriggerStatements();

			for (int index = 0; index < statements.length; index++) {
				sql = statements[index];
				sqLiteDatabase.execSQL(sql);
				Log.d("b", "onUpdate sql: " + sql);
			}
		}
	}

}
