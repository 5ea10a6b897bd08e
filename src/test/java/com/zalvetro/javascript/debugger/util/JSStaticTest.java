/*
 * Tests JSStatic's static helpers by calling them directly and checking exact results, so the
 * expected strings fix the current output formats. String formatting is covered with index, name,
 * notify and format-spec placeholders and with its error messages; alongside it come text
 * escaping, file handling, dates and time spans, conversions under the empty-value rules and JSON
 * rules, record grouping, id generation, jar loading, event-method lookup, unwrapping of Rhino
 * values and evalToString's summary form. Temporary files come from the TemporaryFolder rule, and
 * each Rhino context entered is exited in a finally block.
 */
package com.zalvetro.javascript.debugger.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalvetro.javascript.debugger.util.JSStatic.SMTCalcTime;
import com.zalvetro.javascript.debugger.util.JSStatic.SMTConvEmpty;
import com.zalvetro.javascript.debugger.util.JSStatic.SMTConvType;
import com.zalvetro.javascript.debugger.util.JSStatic.StringNamedFormat;
import com.zalvetro.javascript.debugger.util.JSStatic.StringNamedNotify;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Wrapper;

public class JSStaticTest {

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    /** Loaded from a jar built at run time, by a loader that can't see the test classes. */
    public static class Plain {
    }

    /** Target of newEventMethodMap. */
    public static class Handlers {
        public void onClick(String arg) {
        }
    }

    @Test
    public void stringFormatFillsByIndexNameNotifyAndSpec() {
        // {0} takes the first argument and {1%03d} the second through the %03d spec, so 7 becomes
        // "007".
        assertEquals("a-007", JSStatic.stringFormat("{0}-{1%03d}", "a", 7));
        // A null argument prints as empty, and the trailing StringNamedFormat maps {name} to index
        // 1, "x", instead of being printed itself.
        assertEquals("[]x!", JSStatic.stringFormat("[{0}]{name}!", null, "x", new StringNamedFormat("name", 1)));
        // In array form ab maps to index 1, "2", and cd to index 0, "1", giving "21".
        assertEquals("21", JSStatic.stringFormat("{ab}{cd}", "1", "2",
                new StringNamedFormat[] { new StringNamedFormat("ab", 1), new StringNamedFormat("cd", 0) }));
        // The notify object supplies the named values, upper-cased by this stub.
        assertEquals("0/WHO", JSStatic.stringFormat("{0}/{who}", new StringNamedNotify() {
            @Override
            public Object getNamedValue(String name, Object[] args) {
                return name.toUpperCase();
            }
        }));
        // \{ and \} give literal braces, \n and \t give the control characters, and \q gives a
        // plain q.
        assertEquals("{0}\n\tq", JSStatic.stringFormat("\\{0\\}\\n\\t\\q"));
    }

    @Test
    public void stringFormatErrorsNameTheProblem() {
        // Each error message contains the format, and its cause names the problem; a trailing
        // backslash is checked only for the format.
        assertFormatError("out of range", "{1}", "a");
        assertFormatError("is not found", "{nm}", "a");
        assertFormatError("unknow format match", "{a}", "a");
        assertFormatError("index [2] is out of range", "{nm}", "a", new StringNamedFormat("nm", 2));
        assertFormatError(null, "ends with \\");
    }

    private static void assertFormatError(String causeText, String format, Object... args) {
        try {
            JSStatic.stringFormat(format, args);
            fail(format);
        } catch (RuntimeException ex) {
            assertTrue(ex.getMessage().contains(format));
            if (causeText != null)
                assertTrue(ex.getCause().getMessage(), ex.getCause().getMessage().contains(causeText));
        }
    }

