/*
 * Generates SQLite statements as strings and supplies small runtime helpers.
 * createTriggerStatements combines buildTrigger, triggerEvent and the subquery builders into one
 * statement per trigger. Each trigger stamps the owning survey's LastModified when one of its
 * child rows is inserted, updated or deleted. createTableSql gives the shared opening of a CREATE
 * TABLE statement that the column classes finish. The null checks throw NullPointerException whose
 * message names the failing parameter or expression, and sanitizeStackTrace trims this class's
 * frames from those traces. The list, map and capacity helpers wrap java.util collections.
 */
package app.database;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * SQL builders for trigger and table statements, plus null-check and collection helpers.
 */
public abstract class SqlHelpers {
    /**
     * Drops every frame up to and including the last one from this class, so the trace starts at
     * the caller. With no such frame last stays -1 and the whole trace is kept.
     */
    public static Throwable sanitizeStackTrace(final Throwable t) {
        final String name = SqlHelpers.class.getName();
        final StackTraceElement[] stackTrace = t.getStackTrace();
        final int length = stackTrace.length;
        int last = -1;
        int n = 0;
        // The whole trace is scanned rather than stopping at the first match, so last ends at the
        // latest frame from this class. Frames [SqlHelpers, SqlHelpers, Caller, Other] give last
        // 1, and [Caller, Other] is kept.
        while (n < length) {
            int n2 = last;
            if (name.equals(stackTrace[n].getClassName())) {
                n2 = n;
            }
            ++n;
            last = n2;
        }
        // If the final frame is from this class, the range is empty and the trace becomes empty.
        t.setStackTrace(Arrays.copyOfRange(stackTrace, last + 1, length));
        return t;
    }

    /**
     * The message names the calling method, for example "Parameter specified as non-null is null:
     * method Caller.run, parameter name".
     */
    public static void checkNotNullParameter(final Object o, final String s) {
        if (o == null) {
            // A new Throwable's trace starts at this method, so index 1 is its direct caller.
            final StackTraceElement stackTraceElement = new Throwable().getStackTrace()[1];
            final StringBuilder sb = new StringBuilder("Parameter specified as non-null is null: method ");
            sb.append(stackTraceElement.getClassName());
            sb.append('.');
            sb.append(stackTraceElement.getMethodName());
            sb.append(", parameter ");
            sb.append(s);
            final NullPointerException exception = new NullPointerException(sb.toString());
            // Removes this method's own frame, so the trace begins at the caller whose argument
            // was null.
            sanitizeStackTrace(exception);
            throw exception;
        }
    }

    /**
     * Expression "asList(this)" gives the message "asList(this) must not be null".
     */
    public static void checkNotNullWithMessage(final Object o, final String expression) {
        if (o == null) {
            final StringBuilder sb = new StringBuilder();
            sb.append(expression);
            sb.append(" must not be null");
            final NullPointerException exception = new NullPointerException(sb.toString());
            sanitizeStackTrace(exception);
            throw exception;
        }
    }

    /**
     * Null-safe equality: two nulls are equal, null against non-null is not.
     */
    public static boolean areValuesEqual(final Object obj, final Object obj2) {
        if (obj == null) {
            return obj2 == null;
        }
        // Delegates to obj's equals, so the result follows that class's own rule.
        return obj.equals(obj2);
    }

    /**
     * Throws with no message; use checkNotNullWithMessage or checkNotNullLazy when a message is
     * wanted.
     */
    public static void checkNotNull(final Object o) {
        if (o == null) {
            final NullPointerException exception = new NullPointerException();
            sanitizeStackTrace(exception);
            throw exception;
        }
    }

