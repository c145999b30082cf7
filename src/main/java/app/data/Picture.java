/*
 * Builds a picture record from one database row. The cursor constructor walks every column, picks
 * the field by column name and leaves null, unknown or unreadable columns at their defaults.
 * Column order in the query does not matter.
 */
package app.data;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class Picture {
    /**
     * Filled only from a column named exactly "rowid"; the switch is case-sensitive, so "ROWID"
     * leaves it 0.
     */
    public int rowId;
    public int siteId;
    public String guid = null;
    public String note;
    public Bitmap bitmap;

    /**
     * A null cursor gives a Picture with only defaults: ids 0, guid, note and bitmap null. Otherwise
     * columns are matched by name and nulls skipped.
     */
    public Picture(Cursor c) {
        if (c == null) {
            return;
        }
        // A column whose name matches no case is read past without effect, so extra columns in the
        // query do no harm.
        for (int i = 0; i < c.getColumnCount(); i++) {
            if (!c.isNull(i)) {
                String columnName = c.getColumnName(i);
                try {
                    switch (columnName) {
                        case "GUID":
                            this.guid = c.getString(i);
                            break;
                        case "Note":
                            this.note = c.getString(i);
                            break;
                        case "Bitmap":
                            // decodeByteArray returns null for undecodable data, so bitmap can
                            // stay null even when the column is filled.
                            byte[] data = c.getBlob(i);
                            // getBlob is called only for a non-null column, so data is not null
                            // when its length is read.
                            this.bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                            break;
                        case "SiteID":
                            this.siteId = c.getInt(i);
                            break;
                        case "rowid":
                            this.rowId = c.getInt(i);
                            break;
                    }
                } catch (Exception e) {
                    // Columns that cannot be read are skipped
                }
            }
        }
    }
}
