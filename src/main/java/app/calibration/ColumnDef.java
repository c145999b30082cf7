/*
 * Pairs a column name with its SQL type for table creation.
 */
package app.calibration;

public final class ColumnDef {
    public final String name;
    public final String type;

    public ColumnDef(String name, String type) {
        this.name = name;
        this.type = type;
    }
}
