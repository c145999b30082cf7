/*
 * Plain mutable holder with public fields and no methods; because it keeps Object's equality, a
 * HashMap keyed by readings matches them by identity.
 */
package app.survey;

/**
 * A reading collected by the sync wizard. The value starts as NaN and every flag starts false
 * until set.
 */
public final class SyncWizReading {
	public String label = null;
	public double value = Double.NaN;
	public long timestamp = 0;
	public boolean isSet = false;
	public boolean isValid = false;
	public boolean isModified = false;
	public boolean isSaved = false;
}