    @Test
    public void textConversions() {
        // All five HTML special characters are escaped.
        assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;&apos;&lt;/a&gt;",
                JSStatic.convStringToHtmlBody("<a href=\"x\">&'</a>"));
        // Backslash, double quote, newline, tab and carriage return are escaped.
        assertEquals("a\\\\b\\\"c\\n\\t\\r", JSStatic.toCStr("a\\b\"c\n\t\r"));
        // null gives an empty string, a whole double loses its ".0" and a long prints plainly.
        assertEquals("", JSStatic.toString(null));
        assertEquals("1.5", JSStatic.toString(1.5));
        assertEquals("2", JSStatic.toString(2.0));
        assertEquals("42", JSStatic.toString(42L));
        // toDate accepts unpadded fields, and toString pads them back.
        assertEquals("2024-02-03 04:05:06", JSStatic.toString(JSStatic.toDate("2024-2-3 4:5:6")));
        assertTrue(JSStatic.toString(new IllegalStateException("bad")).contains("IllegalStateException: bad\n\tat "));
        assertTrue(JSStatic.isNullOrEmpty(null) && JSStatic.isNullOrEmpty(""));
        // A space is not empty.
        assertFalse(JSStatic.isNullOrEmpty(" "));
    }

    @Test
    public void filesAreSavedReadMovedAndChecked() throws Exception {
        File src = new File(_folder.getRoot(), "a.txt");
        // A non-ASCII character survives the save and read.
        JSStatic.saveTextFile(src, "h\u00e9llo\n");
        assertEquals("h\u00e9llo\n", JSStatic.readAllText(src.getPath()));

        File tag = new File(_folder.getRoot(), "b.txt");
        JSStatic.saveTextFile(tag, "old");
        // moveFile replaces the existing target when the third argument is true, and the source is
        // gone afterwards.
        assertTrue(JSStatic.moveFile(src, tag, true));
        assertFalse(src.exists());
        assertEquals("h\u00e9llo\n", JSStatic.readAllText(tag));
        // Moving a file onto its own path returns true.
        assertTrue(JSStatic.moveFile(tag, new File(tag.getPath()), true));
        // getFilePath gives the absolute parent directory.
        assertEquals(_folder.getRoot().getAbsoluteFile(), JSStatic.getFilePath(tag));
        try {
            JSStatic.readAllText(src);
            fail();
        } catch (RuntimeException ex) {
            assertTrue(ex.getMessage().startsWith("read file"));
        }
        // Runs only when this directory exists on a different file store from the temporary
        // folder.
        File shm = new File("/dev/shm");
        if (shm.isDirectory() && !Files.getFileStore(shm.toPath()).equals(Files.getFileStore(src.toPath().getParent()))) {
            // another file system: renameTo fails and the copy branch runs
            File far = File.createTempFile("move", ".txt", shm);
            JSStatic.saveTextFile(far, "far");
            assertTrue(JSStatic.moveFile(far, src, true));
            assertFalse(far.exists());
            assertEquals("far", JSStatic.readAllText(src));
        }

        // With the second argument false a slash is rejected and with true it is accepted; '..' is
        // always rejected, and with the third argument true that rejection is thrown as an
        // exception naming '..'.
        assertFalse(JSStatic.checkFileName("a/b.txt", false, false));
        assertTrue(JSStatic.checkFileName("a/b.txt", true, false));
        assertFalse(JSStatic.checkFileName("a..b", true, false));
        try {
            JSStatic.checkFileName("../b", true, true);
            fail();
        } catch (Exception ex) {
            assertTrue(ex.getMessage().contains("'..'"));
        }
    }

    @Test
    public void datesAreParsedCalculatedAndTimeSpansSummed() throws Exception {
        Calendar cal = Calendar.getInstance();
        // With no seconds given, seconds and milliseconds are zero.
        cal.setTime(JSStatic.toDate("2024-2-3 4:5"));
        assertEquals(Arrays.asList(2024, Calendar.FEBRUARY, 3, 4, 5, 0, 0), Arrays.asList(cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH), cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND)));
        Date day = JSStatic.toDate("2024-02-03");
        // A Date is returned as the same instance.
        assertSame(day, JSStatic.toDate(day));
        // Slash-separated text and numbers are rejected with a RuntimeException.
        for (Object bad : new Object[] { "2024/02/03", 5 }) {
            try {
                JSStatic.toDate(bad);
                fail(bad.toString());
            } catch (RuntimeException ex) {
            }
        }

        Date noon = JSStatic.toDate("2024-02-03 12:30:00");
        // The operations apply in order: zeroing the time of 12:30 and then adding 8 hours gives
        // 08:00 that day, while adding 8 hours first, to 20:30, and then zeroing gives midnight of
        // the same day.
        assertEquals(JSStatic.toDate("2024-02-03 08:00"),
                JSStatic.calcuateTime(noon, SMTCalcTime.ZERO_TIME, 0, SMTCalcTime.ADD_HOUR, 8));
        assertEquals(day, JSStatic.calcuateTime(noon, SMTCalcTime.ADD_HOUR, 8, SMTCalcTime.ZERO_TIME, 0));
        // Adding a day, setting month 0, January, and adding a year keeps the time 12:30.
        assertEquals(JSStatic.toDate("2025-01-04 12:30"), JSStatic.calcuateTime(noon, SMTCalcTime.ADD_DATE, 1,
                SMTCalcTime.SET_MONTH, 0, SMTCalcTime.ADD_YEAR, 1));

        // 1h30m is 5400 s and 1d is 86400 s, and 1s appears twice, so units may repeat and come in
        // any order.
        assertEquals(5400 + 86400 + 2, JSStatic.convTimeSpanToSecond("1h30m1d1s1s"));
        assertEquals(0, JSStatic.convTimeSpanToSecond(""));
        // A space or a leading letter fails with the one fixed message.
        for (String bad : new String[] { "1h 30m", "x1h" }) {
            try {
                JSStatic.convTimeSpanToSecond(bad);
                fail(bad);
            } catch (Exception ex) {
                assertEquals("time span format is error", ex.getMessage());
            }
        }

        // newSimpleDateFormat gives an object whose get() returns the formatter.
        assertEquals("2024", JSStatic.newSimpleDateFormat("yyyy").get().format(day));
        assertSame(day, JSStatic.convOracleTime(day));
        assertNull(JSStatic.convOracleTime(null));
    }

    @Test
    public void stringsConvertToValuesUnderTheEmptyRules() throws Exception {
        // Conversion failures are returned as Exception values, not thrown.
        assertEquals(12, JSStatic.convStrToValue("12", SMTConvType.Integer, SMTConvEmpty.SkipEmpty));
        assertTrue(JSStatic.convStrToValue("x", SMTConvType.Integer, SMTConvEmpty.SkipEmpty) instanceof Exception);
        // SkipEmpty turns empty into null; KeepEmpty keeps it for String and MD5 but still gives
        // null for Integer; ErrorEmpty returns an exception.
        assertNull(JSStatic.convStrToValue("", SMTConvType.String, SMTConvEmpty.SkipEmpty));
        assertEquals("", JSStatic.convStrToValue("", SMTConvType.String, SMTConvEmpty.KeepEmpty));
        assertEquals(JSStatic.convStrToMD5(""), JSStatic.convStrToValue("", SMTConvType.MD5, SMTConvEmpty.KeepEmpty));
        assertNull(JSStatic.convStrToValue("", SMTConvType.Integer, SMTConvEmpty.KeepEmpty));
        assertTrue(JSStatic.convStrToValue("", SMTConvType.String, SMTConvEmpty.ErrorEmpty) instanceof Exception);
        // MergeDate gives a Date whose day, with the time zeroed, is the parsed day.
        Date merged = (Date) JSStatic.convStrToValue("2024-02-03", SMTConvType.MergeDate, SMTConvEmpty.SkipEmpty);
        assertEquals(JSStatic.toDate("2024-02-03"), JSStatic.calcuateTime(merged, SMTCalcTime.ZERO_TIME, 0));

        // Empty pieces are skipped; ErrorEmpty on an empty piece returns an exception, and
        // all-empty or null input gives null.
        assertArrayEquals(new Object[] { 1, 2 },
                (Object[]) JSStatic.convStrToArray("1,,2,", SMTConvType.Integer, SMTConvEmpty.SkipEmpty, ","));
        assertTrue(JSStatic.convStrToArray("1,,2", SMTConvType.Integer, SMTConvEmpty.ErrorEmpty, ",") instanceof Exception);
        assertNull(JSStatic.convStrToArray(",", SMTConvType.Integer, SMTConvEmpty.SkipEmpty, ","));
        assertNull(JSStatic.convStrToArray(null, SMTConvType.Integer, SMTConvEmpty.SkipEmpty, ","));

        // With the last argument true, null becomes an empty string under KeepEmpty, and a failed
        // conversion is thrown with a message naming the text and the type.
        assertEquals("", JSStatic.convStringToValue(null, SMTConvType.String, SMTConvEmpty.KeepEmpty, true));
        assertArrayEquals(new Object[] { 3L, 4L },
                (Object[]) JSStatic.convStringToArray("3;4", SMTConvType.Long, SMTConvEmpty.SkipEmpty, ";", true));
        try {
            JSStatic.convStringToValue("x", SMTConvType.Integer, SMTConvEmpty.SkipEmpty, true);
            fail();
        } catch (Exception ex) {
            assertTrue(ex.getMessage().startsWith("convert [x] to [Integer] error"));
        }

        // toInt truncates 7.9 to 7 and parses a CharSequence.
        assertEquals(7, JSStatic.toInt(7.9));
        assertEquals(8, JSStatic.toInt(new StringBuilder("8")));
    }

    @Test
    public void jsonRulesConvertIntoTheMap() throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();
        // Key "field" names the map key and "type" the conversion; the closing brace is added per
        // call so options can be appended.
        String rule = "{\"field\":\"n\",\"ctrl\":\"c\",\"type\":\"Integer\"";
        // On success the converted value is stored under the field and true is returned.
        assertTrue(JSStatic.convStrByJson("5", Json.read(rule + "}"), map, SMTConvEmpty.SkipEmpty, false));
        assertEquals(5, map.get("n"));
        // A failed conversion returns false, and an "empty" rule in the JSON overrides the
        // SkipEmpty passed in, so "" also fails; neither failure changes the stored 5.
        assertFalse(JSStatic.convStrByJson("x", Json.read(rule + "}"), map, SMTConvEmpty.SkipEmpty, false));
        assertFalse(JSStatic.convStrByJson("", Json.read(rule + ",\"empty\":\"ErrorEmpty\"}"), map,
                SMTConvEmpty.SkipEmpty, false));
        assertEquals(5, map.get("n"));
        // In "array" mode the text is split on "split" and each piece converted.
        assertTrue(JSStatic.convStrByJson("1;2", Json.read(rule + ",\"mode\":\"array\",\"split\":\";\"}"), map,
                SMTConvEmpty.SkipEmpty, false));
        assertArrayEquals(new Object[] { 1, 2 }, (Object[]) map.get("n"));
        assertTrue(JSStatic.convStrByJson("x", Json.read("{\"field\":\"n\"}"), map, SMTConvEmpty.SkipEmpty, true));
        // "between" with a single value returns false when the last argument is false, but is
        // thrown when it is true, as is a JSON array instead of an object.
        assertFalse(JSStatic.convStrByJson("1", Json.read(rule + ",\"mode\":\"between\"}"), map,
                SMTConvEmpty.SkipEmpty, false));
        for (String bad : new String[] { "[]", rule + ",\"mode\":\"between\"}" }) {
            try {
                JSStatic.convStrByJson("1", Json.read(bad), map, SMTConvEmpty.SkipEmpty, true);
                fail(bad);
            } catch (Exception ex) {
            }
        }

        // A string value is the field itself, an object gives its "field", and any other value or
        // a missing key gives the default; a bare JSON string with a null key gives that string.
        Json fields = Json.read("{\"a\":\"x\",\"b\":{\"field\":\"y\"},\"c\":1}");
        assertEquals("x", JSStatic.getFieldByJson(fields, "a", "d"));
        assertEquals("y", JSStatic.getFieldByJson(fields, "b", "d"));
        assertEquals("d", JSStatic.getFieldByJson(fields, "c", "d"));
        assertEquals("d", JSStatic.getFieldByJson(fields, "zz", "d"));
        assertEquals("s", JSStatic.getFieldByJson(Json.read("\"s\""), null, "d"));

        List<Object> recs = new ArrayList<Object>();
        // Records are grouped under the upper-cased "t" value and then keyed by "n" in first-seen
        // order; a duplicate key keeps the last record, the map itself, and the B entry no longer
        // holds "t".
        for (String[] rec : new String[][] { { "a", "1" }, { "b", "1" }, { "A", "2" }, { "a", "1" } }) {
            Map<String, Object> map1 = new LinkedHashMap<String, Object>();
            map1.put("t", rec[0]);
            map1.put("n", rec[1]);
            recs.add(map1);
        }
        Map<String, Map<Object, Map<String, Object>>> dict = JSStatic.getDictionaryMapList(recs, "t", "n");
        assertEquals(Arrays.asList("1", "2"), new ArrayList<Object>(dict.get("A").keySet()));
        assertSame(recs.get(3), dict.get("A").get("1"));
        assertFalse(dict.get("B").get("1").containsKey("t"));
    }

    @Test
    public void idsAndRuntimeHelpers() throws Exception {
        // The expected text fixes the output form of convStrToMD5 for "abc".
        assertEquals("PA14418015260210791762141506312540225127114SS", JSStatic.convStrToMD5("abc"));
        String seq1 = JSStatic.newSequence();
        String seq2 = JSStatic.newSequence();
        // A sequence is 34 characters, the first 17 never decrease between successive calls, and
        // two successive sequences differ.
        assertEquals(34, seq1.length());
        assertTrue(seq1.substring(0, 17).compareTo(seq2.substring(0, 17)) <= 0);
        assertNotEquals(seq1, seq2);
        // UUIDs are 32 lowercase hex digits without dashes.
        assertTrue(JSStatic.newUUID().matches("[0-9a-f]{32}"));

        File jar = _folder.newFile("plain.jar");
        // The entry path mirrors the class's package, so the loader finds it by class name.
        String entry = Plain.class.getName().replace('.', '/') + ".class";
        JarOutputStream jarOut = new JarOutputStream(new FileOutputStream(jar));
        InputStream classIn = Plain.class.getResourceAsStream("/" + entry);
        try {
            jarOut.putNextEntry(new ZipEntry(entry));
            byte[] data = new byte[4096];
            for (int size; (size = classIn.read(data)) > 0;)
                jarOut.write(data, 0, size);
        } finally {
            classIn.close();
            jarOut.close();
        }
        // With no URLs and a null parent, the loader starts unable to find Plain.
        URLClassLoader loader = new URLClassLoader(new URL[0], null);
        JSStatic.loadJarPath(_folder.getRoot().getPath(), loader);
        assertEquals(Plain.class.getName(), loader.loadClass(Plain.class.getName()).getName());

        // Keys are upper-cased, so "click" and "Click" share the key CLICK; a name with no
        // matching method gets no entry.
        Map<String, Method> methods = JSStatic.newEventMethodMap("on", Handlers.class,
                new Class<?>[] { String.class }, "click", "Click", "none", "Missing");
        assertEquals("onClick", methods.get("CLICK").getName());
        assertFalse(methods.containsKey("NONE"));

        assertNull(JSStatic.unwrapObject(null));
        // A ConsString unwraps to its joined text, and a Wrapper to the same object it wraps.
        assertEquals("ab", JSStatic.unwrapObject(new ConsString("a", "b")));
        final List<String> list = new ArrayList<String>();
        assertSame(list, JSStatic.unwrapObject(new Wrapper() {
            @Override
            public Object unwrap() {
                return list;
            }
        }));
    }

    @Test
    public void evalToStringShowsThreeEntriesAndNoNesting() {
        Context cx = new ContextFactory().enterContext();
        try {
            Scriptable scope = cx.initStandardObjects();
            // Four properties give a count of 4 and the first three entries, with nested objects
            // and arrays shown only as {...} and [...] and numbers as doubles such as 1.0; the
            // rest is marked "...".
            assertEquals("{4条:a:1.0, b:{...}, c:[...], ...}",
                    JSStatic.evalToString(cx.evaluateString(scope, "({a:1, b:{z:1}, c:[1], d:{}})", "", 1, null)));
            // With two entries all are shown, and empty nested values print as {} and [].
            assertEquals("[2条:{}, []]", JSStatic.evalToString(cx.evaluateString(scope, "[{}, []]", "", 1, null)));
            assertEquals("null", JSStatic.evalToString(null));
        } finally {
            Context.exit();
        }
    }
}
