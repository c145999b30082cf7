/*
 * Holds the remarks and remediation text for one site, either created empty for a site id or
 * filled from a database cursor row. Columns are matched by name, so their order in the query does
 * not matter. The setters trim input and store null for blank text, so null is the single "no
 * text" value.
 */
package app.data;

import android.database.Cursor;

public final class SiteNote {
	public int rowId = -1;
	public int siteId;

	public String remarks;
	public String remediation;

	public SiteNote(int siteId) {
		this.siteId = siteId;
	}

	/**
	 * Each column name is mapped to a field number, and then that field is read. Columns with
	 * other names keep -1 and match no case. A field whose column is absent keeps its default
	 * (rowId -1, siteId 0, text null).
	 */
	public SiteNote(Cursor c) {
		for (int i = 0; i < c.getColumnCount(); i++) {
			int fieldId = -1;
			String colName = c.getColumnName(i);

			try {
				switch (colName) {
					case "rowid":
						fieldId = 0;
						break;
					case "SiteID":
						fieldId = 1;
						break;
					case "Remediation":
						fieldId = 2;
						break;
					case "Remarks":
						fieldId = 3;
						break;
				}
			} catch (Exception ignored) { }

			try {
				switch (fieldId) {
					case 0: // rowId
						this.rowId = c.getInt(i);
						break;
					case 1: // siteId
						this.siteId = c.getInt(i);
						break;
					case 2: // remediation
						this.remediation = c.getString(i);
						break;
					case 3: // remarks
						this.remarks = c.getString(i);
						break;
				}
			} catch (Exception ignored) { }
		}
	}

	/**
	 * For example, "  pipe leak " is stored as "pipe leak", while "   " and null are both stored
	 * as null.
	 */
	public final void setRemarks(String remarks) {
		if (remarks != null) {
			remarks = remarks.trim();
			this.remarks = remarks.isEmpty() ? null : remarks;
		}
		else {
			this.remarks = null;
		}
	}

	public final void setRemediation(String remediation) {
		if (remediation != null) {
			remediation = remediation.trim();
			this.remediation = remediation.isEmpty() ? null : remediation;
		}
		else {
			this.remediation = null;
		}
	}
}
