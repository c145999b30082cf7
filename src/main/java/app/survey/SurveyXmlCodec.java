/*
 * Converts a Survey object tree to indented XML text and back, and stores the results. Writing
 * starts at saveSurvey, which resets the shared buffer and depth, calls serializeSurvey to walk
 * survey, sites, prompts, configs, readings and notes through openTag, writeElement and closeTag,
 * then commits the text with AtomicFile. Reading needs the static parser already placed on the
 * root SiteSurveyX start tag. parseSurveyDocument then descends through readSurvey, readSite,
 * readPrompt and the other readers; each requires its own start tag, dispatches on child names,
 * skips unknown children and stops at its matching end tag. All state lives in static fields, so
 * saves and parses must not overlap.
 */
package app.survey;

import android.util.AtomicFile;
import android.util.Log;

import com.pelsavik.android.tss.TSSActivity;
import com.mcmiller.sitesurvey.R;

import app.color.ColorAttrs;
import app.data.GpsFix;
import app.data.Prompt;
import app.data.Reading;
import app.data.SensorConfig;
import app.data.SurveySite;
import app.data.SiteNote;
import app.data.Survey;
import app.database.SurveyDatabase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds only static members: out, depth and tagOpen are the writer state, and parser is the reader
 * state.
 */
public abstract class SurveyXmlCodec {

	/**
	 * Shared pull parser that the read methods advance in turn; each reader leaves it on the end
	 * tag of the element it consumed.
	 */
	public static XmlPullParser parser;

	/**
	 * Serialization buffer the write methods append to; serializeSurvey returns its trimmed
	 * contents, so it must be cleared before each survey.
	 */
	public static final StringBuilder out = new StringBuilder();
	/**
	 * Nesting level for indentation; it starts at -1 so openTag raises it to 0 and the root line
	 * gets no tab.
	 */
	public static int depth = -1;
	/**
	 * True straight after openTag, telling closeTag that the element held only text and its end
	 * tag stays on the same line.
	 */
	public static boolean tagOpen;

	/**
	 * Returns true only when finishWrite completed; a null survey returns false, and any failure
	 * before or after the write is swallowed with the result left as it was.
	 */
	public static boolean saveSurvey(Survey survey) {
		if (null == survey) return false;
		boolean saved = false;
		try {
			// Clearing the buffer and depth keeps output from an earlier survey, or from a write
			// that threw before closing its tags, out of this file.
			out.setLength(0);
			depth = -1;
			String xml = serializeSurvey(survey);
			// The file is named after the survey inside the data folder with the .svyx extension,
			// so saving a survey whose name already has a file replaces that file.
			String s = ColorAttrs.buildFilePath(
					TSSActivity.current.getString(R.string.dataFolder),
					survey.surveyName, ".svyx");

			File file = new File(s);
			AtomicFile atom = new AtomicFile(file);

			// Both byte arrays hold the same default-charset encoding of the text; buffer only
			// supplies the length used to size and fill bytes.
			byte[] buffer = xml.getBytes();
			ByteArrayInputStream inStream = new ByteArrayInputStream(
					xml.getBytes());
			FileOutputStream outStream = null;
			int length = buffer.length;
			byte[] bytes = new byte[length];
			inStream.read(bytes, 0, length);
			try {
				// AtomicFile commits the new contents only on finishWrite; failWrite drops the
				// partial write so the previous file stays readable.
				outStream = atom.startWrite();
				outStream.write(bytes);
				atom.finishWrite(outStream);
				saved = true;
				Log.d("FileTest", "Wrote file");
			} catch (Exception e) {
				Log.e("j", "Cannot write file " + file.getPath(), e);
				if (null != outStream)
					atom.failWrite(outStream);
			}
			// Runs whether or not the write succeeded, so the database receives the file's current
			// modification time, which File reports as 0 when the file does not exist.
			SurveyDatabase.updateLastModified(survey.surveyName, file.lastModified());
		} catch (Exception e) {

		}
		return saved;
	}

	/**
	 * Appends one text element one level deeper than the current depth. Null values and values
	 * whose text is empty write nothing, so absent fields simply do not appear. Example at depth
	 * 1: writeElement("name", "A&B") appends a newline, two tabs, then <name>A&amp;B</name>;
	 * closeTag stays on that line because tagOpen is still true.
	 */
	public static void writeElement(String tag, Object value) {
		if (null == value || value.toString().isEmpty())
			return;
		openTag(tag);
		// & must be replaced first, otherwise the & inside &lt; and &gt; would be escaped again.
		String escaped = value.toString().replaceAll("&", "&amp;")
												
												.replaceAll("<", "&lt;")
												
												.replaceAll(">", "&gt;");
		out.append(escaped);
		closeTag(tag);
	}