    /**
     * Each trigger is built as one line and the whole is split on newlines, giving one statement
     * per array element.
     */
    public static String[] createTriggerStatements() {
        // Sites and Prompts get update triggers only. Readings, Remedials and Pictures get update,
        // insert and delete triggers. Locations gets update and insert triggers for both site and
        // reading locations.
        final String sitesTrigger = buildTrigger("Sites", 1, "new.SurveyRowID", null);
        // Nested subqueries walk from child to parent, for example Readings row to
        // Prompts.SiteRowID to Sites.SurveyRowID, ending at the survey's rowid.
        final String promptsTrigger = buildTrigger("Prompts", 1, surveyRowSubquery("new.SiteRowID"), null);
        // Delete triggers read old.* because a deleted row has no new values. The Locations
        // triggers need explicit names: the default names would be the same for the site and
        // reading variants, and IF NOT EXISTS would then skip the second one.
        return (sitesTrigger + "\n" + promptsTrigger + "\n"
                + buildTrigger("Readings", 1, surveyRowSubquery(siteRowSubquery("new.PromptRowID")), null) + "\n"
                + buildTrigger("Readings", 2, surveyRowSubquery(siteRowSubquery("new.PromptRowID")), null) + "\n"
                + buildTrigger("Readings", 3, surveyRowSubquery(siteRowSubquery("old.PromptRowID")), null) + "\n"
                + buildTrigger("Locations", 1, surveyRowSubquery("new.SiteRowID"), "update_lm_after_site_location_update") + "\n"
                + buildTrigger("Locations", 2, surveyRowSubquery("new.SiteRowID"), "update_lm_after_site_location_insert") + "\n"
                + buildTrigger("Locations", 1, surveyRowSubquery(siteRowSubquery(subqueryFor("PromptRowID", "Readings", "new.ReadingRowID"))), "update_lm_after_read_location_update") + "\n"
                + buildTrigger("Locations", 2, surveyRowSubquery(siteRowSubquery(subqueryFor("PromptRowID", "Readings", "new.ReadingRowID"))), "update_lm_after_read_location_insert") + "\n"
                + buildTrigger("Remedials", 1, surveyRowSubquery("new.SiteID"), null) + "\n"
                + buildTrigger("Remedials", 2, surveyRowSubquery("new.SiteID"), null) + "\n"
                + buildTrigger("Remedials", 3, surveyRowSubquery("old.SiteID"), null) + "\n"
                + buildTrigger("Pictures", 1, surveyRowSubquery("new.SiteID"), null) + "\n"
                + buildTrigger("Pictures", 2, surveyRowSubquery("new.SiteID"), null) + "\n"
                + buildTrigger("Pictures", 3, surveyRowSubquery("old.SiteID"), null)).split("\n");
    }

    /**
     * Turns a prompt rowid expression into the rowid of that prompt's site.
     */
    public static String siteRowSubquery(final String s) {
        return subqueryFor("SiteRowID", "Prompts", s);
    }

    /**
     * Turns a site rowid expression into the rowid of that site's survey.
     */
    public static String surveyRowSubquery(final String s) {
        return subqueryFor("SurveyRowID", "Sites", s);
    }

    /**
     * For example ("SiteRowID", "Prompts", "new.PromptRowID") gives "(SELECT SiteRowID FROM
     * Prompts WHERE rowid = new.PromptRowID)".
     */
    public static String subqueryFor(final String column, final String table, final String rowId) {
        final StringBuilder sb = new StringBuilder();
        sb.append("(SELECT ");
        sb.append(column);
        sb.append(" FROM ");
        sb.append(table);
        sb.append(" WHERE rowid = ");
        sb.append(rowId);
        sb.append(')');
        return sb.toString();
    }

    /**
     * Builds a trigger that updates the survey's LastModified time; the kind is 1 for update, 2 for insert and
     * 3 for delete.
     */
    public static String buildTrigger(final String table, final int event, final String surveyRowId, String triggerName) {
        // The default name is built from the table and kind, for example ("Sites", 1) gives
        // "update_lm_after_sites_update". Kind 0 throws a NullPointerException, and kinds above 3
        // get no suffix.
        if (triggerName == null) {
            triggerName = "update_lm_after_" + table.toLowerCase();
            if (event == 0) {
                throw null;
            }
            // Event 1 gives kind 0 and so "_update"; this matches triggerEvent, so the name and
            // the AFTER clause agree.
            final int kind = event - 1;
            if (kind == 0) {
                triggerName = triggerName + "_update";
            } else if (kind == 1) {
                triggerName = triggerName + "_insert";
            } else if (kind == 2) {
                triggerName = triggerName + "_delete";
            }
        }
        // LastModified is stored in epoch milliseconds but only has whole-second precision,
        // because strftime('%s') yields seconds.
        return "CREATE TRIGGER IF NOT EXISTS " + triggerName + ' ' + triggerEvent(event) + ' ' + table + " BEGIN UPDATE Surveys SET LastModified = strftime('%s', 'now') * 1000 WHERE rowid = " + surveyRowId + "; END;";
    }

    /**
     * The trigger timing and event for a kind: 1 update, 2 insert, 3 delete.
     */
    public static String triggerEvent(final int event) {
        // Any kind other than 1 or 2, such as 0 or 4, falls through to AFTER DELETE ON.
        return event == 1 ? "AFTER UPDATE ON" : event == 2 ? "AFTER INSERT ON" : "AFTER DELETE ON";
    }

