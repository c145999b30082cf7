/*
 * Parses checksummed text sentences from an iBTVM meter into lists of Result objects, choosing a
 * branch from the first two characters of the first comma field. One shared parser instance keeps
 * gpsMode, the sample log counter and the inherited fix state between sentences. An @S status
 * sentence sets gpsMode, and @G2 reads its DOP fields differently per mode; until a status
 * sentence has been parsed, @G2 updates position and time but returns no location. Empty input, a
 * checksum mismatch or an unknown type gives null; @S gives its own list, and every other handled
 * type gives a one-element list whose entry may be null.
 */
package app.bluetooth;

import android.util.Log;

import com.pelsavik.android.mcmlibs.general.MyApplication;
import com.mcmiller.sitesurvey.R;

import app.device.DeviceManager;
import app.math.BatteryResult;
import app.math.DeviceInfoResult;
import app.math.LocationResult;
import app.math.OnOffGpsSync;
import app.math.Result;
import app.math.SignalLatch;
import common.MeterProtocol;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The Class IbtvmSentenceParser.
 */
public final class IbtvmSentenceParser extends OnOffGpsSync {

	/**
	 * Shared parser, created lazily by parseStatement.
	 */
	public static IbtvmSentenceParser ibtvmParser;

	/**
	 * Tagged with the base class name, so these log lines appear under OnOffGpsSync.
	 */
	public final String TAG = OnOffGpsSync.class.getSimpleName();
	
	/**
	 * 0 until a status sentence arrives; 1 when status field 8 parses as a plain integer,
	 * otherwise 2.
	 */
	public int gpsMode = 0;
	public final SignalLatch ranges = new SignalLatch(1);
	/**
	 * Counts 1 to 5 and wraps, so only every fifth sample sentence is logged.
	 */
	public int sampleLogCount = 0;

	
	/**
	 * Creates one shared parser on first use and publishes it as instance, so gpsMode, sampleLogCount
	 * and the fix state carry over from one sentence to the next.
	 */
	public static ArrayList<Result> parseStatement(String statement) {

		if (ibtvmParser == null) {
			ibtvmParser = new IbtvmSentenceParser();
		}
		instance = ibtvmParser;
		if (ibtvmParser == null) {
			ibtvmParser = new IbtvmSentenceParser();
		}

		// All per-sentence state lives on this one object, so sentences must be fed in arrival
		// order.
		return ibtvmParser.do_parseStatement(statement);
	}