	/**
	 * A missing fix, or one at exactly 0,0, writes nothing. Otherwise all four fields go out,
	 * including a zero altitude or pdop, since a zero number still prints as non-empty text.
	 */
	public static void writeLocation(GpsFix fix) {
		boolean hasLocation = null != fix
				&& (fix.longitude != 0 || fix.latitude != 0);
		if (!hasLocation)
			return;
		writeElement("latitude", fix.latitude);
		writeElement("longitude", fix.longitude);
		writeElement("altitude", fix.altitude);
		writeElement("pdop", fix.pdop);
	}

	/**
	 * Reads the root's children, then saves the survey and any remediation and technician list
	 * entries to the database. Returns the survey, or null when any step throws. Because
	 * readSurvey returns null on failure, the name assignment then throws and the whole call
	 * yields null. The surveyName argument replaces whatever name the file held.
	 */
	public static Survey parseSurveyDocument(String surveyName,
			boolean keepPictures) {
		ArrayList<String> rem = new ArrayList<>();
		ArrayList<String> tech = new ArrayList<>();
		Survey result = null;
		try {
			// Throws unless the parser sits on the root start tag, which sends the call to the
			// catch and a null result.
			parser.require(XmlPullParser.START_TAG, null, "SiteSurveyX");
			
			// Each child handler consumes its whole element, so at this level the next event is a
			// sibling start tag, whitespace text between elements, or the root's end tag that ends
			// the loop.
			while (nextEvent() != XmlPullParser.END_TAG)
				 {
				if (parser.getEventType() != XmlPullParser.START_TAG)
					continue;
				String name = parser.getName();
				if (name.equals("survey")) {
					result = readSurvey();
					result.surveyName = surveyName;
					 continue;	}
				if (name.equals("techlist")) {
					String techName = readTechName();
					// A techlist without a techname child, or with a blank one, adds nothing.
					if (techName != null && !techName.isEmpty())
						tech.add(techName);
					continue;
				}
				if (name.equals("remedlist")) {
					// readRemediationText can return null; null and blank entries are filtered out
					// when stored below.
					rem.add(readRemediationText());
					continue;
				}
				skipElement();
			}
			
			SurveyDatabase.insertOrUpdateSurvey(result, keepPictures);
			// One writable connection serves every entry of a list and is closed afterwards;
			// entries are trimmed before storing, so "  Paint " is stored as "Paint".
			if (!rem.isEmpty()) {
				SurveyDatabase sd = new SurveyDatabase();
				sd.openWritableDatabase();
				for (String r : rem)
					if (r != null && !r.trim().isEmpty())
						SurveyDatabase.insertOrUpdateRemedialListItem(r.trim(), sd);
				sd.close();
			}
			if (!tech.isEmpty()) {
				SurveyDatabase sd = new SurveyDatabase();
				sd.openWritableDatabase();
				for (String r : tech)
					if (r != null && !r.trim().isEmpty())
						SurveyDatabase.insertTech(r.trim(), sd);
				sd.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return result;
	}

	/**
	 * Reads a config element. source takes the value of whichever of voltmeter, atmos, menu or
	 * manual is true, with the last true one in document order winning. style and voltageRange are
	 * rebuilt from flags after the loop, so a style element read inside is always overwritten. Any
	 * structural failure returns null.
	 */
	public static SensorConfig readConfig() {
		Log.d("j", "reading Config");
		// These flags only take effect in combination, so they are collected first and decoded
		// once every child has been read.
		boolean minmax = false, onoff = false, highimpedence = false, acreading = false, predominantreading = false;
		// Decoded after the loop, checks run in order. 40 and 400 with acreading give 8 and 9
		// before the plain 3 and 6; 57 with highimpedence gives 5 before 4. 4 gives 10 and 570
		// gives 7. An absent (0), unparsable (-1) or unknown value falls back to 2.
		double voltagerange = 0;
		SensorConfig config = new SensorConfig();
		try {
			parser.require(XmlPullParser.START_TAG, null, "config");
			
			while (nextEvent() != XmlPullParser.END_TAG)
				 {
				if (parser.getEventType() != XmlPullParser.START_TAG)
					continue;
				String name = parser.getName();
				// An empty value makes the reader throw XmlValueException. It is caught here for
				// each child, so the field keeps its default and the loop moves on; the parser
				// already sits on that child's end tag.
				try {
				// source: 0 voltmeter, 1 atmos, 2 manual, 3 menu
				switch (name) {
				case "id":
					config.configId = readInt();
					break;
				case "appid":
					config.appId = readText();
					break;
				case "voltmeter":
					if (readBoolean())
						config.source = 0;
					break;
				case "single":
					// Read only to consume the element; single style is what remains when no other
					// style flag is set.
					readBoolean();
					break;
				case "minmax":
					minmax = readBoolean();
					break;
				case "onoff":
					onoff = readBoolean();
					break;
				case "atmos":
					if (readBoolean())
						config.source = 1;
					break;
				case "menu":
					if (readBoolean())
						config.source = 3;
					break;
					
				
				case "flagmax":
					config.flagMax = readDouble();
					break;
				case "flagmin":
					config.flagMin = readDouble();
					break;
				case "flagpct":
					config.flagPct = readInt();
					break;
				case "flagmaxoff":
					config.flagMaxOff = readDouble();
					break;
				case "flagminoff":
					config.flagMinOff = readDouble();
					break;
				case "flagpctoff":
					config.flagPctOff = readInt();
					break;
				case "flagmaxdiff":
					config.flagMaxDiff = readDouble();
					break;
				case "flagmindiff":
					config.flagMinDiff = readDouble();
					break;
				
				case "shuntmultiplier":
					// The shunt and offset values go through setters rather than direct fields;
					// they are present only when writeConfig saw a calculated config.
					config.setShuntMultiplier(readDouble());
					break;
				case "origmultiplier":
					config.setOrigMultiplier(readDouble());
					break;
				case "shuntvolts":
					config.shuntVolts = readDouble();
					break;
				case "shuntamps":
					config.shuntAmps = readDouble();
					break;
				case "electrodeoffset":
					config.setElectrodeOffset(readDouble());
					break;
				case "origoffset":
					config.setOrigOffset(readDouble());
					break;
				case "helptext":
					config.helpText = readText();
					break;
				
				case "prompt_id":
					config.promptId = readInt();
					break;
				case "voltagerange":
					voltagerange = readDouble();
					break;
					
				case "highimpedence":
					highimpedence = readBoolean();
					break;
				case "dispmillis":
					config.displayMillis = readBoolean();
					break;
				case "normallyneg":
					config.normallyNeg = readBoolean();
					break;
				case "dotmandated":
					config.dotMandated = readBoolean();
					break;
				case "acreading":
					acreading = readBoolean();
					break;
				case "predominantreading":
					predominantreading = readBoolean();
					break;
				case "style":
					config.style = readInt();
					break;
				case "manual":
					if (readBoolean())
						config.source = 2;
					break;
				case "calculated":
					config.calculated = readBoolean();
					break;
				default:
					skipElement();
				}
				} catch (XmlValueException e) { }
			}
			
			// style: 0 single, 1 on/off, 2 min/max, 3 predominant
			if (onoff)
				config.style = 1;
			else if (minmax)
				config.style = 2;
			else if (predominantreading)
				config.style = 3;
			else
				config.style = 0;
			
			// range codes as written back by writeConfig
			if (voltagerange == 0.04)
				config.voltageRange = 0;
			else if (voltagerange == 0.4)
				config.voltageRange = 1;
			else if (voltagerange == 4)
				config.voltageRange = 10;
			else if (voltagerange == 5.7)
				config.voltageRange = 2;
			else if (voltagerange == 40 && acreading)
				config.voltageRange = 8;
			else if (voltagerange == 400 && acreading) 
				config.voltageRange = 9;
			else if (voltagerange == 570)
				config.voltageRange = 7;
			else if (voltagerange == 40)
				config.voltageRange = 3;
			else if (voltagerange == 57 && highimpedence)
				config.voltageRange = 5;
			else if (voltagerange == 57)
				config.voltageRange = 4;
			else if (voltagerange == 400)
				config.voltageRange = 6;
			else
				config.voltageRange = 2;
		} catch (Exception e) {
			// Any parser failure discards the partial config, and readPrompt then stores the null.
			e.printStackTrace();
			config = null;
		} 
		return config;
	}

	/**
	 * Reads a prompt with its nested config and readings. A failed config or reading comes back as
	 * null and is stored or passed to assignReading as is. A structural failure here makes the
	 * whole prompt null, which readSite leaves out. The site_id, undone, compliant and predom
	 * children that writePrompt adds have no case and are skipped.
	 */
	public static Prompt readPrompt() {
		Log.d("j", "reading Prompt");
		Prompt prompt = new Prompt();
		try {
			parser.require(XmlPullParser.START_TAG, null, "prompt");
			
			while (nextEvent() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG)
					continue;
				String name = parser.getName();
				try {
				switch (name) {
				case "id":
					prompt.promptId = readInt();
					break;
				case "appid":
					prompt.appId = readText();
					break;
				case "guid":
					prompt.guid = readText();
					break;
				case "routehistoryID":
					// routehistoryID is stored in routeHistoryId, mirroring writePrompt.
					prompt.routeHistoryId = readInt();
					break;
				case "routehistoryguid":
					prompt.routeHistoryGuid = readText();
					break;
				case "frequency":
					prompt.frequency = readText();
					break;
				case "cfgid":
					prompt.cfgId = readInt();
					break;
				case "cfgtp":
					prompt.cfgTp = readInt();
					break;
				case "name":
					prompt.name = readText();
					break;
				case "config":
					prompt.config = readConfig();
					break;
				case "reading":
					prompt.assignReading(readReading());
					break;
				default:
					skipElement();
				}
				} catch (XmlValueException e) { }
			}
		} catch (Exception e) {
			e.printStackTrace();
			prompt = null;
		}
		return prompt;
	}

	/**
	 * Reads one reading, returning null when neither on_value nor remark appeared; since readText
	 * yields "" for an empty element, an empty on_value still counts as present. A reading with a
	 * remark but no on_value becomes instance 3, overriding any instance element. Latitude and
	 * longitude become a fix only if not both zero: 45.1 and 0 give a fix, 0 and 0 give none.
	 */
	public static Reading readReading() {
		Log.d("j", "reading Reading");
		Reading reading = new Reading();
		double lat = 0, lng = 0;
		boolean hasAny = false;
		try {
			parser.require(XmlPullParser.START_TAG, null, "reading");
			
			while (nextEvent() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG)
					continue;
				String name = parser.getName();
				try {
				switch (name) {
				case "instance":
					reading.instance = readInt();
					break;
				case "on_value":
					reading.onValue = readText();
					hasAny = true;
					break;
				case "off_value":
					reading.offValue = readText();
					break;
				case "readdate":
					// readDate returns null for missing or unparsable text rather than throwing,
					// so this case never raises the empty-value exception.
					reading.readDate = readDate();
					break;
				case "remark":
					reading.remark = readText();
					hasAny = true;
					break;
				case "latitude":
					lat = readDouble();
					break;
				case "longitude":
					lng = readDouble();
					break;
				default:
					skipElement();
				}
				} catch (XmlValueException e) { }
			}
			// off_value alone does not set hasAny, so a reading with only an off value is dropped.
			if (!hasAny) {
				return null;
			}
			if (null == reading.onValue) {
				if (null == reading.remark) {
					return null;
				} else {
					// remark-only reading
					reading.instance = 3;
				}
			}
			if (lat != 0 || lng != 0) {
				reading.fix = new GpsFix();
				reading.fix.latitude = lat;
				reading.fix.longitude = lng;
			}
		} catch (Exception e) {
			e.printStackTrace();
			reading = null;
		}
		return reading;
	}