    public static String createTableSql(final String table) {
        // Returns only the opening of the statement, ending in ", ", for example "CREATE TABLE IF
        // NOT EXISTS Sites (rowid INTEGER PRIMARY KEY AUTOINCREMENT, "; the caller appends the
        // remaining columns and the closing parenthesis.
        return String.format("%s %s (%s %s, ", "CREATE TABLE IF NOT EXISTS", table, "rowid", "INTEGER PRIMARY KEY AUTOINCREMENT");
    }

    public static final List listOf(final Object... array) {
        List list2;
        // Arrays.asList is backed by the array, so element writes show in both; empty input
        // returns Collections.emptyList() instead.
        if (array.length > 0) {
            final List list = Arrays.asList(array);
            checkNotNullWithMessage(list, "asList(this)");
            list2 = list;
        } else {
            list2 = Collections.emptyList();
        }
        return list2;
    }

    /**
     * Collections.singletonList gives an immutable list and accepts a null element.
     */
    public static final List singletonListOf(final Object o) {
        final List singletonList = Collections.singletonList(o);
        checkNotNullWithMessage(singletonList, "singletonList(element)");
        return singletonList;
    }

    /**
     * An empty list becomes Collections.emptyList(), size 1 becomes an immutable singleton copy, and larger lists
     * are returned unchanged.
     */
    public static final List toSingletonOrEmpty(final List list) {
        final int size = list.size();
        if (size == 0) {
            return Collections.emptyList();
        }
        // Lists of two or more are not copied, so later changes to the argument also show through
        // the result.
        if (size != 1) {
            return list;
        }
        return singletonListOf(list.get(0));
    }

    public static final Class getJavaObjectType(final Class kClass) {
        checkNotNullParameter(kClass, "<this>");
        final Class clazz = kClass;
        // Reference types pass through; only primitive classes are mapped to their boxed types.
        if (!clazz.isPrimitive()) {
            return clazz;
        }
        // Maps each primitive by name: int.class gives Integer.class and void.class gives
        // Void.class.
        switch (clazz.getName()) {
            default: {
                return clazz;
            }
            case "boolean": {
                return Boolean.class;
            }
            case "byte": {
                return Byte.class;
            }
            case "short": {
                return Short.class;
            }
            case "char": {
                return Character.class;
            }
            case "int": {
                return Integer.class;
            }
            case "float": {
                return Float.class;
            }
            case "long": {
                return Long.class;
            }
            case "double": {
                return Double.class;
            }
            case "void": {
                return Void.class;
            }
        }
    }

    public static final Map firstEntryAsMap(final Map map) {
        // Throws NoSuchElementException on an empty map; only the first entry in iteration order
        // is kept.
        final Map.Entry entry = (Map.Entry) map.entrySet().iterator().next();
        // The result is immutable and holds exactly one mapping.
        final Map singletonMap = Collections.singletonMap(entry.getKey(), entry.getValue());
        checkNotNullWithMessage(singletonMap, "with(entries.iterator().\u2026ingletonMap(key, value) }");
        return singletonMap;
    }

    /**
     * Capacity for a hash map meant to hold a entries at load factor 0.75, for example 12 gives 12
     * / 0.75 + 1 = 17. Values below 3 just add one, 1073741824 and above saturate at
     * Integer.MAX_VALUE, and negatives are returned unchanged.
     */
    public static final int newCapacity(final int a) {
        if (a < 0) {
            return a;
        }
        if (a < 3) {
            return a + 1;
        }
        if (a >= 1073741824) {
            return Integer.MAX_VALUE;
        }
        // The float division may round down on the cast: 100 gives 100 / 0.75 + 1 = 134.33, which
        // becomes 134.
        return (int) (a / 0.75f + 1.0f);
    }

    /**
     * Throwable.addSuppressed throws IllegalArgumentException when a throwable is added to itself,
     * so the identity check below prevents that.
     */
    public static final void addSuppressedException(final Throwable t, final Throwable t2) {
        checkNotNullParameter(t, "<this>");
        checkNotNullParameter(t2, "exception");
        // Adding a throwable to itself is skipped.
        if (t != t2) {
            t.addSuppressed(t2);
        }
    }

    /**
     * Like checkNotNull, but the given s becomes the exception message.
     */
    public static void checkNotNullLazy(final Object o, final String s) {
        if (o == null) {
            final NullPointerException exception = new NullPointerException(s);
            sanitizeStackTrace(exception);
            throw exception;
        }
    }

    /**
     * Concatenation turns a null o into "null": ("id=", null) gives "id=null".
     */
    public static String stringPlus(final String s, final Object o) {
        return s + o;
    }
}
