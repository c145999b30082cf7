/*
 * Describes the Pictures table: builds its CREATE TABLE statement from COLUMNS for both
 * DatabaseHelper.onCreate and onUpgrade, and lists its column names.
 */
package app.database;

import app.calibration.ColumnDef;

import java.util.ArrayList;
import java.util.List;

public abstract class PictureSchema {

		public static final ColumnDef[] COLUMNS;

		public static final String siteForeignKey;

		static {
			COLUMNS = new ColumnDef[]
					{
							new ColumnDef("rowid", "Integer"),
							new ColumnDef("SiteID", "Integer"),
							new ColumnDef("GUID", "TEXT"),
							new ColumnDef("Note", "TEXT"),
							new ColumnDef("Bitmap", "BLOB"),
					};

			siteForeignKey = "FOREIGN KEY (" + "SiteID" + ") REFERENCES " + "Sites" + "(" + SiteColumns.COLUMNS[0].name + ")" + "ON DELETE CASCADE";
		}

		public static String createTableSql() {
			StringBuilder sb = new StringBuilder(SqlHelpers.createTableSql("Pictures"));
			// Starting at 1 leaves out rowid, and the COLUMNS.length bound lets added entries join
			// the statement: SiteID, GUID, Note and Bitmap, then the foreign key.
			for (int i = 1; i < COLUMNS.length; i++) {
				sb.append(COLUMNS[i].name).append(" ");
				sb.append(COLUMNS[i].type).append(", ");
			}
			sb.append(siteForeignKey).append(");");
			return sb.toString();
		}

		public static String[] columnNames() {
			List<String> columns = new ArrayList<>();
			for (ColumnDef column : COLUMNS)
				columns.add(column.name);
			String[] cols = new String[COLUMNS.length];
			columns.toArray(cols);
			return cols;
		}
}