	/**
	 * Reads a site with its prompts and remedial notes. The coordinate cases write into
	 * site.location directly, so they assume a new SurveySite already has one; if it does not, the
	 * resulting exception makes the whole site null.
	 */
	public static SurveySite readSite() {
		Log.d("j", "reading Site");
		SurveySite site = new SurveySite();
		try {
			parser.require(XmlPullParser.START_TAG, null, "site");
			
			while (nextEvent() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG)
					continue;
				String name = parser.getName();
				try {
				switch (name) {
				case "id":
					site.siteId = readInt();
					break;
				case "survey_id":
					site.surveyId = readInt();
					break;
				case "appid":
					site.appId = readText();
					break;
				case "guid":
					site.guid = readText();
					break;
				case "parentnodeID":
					site.parentNodeId = readInt();
					break;
				case "parentguid":
					site.parentGuid = readText();
					break;
				case "name":
					site.name = readText();
					break;
				case "type":
					site.type = readText();
					break;
				case "description":
					site.description = readText();
					break;
				case "pipeline":
					site.pipeline = readText();
					break;
				case "milepost":
					site.milepost = readDouble();
					break;
				case "station":
					site.station = readDouble();
					break;
				case "latitude":
					site.location.latitude = readDouble();
					break;
				case "longitude":
					site.location.longitude = readDouble();
					break;
				case "altitude":
					site.location.altitude = readDouble();
					break;
				case "pipedepth":
					site.pipeDepth = readDouble();
					break;
				case "locupdated":
					site.locUpdated = readBoolean();
					break;
				case "prompt":
					Prompt prompt = readPrompt();
					// Prompts that failed to parse are left out rather than stored as null.
					if (null != prompt)
						site.prompts.add(prompt);
					break;
				case "remedial":
					SiteNote rem = readRemedial();
					// contains uses SiteNote's equals, so a note equal to one already read is
					// added only once.
					if (null != rem && !site.notes.contains(rem))
						site.notes.add(rem);
					break;
				default:
					skipElement();
				}
				} catch (XmlValueException e) { }
			}
		} catch (Exception e) {
			e.printStackTrace();
			site = null;
		} 
		return site;
	}

	/**
	 * Reads the survey header fields and every site. The name child fills surveyName here, though
	 * parseSurveyDocument replaces it afterwards. Elements the writer also emits, such as
	 * atmos_condition, have no case and are skipped.
	 */
	public static Survey readSurvey() {
		Log.d("j", "reading Survey");
		Survey survey = new Survey();
		try {
			parser.require(XmlPullParser.START_TAG, null, "survey");
			// hasDetailedDBId records a databaseid element and hasTrustedAF an allow_as_found
			// element; together they pick the as-found default after the loop.
			boolean hasDetailedDBId = false;
			boolean hasTrustedAF = false;
			
			while (nextEvent() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG)
					continue;
				String name = parser.getName();
				try {
				switch (name) {
				case "id":
					survey.surveyId = readInt();
					break;
				case "name":
					survey.surveyName = readText();
					break;
				case "editasdisplayed":
					survey.editAsDisplayed = readBoolean();
					break;
				
				case "interruption":
					survey.interruption = readBoolean();
					break;
				case "min_pdop":
					survey.minPdop = readInt();
					break;
				case "min_accuracy":
					survey.minAccuracy = readInt();
					break;
				case "selectshuntunits":
					survey.selectShuntUnits = readBoolean();
					break;
				case "techname":
					survey.techName = readText();
					break;
				case "toggleasdisplayed":
					survey.toggleAsDisplayed = readBoolean();
					break;
				case "shuntunits":
					// Collapses the value to 0 or 1: "2" and unparsable text, which readInt
					// returns as -1, both become 1.
					survey.shuntUnits = readInt() != 0 ? 1 : 0;
					break;
					
					
				case "site":
					SurveySite site = readSite();
					// readSite returns null on failure, and that null is handed to addSite
					// unchanged.
					survey.addSite(site);
					break;
				case "guid":
					survey.guid = readText();
					break;
				case "databaseid":
					survey.databaseId = readText();
					hasDetailedDBId = true;
					break;
				case "briefcasetime":
					survey.briefcaseTime = readText();
					break;
				case "allow_cloning":
					survey.allowCloning = readBoolean();
					break;
				case "allow_as_found":
					// counts as present even when the value is empty
					hasTrustedAF = true;
					survey.allowAsFound = readBoolean();
					break;
				default:
					skipElement();
				}
				} catch (XmlValueException e) { }
			}
			// Without an allow_as_found element, as-found is allowed only when no databaseid
			// element was seen: databaseid present gives false, and both absent give true.
			if (!hasTrustedAF)
				survey.allowAsFound = !hasDetailedDBId;
		} catch (Exception e) {
			e.printStackTrace();
			survey = null;
		}
		return survey;
	}

	/**
	 * Writes a config in the shape readConfig decodes: source as four booleans, style as a code
	 * and as flags, and voltageRange as a voltage text plus the highimpedence and acreading flags.
	 * Code 8 writes 40 with acreading true and reads back as 8. Code 3 writes 40 with acreading
	 * false and reads back as 3. Code 5 writes 57 with highimpedence true and reads back as 5.
	 * Codes outside the switch write 5.7 and read back as 2.
	 */
	public static void writeConfig(SensorConfig cfg, String promptName) {
		String errorPrefix = "Exception: ";
		try {
			openTag("config");

			writeElement("id", cfg.configId);
			writeElement("prompt_id", cfg.promptId);
			writeElement("appid", cfg.appId);
			// readConfig has no case for name or dirty, so both are skipped when reading.
			writeElement("name", promptName);
			writeElement("voltmeter", cfg.source == 0);
			writeElement("normallyneg", cfg.normallyNeg);
			writeElement("dispmillis", cfg.displayMillis);
			writeElement("dotmandated", cfg.dotMandated);
			writeElement("calculated", cfg.calculated);
			writeElement("style", cfg.style);
			writeElement("highimpedence",
					cfg.voltageRange == 2
							|| cfg.voltageRange == 5);
			writeElement(
					"acreading",
					cfg.voltageRange == 8
							|| cfg.voltageRange == 9
							|| cfg.voltageRange == 10);

			writeElement("predominantreading",
					cfg.style == 3);
			writeElement("manual", 2 == cfg.source);
			writeElement("single", cfg.style == 0);
			writeElement("minmax", cfg.style == 2);
			writeElement("onoff", cfg.style == 1);
			writeElement("menu", 3 == cfg.source);
			writeElement("atmos", 1 == cfg.source);

			String vrange;
			switch (cfg.voltageRange) {
			case 10:
				vrange = "4";
				break;
			case 0:
				vrange = "0.04";
				break;
			case 1:
				vrange = "0.4";
				break;
			case 2:
				vrange = "5.7";
				break;
			case 3:
				vrange = "40";
				break;
			case 8:
				vrange = "40";
				break;
			case 6:
				vrange = "400";
				break;
			case 9:
				vrange = "400";
				break;
			case 4:
				vrange = "57";
				break;
			case 5:
				vrange = "57";
				break;
			case 7:
				vrange = "570";
				break;
			default:
				vrange = "5.7";
			}
			writeElement("voltagerange", vrange);
			// Shunt and offset fields go out only for calculated configs. The orig values are
			// written only when their effective value is nonzero, so a zero value is absent and
			// stays at its default when read.
			if (cfg.calculated) {
				writeElement("shuntmultiplier", cfg.shuntMultiplier);
				if (cfg.getEffectiveMultiplier() != 0)
					writeElement("origmultiplier", cfg.getEffectiveMultiplier());
				writeElement("shuntvolts", cfg.shuntVolts);
				writeElement("shuntamps", cfg.shuntAmps);
				writeElement("electrodeoffset", cfg.electrodeOffset);
				if (cfg.getEffectiveOffset() != 0)
					writeElement("origoffset", cfg.getEffectiveOffset());
			}
			writeElement("flagmax", cfg.flagMax);
			writeElement("flagmin", cfg.flagMin);
			writeElement("flagpct", cfg.flagPct);

			writeElement("flagmaxoff", cfg.flagMaxOff);
			writeElement("flagminoff", cfg.flagMinOff);
			writeElement("flagpctoff", cfg.flagPctOff);

			writeElement("flagmaxdiff", cfg.flagMaxDiff);
			writeElement("flagmindiff", cfg.flagMinDiff);
			
			writeElement("helptext", cfg.helpText);
			

			writeElement("dirty", cfg.dirty);
			closeTag("config");
		} catch (Exception e) {
			Log.e("j", errorPrefix + e.getMessage());
			// A null config fails after the tag was opened; it is closed so the file stays well
			// formed.
			closeTag("config");
		}
	}

	/**
	 * Writes a prompt, its config, each reading, and three derived fields. undone is true when
	 * hasLaterReading is false, compliant is true when dotMandated is false or a later reading
	 * exists, and predom is 1 for style 3, otherwise 0. siteId is written as site_id.
	 */
	public static void writePrompt(Prompt prompt, int siteId) {
		String errorPrefix = "Exception: ";
		try {
			openTag("prompt");

			writeElement("id", prompt.promptId);
			writeElement("appid", prompt.appId);
			writeElement("guid", prompt.guid);
			writeElement("routehistoryID", prompt.routeHistoryId);
			writeElement("routehistoryguid", prompt.routeHistoryGuid);
			writeElement("frequency", prompt.frequency);
			writeElement("cfgid", prompt.cfgId);
			writeElement("cfgtp", prompt.cfgTp);
			writeElement("site_id", siteId);
			writeElement("name", prompt.name);

			writeConfig(prompt.config, prompt.name);
			for (Reading reading : prompt.getReadings())
				writeReading(reading);
			writeElement("undone", !prompt.hasLaterReading());
			writeElement("compliant", !prompt.config.dotMandated
					|| prompt.hasLaterReading());
			writeElement("predom",
					prompt.config.style == 3 ? 1 : 0);
			closeTag("prompt");
		} catch (Exception e) {
			Log.e("j", errorPrefix + e.getMessage());
			// Closing in the catch keeps the tag structure and depth balanced when a prompt-level
			// field throws, such as a null config at the compliant line; the fields after it are
			// simply missing.
			closeTag("prompt");
		}
	}

	/**
	 * Writes a reading's instance, remark and date first. For any instance except 3 it then writes
	 * the on and off values as numbers, and for any instance except 0 it also writes the fix.
	 */
	public static void writeReading(Reading reading) {
		String errorPrefix = "Exception: ";
		try {
			openTag("reading");
			int in = reading.instance;
			writeElement("instance", in);
			writeElement("remark", reading.remark);
			
			String ds = null;
			try {
				// The date is written in GMT with milliseconds and a literal Z suffix, a form
				// readDate accepts. If formatting throws, as for a missing date, ds stays null and
				// no readdate element appears.
				DateFormat df = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				df.setTimeZone(TimeZone.getTimeZone("GMT"));
				ds = df.format(reading.readDate);
			} catch (Exception e) {
			}
			writeElement("readdate", ds);
			// remark-only readings carry no values
			if (in == 3) {
				closeTag("reading");
				return;
			}
			// writeNumber normalizes numeric text and leaves other text as is.
			writeNumber("on_value", reading.onValue);
			writeNumber("off_value", reading.offValue);
			if (in != 0) {
				writeLocation(reading.fix);
			}
			closeTag("reading");
		} catch (Exception e) {
			Log.e("j", errorPrefix + e.getMessage());
		}
	}

	/**
	 * Writes a note's remediation and remarks as remediation and comment, the names readRemedial
	 * maps back through setRemediation and setRemarks.
	 */
	public static void writeRemedial(SiteNote remedy) {
		String errorPrefix = "Exception: ";
		try {
			openTag("remedial");
			writeElement("remediation", remedy.remediation);
			writeElement("comment", remedy.remarks);
			closeTag("remedial");
		} catch (Exception e) {
			Log.e("j", errorPrefix + e.getMessage());
		}
	}

	/**
	 * Writes a site, its prompts and then its notes, passing the site's id to each prompt.
	 * Location fields are skipped only when location is null, so a 0,0 location is still written,
	 * unlike in writeLocation.
	 */
	public static void writeSite(SurveySite site) {
		String errorPrefix = "Exception: ";
		try {
			openTag("site");
			writeElement("id", site.siteId);
			writeElement("survey_id", site.surveyId);
			writeElement("appid", site.appId);
			writeElement("guid", site.guid);
			writeElement("parentnodeID", site.parentNodeId);
			writeElement("parentguid", site.parentGuid);
			writeElement("name", site.name);
			writeElement("type", site.type);
			writeElement("description", site.description);
			writeElement("pipeline", site.pipeline);
			writeElement("milepost", site.milepost);
			writeElement("station", site.station);
			if (null != site.location) {
				writeElement("latitude", site.location.latitude);
				writeElement("longitude", site.location.longitude);
				writeElement("altitude", site.location.altitude);
			}
			writeElement("pipedepth", site.pipeDepth);
			writeElement("locupdated", site.locUpdated);

			for (Prompt prompt : site.prompts) {

				writePrompt(prompt, site.siteId);
			}
			for (SiteNote note : site.notes)

				writeRemedial(note);
			closeTag("site");
		} catch (Exception e) {
			Log.e("j", errorPrefix + e.getMessage());
		}
	}

	/**
	 * Writes the whole tree under the SiteSurveyX root and returns the buffer trimmed, which drops
	 * the newline openTag puts before the root. The caller must clear out and set depth to -1
	 * first, as saveSurvey does. If a write throws, the partial text is still returned.
	 */
	public static String serializeSurvey(Survey survey) {
		String errorPrefix = "Exception: ";
		try {
			openTag("SiteSurveyX");
			openTag("survey");
			writeElement("id", survey.surveyId);
			writeElement("guid", survey.guid);
			writeElement("databaseid", survey.databaseId);
			writeElement("briefcasetime", survey.briefcaseTime);
			writeElement("name", survey.surveyName);
			// readSurvey has no case for the three atmos elements, so they are skipped when read
			// back.
			writeElement("atmos_condition", survey.atmosConditions);
			writeElement("atmos_corrosion", survey.atmosCorrosions);
			writeElement("atmos_coating", survey.atmosCoatings);
			writeElement("editasdisplayed", survey.editAsDisplayed);
			

			

			writeElement("interruption", survey.interruption);
			writeElement("min_pdop", survey.minPdop);
			writeElement("min_accuracy", survey.minAccuracy);
			writeElement("selectshuntunits", survey.selectShuntUnits);
			writeElement("techname", survey.techName);
			writeElement("toggleasdisplayed", survey.toggleAsDisplayed);
			// Stored as a 0 or 1 flag, matching readSurvey's collapse of shuntunits.
			writeElement("shuntunits", survey.noShuntUnits() ? 0 : 1);
			writeElement("allow_cloning", survey.allowCloning);
			writeElement("allow_as_found", survey.allowAsFound);

			for (SurveySite site : survey.sites) {

				writeSite(site);
			}
			closeTag("survey");
			closeTag("SiteSurveyX");
		} catch (Exception e) {
			Log.e("j", errorPrefix + e.getMessage());
		}
		return out.toString().trim();
	}

	/**
	 * Raises depth before indenting, so each element is indented by its own level: the root by 0
	 * tabs, survey by 1, site by 2.
	 */
	public static void openTag(String name) {
		depth++;
		writeIndent();
		out.append("<").append(name).append(">");
		tagOpen = true;
	}

	/**
	 * Starts every tag on a new line with one tab per level; at depth 0 or below only the newline
	 * is written.
	 */
	public static void writeIndent() {
		out.append("\n");
		for (int i = 0; i < depth; i++)
			out.append("\t");
	}

	/**
	 * Rewrites parsable numeric text in US form with at most six decimals and no grouping, so
	 * "1.50000001" becomes "1.5" and "1e3" becomes "1000". Text that does not parse is written
	 * unchanged, and "" writes nothing.
	 */
	public static void writeNumber(String name, String value) {
		if (null == value)
			return;
		double val = 0;
		try {
			val = Double.parseDouble(value);
			DecimalFormat df = new DecimalFormat("0.######", DecimalFormatSymbols.getInstance(Locale.US));
			writeElement(name, df.format(val));
		} catch (Exception e) {
			writeElement(name, value);
		}
	}

	/**
	 * After child elements the end tag goes on a new line, indented before depth is lowered, so it
	 * lines up with its start tag. After text it follows on the same line.
	 */
	public static void closeTag(String name) {
		if (!tagOpen)
			writeIndent();
		depth--;
		out.append("</").append(name).append(">");
		tagOpen = false;
	}

	

	/**
	 * The parser's next event. A document ends only after its root's end tag, so an end reached
	 * inside an element, as in a file cut short, throws instead of returning END_DOCUMENT, which
	 * the read loops would wait past forever.
	 */
	public static int nextEvent() throws IOException, XmlPullParserException {
		if (parser.next() == XmlPullParser.END_DOCUMENT)
			throw new XmlPullParserException("Unexpected end of document");
		return parser.getEventType();
	}

	/**
	 * Consumes a start tag through its matching end tag by counting nesting, and throws
	 * IllegalStateException unless called on a start tag. For <a><b/></a>, start b raises the
	 * count to 2, end b lowers it to 1, and end a lowers it to 0. The local depth is separate from
	 * the writer's static depth.
	 */
	public static void skipElement() throws IOException, XmlPullParserException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (nextEvent()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}

	/**
	 * Reads a site-level remedial element into a new note; any structural failure returns null,
	 * which readSite leaves out.
	 */
	public static SiteNote readRemedial() {
		Log.d("j", "reading Remedlist");
		SiteNote remedy = new SiteNote(-1);
		try {
			parser.require(XmlPullParser.START_TAG, null, "remedial");
			
			while (nextEvent() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG)
					continue;
				String name = parser.getName();
				if (name.equals("remediation"))
					remedy.setRemediation(readText());
				else if (name.equals("comment"))
					remedy.setRemarks(readText());
				else
					skipElement();
			}
		} catch (Exception e) {
			e.printStackTrace();
			remedy = null;
		}
		return remedy;
	}

	/**
	 * Returns the text of the last remedial child of a remedlist element, or null when there is
	 * none. Unlike in readRemedial, the child is read as plain text. On an error, whatever was
	 * read so far is returned instead of null.
	 */
	public static String readRemediationText() {
		Log.d("j", "reading Remedlist");
		String result = null;
		try {
			parser.require(XmlPullParser.START_TAG, null, "remedlist");
			
			while (nextEvent() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG)
					continue;
				String name = parser.getName();
				if (name.equals("remedial"))
					result = readText();
				else
					skipElement();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Works like readRemediationText but for the techname child, trimmed; readText never returns
	 * null, so the trim always has a string.
	 */
	public static String readTechName() {
		Log.d("j", "reading Tech");
		String result = null;
		try {
			parser.require(XmlPullParser.START_TAG, null, "techlist");
			
			while (nextEvent() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG)
					continue;
				String name = parser.getName();
				if (name.equals("techname"))
					result = readText().trim();
				else
					skipElement();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Reads a text-only element from its start tag and leaves the parser on its end tag. An empty
	 * element gives "" with next() already on the end tag, so nextTag is skipped. The method never
	 * returns null, and if nextTag throws, the text already read is returned.
	 */
	public static String readText() {
		String result = "";
		try {
			if (parser.next() == XmlPullParser.TEXT) {
				result = parser.getText();
				parser.nextTag();
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Empty or whitespace-only text throws XmlValueException for the read loops to catch, and text
	 * that does not parse returns -1. parseDouble ignores surrounding whitespace, so " 2.5 " gives
	 * 2.5.
	 */
	public static double readDouble() throws XmlValueException {
		String text = readText();
		if (null == text || text.trim().isEmpty())
			throw new XmlValueException();
		double result = -1;
		try {
			result = Double.parseDouble(text);
		} catch (Exception e) {
			result = -1;
		}
		return result;
	}

	/**
	 * Follows the same rule as readDouble, but parseInt accepts neither surrounding whitespace nor
	 * decimals, so " 7" and "7.0" both give -1.
	 */
	public static int readInt() throws XmlValueException {
		String text = readText();
		if (null == text || text.trim().isEmpty())
			throw new XmlValueException();
		int result = -1;
		try {
			result = Integer.parseInt(text);
		} catch (Exception e) {
			result = -1;
		}
		return result;
	}

	/**
	 * Empty text throws XmlValueException. Otherwise only "true" in any letter case gives true;
	 * "1", "yes" and " true" give false.
	 */
	public static boolean readBoolean() throws XmlValueException {
		String text = readText();
		if (null == text || text.trim().isEmpty())
			throw new XmlValueException();
		return Boolean.parseBoolean(text);
	}

	/**
	 * Parses a timestamp in stages, each overwriting the result only on success. The first stage
	 * parses to whole seconds, and its failure returns null. The second adds milliseconds, and its
	 * failure drops back to the seconds pattern. The last adds an ISO zone suffix to that pattern,
	 * so a trailing Z or offset is honored; without one the time is taken as GMT.
	 */
	public static Date readDate() {
		String text = readText();
		String dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS";
		// trim fractional seconds beyond milliseconds
		text = Pattern.compile("(\\.\\d{3})\\d+").matcher(text)
						.replaceAll("$1");
		// substring(0, 21) is the pattern up to the seconds, yyyy-MM-dd'T'HH:mm:ss. parse ignores
		// trailing text, so this stage succeeds on any value that starts with a full date and
		// time.
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat.substring(0, 21));
		Date result = null;
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			result = sdf.parse(text);
		} catch (Exception e) {
			return null;
		}
		try {
			sdf.applyPattern(dateFormat);
			result = sdf.parse(text);
		} catch (Exception e) {
			dateFormat = dateFormat.substring(0, 21);
		}
		try {
			sdf.applyPattern(dateFormat + "X");
			result = sdf.parse(text);
		} catch (Exception e) {

		}
		return result;
	}

}