	private ArrayList<Result> do_parseStatement(String sentence) {
		if (sentence.isEmpty()) {
			Log.d(TAG, "Parse Statement empty");
			return null;
		}

		// The computed checksum is compared with the same number of characters right after '*'.
		// With no '*', indexOf gives -1 and the comparison starts at index 0; a substring past the
		// end is caught and counts as a mismatch.
		String crcText = MeterProtocol.checksum(sentence);
		boolean crcOk = true;
		int crcloc = sentence.indexOf("*") + 1;
		String theSentence = null;
		try {
			theSentence = sentence.substring(crcloc, crcloc + crcText.length());
			crcOk = crcText.equals(theSentence);
		} catch (Exception e) {
			crcOk = false;
		}
		if (!crcOk)
			Log.e("g", "CRC error(" + sentence + ") - " + crcText + " != " + theSentence);

		Result ret = null;
		if (crcOk) {
			String statementType;
			String[] statementParts = sentence.split(",");
			ArrayList<Result> al = new ArrayList<>();

			statementType = statementParts[0].substring(0, 2);
			switch (statementType) {
				case "@S":
					// Device Status
					al = new ArrayList<>();  // list for status is different
					// Field 0 may carry a suffix such as "@S1", so it is matched by prefix.
					if (statementParts[0] != null && statementParts[0].startsWith("@S")) {
						// remove checksum if present
						int last = statementParts.length - 1;
						// Stripping the checksum from the last field lets that field parse as a
						// number.
						if (last >= 0 && statementParts[last].contains("*")) {
							statementParts[last] = statementParts[last].substring(0, statementParts[last].indexOf('*'));
						}

						// determine GPS mode by checking for a satellite count
						try {
							// For example "7" sets mode 1, while a "key=7" form fails to parse and
							// sets mode 2.
							Integer.parseInt(statementParts[8]);
							gpsMode = 1;
						} catch (Exception e) {
							gpsMode = 2;
						}
						
						DeviceInfoResult deviceInfo = new DeviceInfoResult("IBTVM");
						deviceInfo.firmware = statementParts[3] == null ? "fn" : statementParts[3];
						deviceInfo.serial = statementParts[2] == null ? "sn" : statementParts[2];
						al.add(deviceInfo);
						BatteryResult batteryInfo = new BatteryResult();
						// Calculate the Battery info:
						double battery = Double.parseDouble(statementParts[4].substring(0, statementParts[4].indexOf('V') - 1));
						// Maps 2.5 V to 0 and 4.2 V to 100. For "3.35 V", the substring ends one
						// character before 'V', giving 3.35, and (3.35-2.5)*100/1.7 = 50. Voltages
						// outside that range give values below 0 or above 100.
						battery = (battery - 2.5) * 100.0 / (4.2 - 2.5);
						batteryInfo.level = (int) battery;
						al.add(batteryInfo);
						if (gpsMode == 1) {
							dilution.satellites = Integer.parseInt(statementParts[8]);
						} else {
							// In mode 2, fields 8 and 9 are "key=count" pairs that are added
							// together. A field ending in '=' has no value and is skipped. Field
							// 10 carries leap seconds with an optional trailing D, so "x=18D"
							// gives 18.
							if (statementParts[6].equalsIgnoreCase("GPS ON")) {
								String parsed[] = statementParts[8].split("=");
								dilution.satellites = Integer.parseInt(parsed[1]);
								if (!statementParts[9].endsWith("=")) {
									parsed = statementParts[9].split("=");
									dilution.satellites += Integer.parseInt(parsed[1]);
								}
								if (!statementParts[10].endsWith("=")) {
									parsed = statementParts[10].split("=");
									if (parsed[1].endsWith("D")) { // If included D, strip it
										parsed[1] = parsed[1].substring(0, parsed[1].length() - 1);
									}
									dilution.leapSeconds = Integer.parseInt(parsed[1]);
									Log.d(TAG, "Status ubloxLeapSeconds =" + dilution.leapSeconds);
								}
							}
						}
						Log.v(TAG, "Parse Statement=" + Arrays.toString(statementParts));
					}
					return al;
				case "@A":
					// DeviceCommand ack
					if (sentence.startsWith("@A1")) {
						// The text after the four-character prefix is split on ':', and the first
						// part must be an integer.
						String[] a1Rsp = sentence.substring(4).split(":");
						ret = new AckResult();
						Integer.parseInt(a1Rsp[0]);
					}
					break;
				case "@C":
				case "@V":
					// Sample information
					if (("@V".equals(statementParts[0])) || ("@C".equals(statementParts[0]))) {
						boolean ignoreButtons = false;
						if (++sampleLogCount == 5) {
							sampleLogCount = 0;
							Log.v(TAG, "Parse Statement=" + Arrays.toString(statementParts) + "  ignoreButtons=" + ignoreButtons);
						}
						try {
							// 10E22 is 1e23. This default is kept when field 1 does not parse, and
							// OVER and -OVER get their own distinct large values.
							double voltage = 10E22;
							if (statementParts[1].equals("OVER"))
								voltage = 11 * 10E21;
							else if (statementParts[1].equals("-OVER"))   // X present error
								voltage = 12 * 10E21;
							else
								try {
									String[] stats2 = statementParts[1].split(" ");
									double parsedVoltage = Double.parseDouble(stats2[0]);
									// A unit starting with "m" scales the value down, so "125.3
									// mV" becomes 0.1253 and "1.2 V" stays 1.2.
									voltage = stats2[1].startsWith("m") ? parsedVoltage / 1000 : parsedVoltage;
								} catch (Exception e) {
									// keep the default value
								}
							// The last three characters of field 2 are dropped before it is parsed
							// and rounded.
							lastSampleTime = parseVoltsTime((long) Math.round(Double.parseDouble(statementParts[2].substring(0, statementParts[2].length() - 3))));

							boolean altDetect[] = {false, false};

							// Both detect flags stay false until callCount exceeds 30;
							// stopReadings resets callCount to 0.
							if (callCount > 30) {
								altDetect[0] = (statementParts[3].equals("0"));
								altDetect[1] = (statementParts[4].startsWith("0"));
							}
							
							// Any exception in this block leaves ret null, so the returned list
							// holds a single null.
							ret = (createReading(voltage, altDetect[0], altDetect[1]));
							
						} catch (Exception e) {
						}

					}
					
					break;
				case "@G":
					if ((statementParts[0] != null) && statementParts[0].startsWith("@G")) {
						// @G4 is only logged and yields a null entry.
						if (statementParts[0].equals("@G4")) {
							Log.v(TAG, "Parse Statement G4=" + Arrays.toString(statementParts));
						} else {
							LocationResult locationResult = new LocationResult();
							if (statementParts[0].equals("@G3")) {
								setPosition(statementParts[1], statementParts[2], statementParts[3], statementParts[4]);
								dilution.fixTime = (new Date());
								// The fix type is set to "fix" only when there was no earlier fix
								// or the last one is more than 10000 ms old.
								if ((dilution.lastFixTime == null) ||
									(dilution.fixTime.getTime() - dilution.lastFixTime.getTime()) > 10000) {
									dilution.fixType = "fix";
								}
							} else if (statementParts[0].equals("@G2")) {
								try {
									// Leap seconds are read from field 13 up to '*', and a
									// three-character value is cut to two, so "18D" gives 18. A
									// parse failure keeps the previous value.
									String a13 = statementParts[13].substring(0, statementParts[13].indexOf("*"));
									if (a13.length() == 3) {
										a13 = a13.substring(0, 2);
									}
									dilution.leapSeconds = Integer.parseInt(a13);
								} catch (Exception e1) {
								}
								// Gps sync: time (hhmmss.ss) and date (ddmmyy) in UTC
								String[] timeParts = statementParts[1].split("\\.");
								String datePart = statementParts[2];
								Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
								// The year is prefixed with "20", one is subtracted from the month
								// because Calendar months start at zero, and the seconds run from
								// index 4 up to the '.' split.
								calendar.set(Integer.parseInt("20" + datePart.substring(4, 6)),
										Integer.parseInt(datePart.substring(2, 4)) - 1,
										Integer.parseInt(datePart.substring(0, 2)),
										Integer.parseInt(timeParts[0].substring(0, 2)),
										Integer.parseInt(timeParts[0].substring(2, 4)),
										Integer.parseInt(timeParts[0].substring(4)));
								calendar.set(Calendar.MILLISECOND, 0);
								Date pulseTime = calendar.getTime();
								// Sync holds only when this pulse is strictly later than the
								// previous one; a repeated or earlier time sets resetPulse
								// instead.
								haveGpsSync = pulseTime.getTime() > gpsPulse;
								resetPulse = !haveGpsSync;
								gpsPulse = pulseTime.getTime();
								pulseSet = true;
								try {
									Log.d("SyncTest", "ACMEIBTVM gpsPulse = " + new SimpleDateFormat("hhmmss").format(pulseTime));
								} catch (Exception e) {
								}
								dilution.pulseDate = pulseTime;
								if ((DeviceManager.getRateLevel() == 3 || DeviceManager.getRateLevel() == 4)
										&& dilution.pulseDate == null) {
									clearRawData();
								}
								setPosition(statementParts[3], statementParts[4], statementParts[5], statementParts[6]);
								// This break leaves the switch, so ret stays null and neither DOP
								// values nor fix times are updated.
								if (gpsMode == 0) { // Don't have mode from status message
									break;
								}
								if (gpsMode == 1) {
									if (statementParts[7].isEmpty()) {
										dilution.positionDop = 0.0d;  // Set to ZERO instead of throwing an exception
									} else
										dilution.positionDop = Double.parseDouble(statementParts[7]);
									if (statementParts[8].isEmpty()) {
										dilution.circularError = 0.0d;  // Set to ZERO instead of throwing an exception
									} else
										dilution.circularError = Double.parseDouble(statementParts[8]);
									if (statementParts[9].isEmpty()) {
										dilution.horizontalDop = 0.0d;  // Set to ZERO instead of throwing an exception
									} else
										dilution.horizontalDop = Double.parseDouble(statementParts[9]);
									// Vertical DOP uses only its first four characters, and a
									// shorter field counts as 0.
									if (statementParts[10].isEmpty() || (statementParts[10].length() < 4)) {
										dilution.verticalDop = 0.0d;  // Set to ZERO instead of throwing an exception
									} else {
										dilution.verticalDop = Double.parseDouble(statementParts[10].substring(0, 4));
									}
									updateDopQuality();
								} else {
									if (statementParts[8].isEmpty()) {
										dilution.positionDop = 0.0d;  // Set to ZERO instead of throwing an exception
									} else
										dilution.positionDop = Double.parseDouble(statementParts[8]);
									if (statementParts[10].isEmpty()) {
										dilution.horizontalDop = 0.0d;  // Set to ZERO instead of throwing an exception
									} else
										dilution.horizontalDop = Double.parseDouble(statementParts[10]);
									if (statementParts[11].isEmpty() || (statementParts[11].length() < 4)) {
										dilution.verticalDop = 0.0d;  // Set to ZERO instead of throwing an exception
									} else {
										dilution.verticalDop = Double.parseDouble(statementParts[11].substring(0, 4));
									}
									// root sum of squares of horizontal and vertical
									dilution.circularError = Math.sqrt(dilution.horizontalDop*dilution.horizontalDop+dilution.verticalDop*dilution.verticalDop);
									updateDopQuality();
									Log.d(TAG, "GPS," + dilution.horizontalDop + "," + dilution.latitude + "," + dilution.longitude + "," + statementParts[12] + "," + dilution.leapSeconds);
									// A D3 fix with horizontal DOP below 1.5 is labelled submeter.
									if (statementParts[12].equalsIgnoreCase("D3") && dilution.horizontalDop < 1.5) {
										dilution.fixType = MyApplication.getResString(R.string.submeter);
									}
								}
								// The old fixTime becomes lastFixTime, which the 10-second test in
								// the @G3 branch compares against.
								dilution.lastFixTime = dilution.fixTime;
								dilution.fixTime = (new Date());
							}
							Log.v(TAG, "Parse Statement=" + Arrays.toString(statementParts));
							// The location is built from the accumulated dilution state and
							// carries this parser's sourceType.
							locationResult.location = dilution.toLocation(sourceType);
							ret = locationResult;
						}
					}
					break;
				case "@R":
					if (sentence.startsWith("@R1")) {
						// RangeType ack
						String[] a1Rsp = sentence.substring(4).split(":");
						// The range type is the integer between the four-character prefix and ':'.
						settings.rangeType = Integer
								.parseInt(a1Rsp[0]);
					} else if (sentence.startsWith("@R2")) {
						// Rangelist done ack
						int dataend = sentence.indexOf("*");
						// The latch is signalled before the payload is split.
						ranges.signal();
						ret = new RangeDoneResult();
						String[] a1Rsp2 = sentence.substring(4,
								dataend).split(",");
						Log.v(TAG,"ParseStatement: rangeListDone");
					}
					break;
				default:
					// Unknown sentence types return null rather than a list.
					return null;
			}
			// return wrapper which only has one result; it may be null
			al.add(ret);
			return al;
		} else
			return null;
	}
	
	public IbtvmSentenceParser() {
		super();
		// This tag is stamped onto each location through toLocation.
		sourceType = "GPS_iBTVM";
	}

}
