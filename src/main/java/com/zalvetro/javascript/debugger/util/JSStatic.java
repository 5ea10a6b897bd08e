/*
 * Static helpers for a Rhino-based JavaScript debugger: placeholder string formatting, UTF-8 text
 * file I/O, conversion of strings into typed values under Json rules, calendar arithmetic, runtime
 * jar loading, file moving, wrapped message dialogs, and evaluation of expressions inside a paused
 * stack frame with a short preview of the result. The only shared state is precompiled patterns,
 * thread-local date formats and the Oracle timestamp reflection handles resolved once at class
 * load. Typed conversion runs convStrByJson into convStrToArray or convStrToValue and then
 * insertValueToMap, and conversion errors travel as returned Exception objects rather than thrown
 * ones until a caller asks for throwing. For the debugger, do_eval yields a raw value or exception
 * that evalToString turns into text.
 */
package com.zalvetro.javascript.debugger.util;

import com.zalvetro.javascript.debugger.ui.DebuggerMainFrame;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Wrapper;
import org.mozilla.javascript.debug.Debugger;
import org.mozilla.javascript.tools.debugger.Dim;

public final class JSStatic {


    /**
     * One shared mutable Json object held in a public static field; any caller that adds keys to
     * it changes what every other user sees.
     */
    public static Json emptyObject = Json.object();

    /**
     * Matches one placeholder at the start of the text: either a run of digits or a name,
     * optionally followed by a printf-style part starting with '%'. Because the name branch needs
     * one leading character plus at least one more, a name must be two or more characters long;
     * "{ab}" matches, "{a}" does not.
     */
    private static final Pattern _patStringFormat = Pattern.compile("^\\{(\\d+|[_A-Za-z\\$][^\\{%\\}]+)(\\%[^\\}]+)?\\}", 0);
    /**
     * Accepts "Y-M-D" with an optional " H:M" and an optional ":S"; field widths are not fixed, so
     * single-digit months and days are accepted.
     */
    private static final Pattern _patDateFormat = Pattern.compile("^(\\d+)-(\\d+)-(\\d+)(?: (\\d+):(\\d+)(?::(\\d+))?)?$", 0);

    /**
     * Flat list of (character, entity) pairs read two at a time; "&" must stay first so the
     * ampersands of entities added later are not escaped again.
     */
    private static final String[] _convCharToHtml = new String[]{"&", "&amp;", "'", "&apos;", "\"", "&quot;", "<", "&lt;", ">", "&gt;"};

    /**
     * One number followed by a single unit letter; convTimeSpanToSecond walks the matches in
     * sequence.
     */
    private static final Pattern _patTimeSpanFormat = Pattern.compile("(\\d+)([smhd])");


    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance through
     * ThreadLocal.
     */
    private static final ThreadLocal<SimpleDateFormat> _GuidFmtTime = newSimpleDateFormat("yyyyMMddHHmmssSSS");

    /**
     * Shared by toString for Date values; per-thread for the same reason as the sequence format.
     */
    private static final ThreadLocal<SimpleDateFormat> _dateFmt = newSimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    /**
     * Resolved by reflection so this class loads and runs even when the Oracle driver is not on
     * the classpath; both handles stay null in that case.
     */
    private static Class<?> _oracleTimeClz;
    private static Method _oracleTimeMethod;
    static {
        // Any failure, whether the class is missing or the method is not found, leaves both
        // handles null, and convOracleTime then returns values unchanged.
        try {
            _oracleTimeClz = Class.forName("oracle.sql.TIMESTAMP");
            _oracleTimeMethod = _oracleTimeClz.getDeclaredMethod("timestampValue");
        } catch (Exception ex) {
            _oracleTimeClz = null;
            _oracleTimeMethod = null;
        }
    }
    /**
     * Returns null for null, the reflective timestampValue() result when the Oracle class was
     * found and the isAssignableFrom check passes, null if that call fails, and the input itself
     * otherwise.
     */
    public static Object convOracleTime(Object value) {
        if(value == null)
            return value;
        if(_oracleTimeClz != null && value.getClass().isAssignableFrom(_oracleTimeClz)) {
            try {
                return _oracleTimeMethod.invoke(value);
            } catch (Exception ex) {
                return null;
            }
        }
        return value;
    }

    /**
     * Each thread that calls get() on the result builds its own formatter from the same pattern
     * the first time.
     */
    public static ThreadLocal<SimpleDateFormat> newSimpleDateFormat(final String fmt) {
        return new ThreadLocal<SimpleDateFormat>() {
            @Override
            protected SimpleDateFormat initialValue() {
                return new SimpleDateFormat(fmt);
            }
        };
    }

    public static boolean isNullOrEmpty(String str){
        if(str == null || str.length() == 0)
            return true;
        return false;
    }

    /**
     * Example: stringFormat("{0} is {1%.2f}", "x", 3.14159) gives "x is 3.14". Named placeholders
     * resolve through StringNamedFormat arguments, either spread among args or as one array in the
     * last slot, so stringFormat("{who}", "Bob", new StringNamedFormat("who", 0)) gives "Bob".
     * When the last argument is a StringNamedNotify, every placeholder, numeric ones included, is
     * resolved by it instead. Any failure is rethrown wrapped with the format text.
     */
    public static String stringFormat(String format, Object... args) {
        try {
            StringBuilder sbOut = new StringBuilder();
            Map<String, Integer> mapName2Index = null;
            StringNamedNotify notify = null;
            if(args.length > 0 && args[args.length - 1] instanceof StringNamedNotify) {
                notify = (StringNamedNotify)args[args.length - 1];
            }
            for(int i=0;i<format.length();i++) {
                char ch = format.charAt(i);
                // A backslash escapes the next character: n, r, t and b become control characters,
                // and anything else, such as '{' or '\\', is emitted literally. A backslash at the
                // very end indexes past the string and ends up in the outer catch.
                if(ch == '\\') {
                    i++;
                    ch = format.charAt(i);
                    switch(ch) {
                        case 'n':
                            ch = '\n';
                            break;
                        case 'r':
                            ch = '\r';
                            break;
                        case 't':
                            ch = '\t';
                            break;
                        case 'b':
                            ch = '\b';
                            break;
                    }
                    sbOut.append(ch);
                }
                else if(ch == '{') {
                    // The regex is anchored with '^', so it must match right at this '{'; an
                    // unmatched or malformed brace aborts the whole format.
                    Matcher mat = _patStringFormat.matcher(format.substring(i));
                    if(!mat.find()) {
                        throw new RuntimeException(String.format("unknow format match for [%s] at [%d]", format.substring(i), i));
                    }
                    String fullFmt = mat.group();
                    String dataName = mat.group(1);
                    String dataFmt = mat.group(2);
                    Object value = null;
                    if(notify != null) {
                        value = notify.getNamedValue(dataName, args);
                    }
                    else if(dataName.charAt(0) >= '0' && dataName.charAt(0) <= '9') {
                        int dataIndex = Integer.parseInt(dataName);
                        if(dataIndex >= args.length) {
                            throw new RuntimeException(String.format("format argument index [%d] is out of range for string [%s]", dataIndex, format));
                        }
                        value = args[dataIndex];
                    }
                    else {
                        // the name-to-index map is built once and reused for later named placeholders
                        if(mapName2Index == null) {
                            mapName2Index = new HashMap<String, Integer>();
                            // The name map is read from a StringNamedFormat[] in the last slot
                            // when there is one; otherwise it is gathered from every
                            // StringNamedFormat among the args, where a later duplicate name
                            // overrides an earlier one.
                            if(args[args.length - 1] instanceof StringNamedFormat[]) {
                                for(StringNamedFormat named : (StringNamedFormat[])args[args.length - 1]) {
                                    mapName2Index.put(named._name, named._index);
                                }
                            }
                            else {
                                for(int j=0;j<args.length;j++) {
                                    if(args[j] instanceof StringNamedFormat) {
                                        StringNamedFormat named = (StringNamedFormat)args[j];
                                        mapName2Index.put(named._name, named._index);
                                    }
                                }
                            }
                        }
                        if(!mapName2Index.containsKey(dataName)) {
                            throw new RuntimeException(String.format("format name [%s] is not found for string [%s]", dataName, format));
                        }
                        else {
                            int dataIndex = mapName2Index.get(dataName);
                            if(dataIndex >= args.length) {
                                throw new RuntimeException(String.format("format argument name [%s] index [%d] is out of range for string [%s]", dataName, dataIndex, format));
                            }
                            value = args[dataIndex];
                        }
                    }
                    // Without a format part, null prints as an empty string; with one,
                    // String.format receives null and formats it its own way, "%s" giving "null".
                    if(dataFmt == null) {
                        sbOut.append(value == null ? "" : value.toString());
                    }
                    else {
                        sbOut.append(String.format(dataFmt, value));
                    }
                    // Skips the rest of the placeholder; the loop's own i++ then steps past the
                    // closing brace. For "{0}" the match length is 3, so i moves by 2 here and by
                    // 1 more in the loop.
                    i += fullFmt.length() - 1;
                }
                else {
                    sbOut.append(ch);
                }
            }
            return sbOut.toString();
        } catch (Exception ex) {
            throw new RuntimeException(String.format("stringFormat [%s] exception", format), ex);
        }
    }

    /**
     * Escapes the five XML-special characters, for example "a<b & c" becomes "a&lt;b &amp; c". A
     * null text throws NullPointerException.
     */
    public static String convStringToHtmlBody(String text) {
        for(int i=0;i<_convCharToHtml.length;i+=2) {
            text = text.replace(_convCharToHtml[i + 0], _convCharToHtml[i + 1]);
        }
        return text;
    }


    /**
     * Decodes the whole stream as UTF-8 in chunks of 10 K characters. Closing the reader also
     * closes the caller's stream, so the stream cannot be reused afterwards. Read errors come back
     * wrapped in RuntimeException.
     */
    public static String readTextStream(InputStream inputStream){
        InputStreamReader rd = null;
        try{
            StringBuilder sb = new StringBuilder();
            int size = 0;
            char[] data = new char[10 * 1024];
            rd = new InputStreamReader(inputStream, "UTF-8");
            while((size = rd.read(data)) > 0){
                sb.append(data, 0, size);
            }
            return sb.toString();
        }catch (Exception ex){
            throw new RuntimeException(ex);
        }
        finally{
            if(rd != null)
                try { rd.close(); } catch (IOException ex) { }
        }
    }

    public static String readAllText(String fileName){
        return readAllText(new File(fileName));
    }

    /**
     * The error message carries the absolute path; closing fi again after readTextStream has
     * closed it through the reader is harmless.
     */
    public static String readAllText(File file){
        FileInputStream fi = null;
        try{
            fi = new FileInputStream(file);
            return readTextStream(fi);
        }catch (Exception ex){
            throw new RuntimeException(String.format("read file [%s] error", file.getAbsolutePath()), ex);
        }
        finally{
            if(fi != null)
                try { fi.close(); } catch (IOException ex) { }
        }
    }

    /**
     * Replaces any existing content and writes UTF-8; closing the writer in finally flushes it, so
     * the text is only complete on disk after close returns.
     */
    public static void saveTextFile(File file, String text) throws Exception{
        OutputStreamWriter wr = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try{
            wr.write(text);
        }
        finally{
            wr.close();
        }
    }


    /**
     * Strings must match the pattern; the month is 1-based in the text and passed to Calendar
     * 0-based, so month 3 goes in as 2. Missing time parts are 0 and milliseconds are cleared. The
     * default lenient Calendar rolls out-of-range values forward, so a day of 32 becomes a day of
     * the next month. Date inputs are returned as is, and anything else throws.
     */
    public static Date toDate(Object value){
        if(value instanceof String){
            Matcher m = _patDateFormat.matcher(value.toString());
            if(m.find()){
                int year = Integer.parseInt(m.group(1));
                int month = Integer.parseInt(m.group(2));
                int day = Integer.parseInt(m.group(3));

                int hour = m.group(4) != null ? Integer.parseInt(m.group(4)) : 0;
                int minute = m.group(5) != null ? Integer.parseInt(m.group(5)) : 0;
                int second = m.group(6) != null ? Integer.parseInt(m.group(6)) : 0;

                Calendar cal = Calendar.getInstance();
                cal.set(year, month - 1, day, hour, minute, second);
                cal.set(Calendar.MILLISECOND, 0);
                return cal.getTime();
            }
            throw new RuntimeException("parse time error");
        }
        else if(value instanceof Date){
            return (Date)value;
        }
        throw new RuntimeException("unknow date type");
    }


    /**
     * Target kinds for convStrToValue: numbers and dates are parsed, String returns the text
     * unchanged, MergeDate attaches the current time of day to a date-only string, and MD5 returns
     * the digest text from convStrToMD5.
     */
    public enum SMTConvType{
        Integer,
        Long,
        Float,
        Double,
        Date,
        String,
        MergeDate,
        MD5
    }

    /**
     * How convStrToValue treats an empty string: SkipEmpty returns null, ErrorEmpty returns an
     * error object, and KeepEmpty keeps "" for String and MD5 but gives null for every other type.
     */
    public enum SMTConvEmpty{
        SkipEmpty,
        KeepEmpty,
        ErrorEmpty,
    }


    /**
     * A rule lacking "field", "ctrl" or "type" is ignored and reported as success; "ctrl" is only
     * checked for presence. "mode" defaults to "only" and "array" splits on "split", whose default
     * is ",". An "empty" key overrides the skipEmpty argument. The result is true when a value was
     * stored or skipped as null, and false when conversion yielded an error object. An unknown
     * type or empty name makes Enum.valueOf throw, which follows throwError like any other
     * failure.
     */
    public static boolean convStrByJson(String value, Json jsonParam, Map<String, Object> mapName2Value, JSStatic.SMTConvEmpty skipEmpty, boolean throwError) throws Exception {
        if(!jsonParam.isObject())
            throw new Exception("current is not map json:" + jsonParam.toString());
        if(!jsonParam.has("field") || !jsonParam.has("ctrl") || !jsonParam.has("type"))
            return true;
        try {
            boolean ret = true;

            String field = jsonParam.at("field").asString();
            JSStatic.SMTConvType type = Enum.valueOf(JSStatic.SMTConvType.class, jsonParam.at("type").asString());
            String mode = jsonParam.safeGetStr("mode", "only");
            if(jsonParam.has("empty"))
                skipEmpty = Enum.valueOf(JSStatic.SMTConvEmpty.class, jsonParam.at("empty").asString());

            if(mode.equals("array")) {
                String split = jsonParam.safeGetStr("split", ",");
                ret = JSStatic.insertValueToMap(field, JSStatic.convStrToArray(value, type, skipEmpty, split), mapName2Value, ret);
            }
            else if (mode.equals("only")) {
                ret = JSStatic.insertValueToMap(field, JSStatic.convStrToValue(value, type, skipEmpty), mapName2Value, ret);
            }
            else {
                throw new Exception(String.format("mode [%s] is not 'between' or 'array' or 'only'", mode));
            }

            return ret;
        }
        catch (Exception ex) {
            if(throwError)
                throw ex;
            return false;
        }
    }
    /**
     * Null means nothing to store and counts as success without touching the map; an Exception
     * value is never stored and reports failure; any other value is put under key, replacing an
     * earlier one, and keeps the previous status.
     */
    protected static boolean insertValueToMap(String key, Object value, Map<String, Object> mapName2Value, boolean prevStat) {
        if(value == null)
            return true;
        else if(value instanceof Exception)
            return false;
        mapName2Value.put(key, value);
        return prevStat;
    }

    /**
     * Split with limit -1 keeps empty pieces, including trailing ones, so "1,,2" yields three
     * parts. With Integer and SkipEmpty that gives {1, 2}, and with ErrorEmpty it returns the
     * error for the empty part. The separator is a regular expression per String.split, so
     * characters such as "|" need escaping. Returns null when the text is null or every piece was
     * skipped.
     */
    public static Object convStrToArray(String str, SMTConvType type, SMTConvEmpty skipEmpty, String split){
        if(str == null)
            return null;
        List<Object> list = new ArrayList<Object>();
        for(String value : str.split(split, -1)){
            Object ovalue =  JSStatic.convStrToValue(value, type, skipEmpty);
            if(ovalue == null)
                continue;
            if(ovalue instanceof Throwable)
                return ovalue;
            list.add(ovalue);
        }
        if(list.size() == 0)
            return null;
        Object[] ret = new Object[list.size()];
        list.toArray(ret);
        return ret;
    }
    /**
     * Failures are returned as an Exception object carrying the input and type, never thrown, so
     * callers must test the result with instanceof. The empty check runs before the String and MD5
     * branches, which lets KeepEmpty return "" or the digest of "" for those types.
     */
    public static Object convStrToValue(String str, SMTConvType type, SMTConvEmpty convEmpty){
        try{
            if(str == null)
                return null;
            if(str.length() == 0){
                if(convEmpty == SMTConvEmpty.SkipEmpty)
                    return null;
                if(convEmpty == SMTConvEmpty.ErrorEmpty)
                    throw new Exception("value is empty");
            }
            if(type == SMTConvType.String)
                return str;
            if(type == SMTConvType.MD5)
                return convStrToMD5(str);
            // Only KeepEmpty reaches here with an empty string, because SkipEmpty and ErrorEmpty
            // already returned; for non-text types it maps emptiness to null.
            if(str.length() == 0){
                if(convEmpty == SMTConvEmpty.KeepEmpty)
                    return null;
                throw new Exception("value is empty");
            }
            if(type == SMTConvType.Integer)
                return Integer.parseInt(str, 10);
            if(type == SMTConvType.Long)
                return Long.parseLong(str, 10);
            if(type == SMTConvType.Float)
                return Float.parseFloat(str);
            if(type == SMTConvType.Double)
                return Double.parseDouble(str);
            if(type == SMTConvType.Date)
                return toDate(str);
            // When the text has no ':' it was date-only, so the current hour, minute and second
            // are copied onto it; milliseconds stay 0 from toDate. Text with a time keeps its own
            // time.
            if(type == SMTConvType.MergeDate){
                Date date = toDate(str);
                if(str.indexOf(":") < 0){
                    Date now = new Date();
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(now);
                    date = calcuateTime(date, SMTCalcTime.SET_HOUR, cal.get(Calendar.HOUR_OF_DAY),
                            SMTCalcTime.SET_MINUTE, cal.get(Calendar.MINUTE),
                            SMTCalcTime.SET_SECOND, cal.get(Calendar.SECOND));
                }
                return date;
            }
            throw new Exception("unsupport convert type:" + type.toString());
        }
        catch(Exception ex){
            return new Exception(String.format("convert [%s] to [%s] error:[%s]", str, type, ex.getMessage()), ex);
        }
    }

    /**
     * Integer and String are handled directly; any other type is asked for intValue() by
     * reflection, which covers Number subclasses. If that fails, the value's toString is parsed,
     * so a null value ends in NullPointerException and non-numeric text in NumberFormatException.
     */
    public static int toInt(Object value){
        try{
            if(value instanceof Integer)
                return (Integer)value;
            else if(value instanceof String)
                return Integer.parseInt((String)value);
            else
                return ((Integer)(value.getClass().getMethod("intValue").invoke(value))).intValue();
        }catch (Exception ex){
            return Integer.parseInt(value.toString());
        }
    }

    /**
     * Output is "PA", then each of the 16 digest bytes as an unsigned decimal number with no
     * separator, then "SS". Bytes 0x0A and 0xFF append "10255", so lengths vary and the result
     * cannot be split back into bytes.
     */
    public static String convStrToMD5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("PA");
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(text.getBytes("UTF8"));
            byte b[] = md.digest();
            for (int i = 0; i < b.length; ++i) {
                sb.append((int)b[i] & 0x00FF);
            }
            sb.append("SS");
            return sb.toString();
        }catch (Exception ex){
            throw new RuntimeException(ex);
        }
    }


    /**
     * Binds a placeholder name to an argument index for stringFormat.
     */
    public static class StringNamedFormat{
        public String _name;
        public int _index;
        public StringNamedFormat(String name, int index) { _name = name; _index = index; }
    }

    /**
     * When passed as the last stringFormat argument, this resolves every placeholder; it receives
     * the full args array, including itself in the last slot.
     */
    public interface StringNamedNotify{
        Object getNamedValue(String name, Object[] args) throws Exception;
    }
    /**
     * A 17-digit millisecond timestamp followed by the last 17 hex digits of a random UUID, 34
     * characters in all. Synchronized serializes callers; uniqueness within one millisecond rests
     * on the random part.
     */
    public static synchronized String newSequence(){
        String time = _GuidFmtTime.get().format(new Date());
        return time + UUID.randomUUID().toString().replace("-", "").substring(15);
    }

    public static String newUUID(){
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Backslashes are doubled first, so the escapes added for CR, LF, tab and quote are not
     * doubled again.
     */
    public static String toCStr(String str) {
        return str.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t").replace("\"", "\\\"");
    }

    public enum SMTCalcTime{
        SET_MILLISECOND,
        ADD_SECOND,
        ADD_MINUTE,
        ADD_HOUR,
        ADD_DATE,
        ADD_MONTH,
        ADD_YEAR,
        SET_SECOND,
        SET_MINUTE,
        SET_HOUR,
        SET_DATE,
        SET_MONTH,
        SET_YEAR,
        ZERO_TIME,
    }

    /**
     * args are (SMTCalcTime, Integer) pairs applied in order, so calcuateTime(d, ZERO_TIME, 0,
     * ADD_DATE, 1) gives the next midnight. Every operation needs a value, even ZERO_TIME, which
     * ignores it. Wrong types throw ClassCastException and an odd count overruns the array.
     * SET_MONTH takes Calendar's 0-based month, and ADD operations carry into larger fields.
     */
    public static Date calcuateTime(Date date, Object... args){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        for(int i=0;i<args.length;i+=2){
            SMTCalcTime type = (SMTCalcTime)args[i + 0];
            int value = (Integer)args[i + 1];
            switch(type){
                case SET_MILLISECOND:
                    cal.set(Calendar.MILLISECOND, value);
                    break;
                case ADD_SECOND:
                    cal.add(Calendar.SECOND, value);
                    break;
                case ADD_MINUTE:
                    cal.add(Calendar.MINUTE, value);
                    break;
                case ADD_HOUR:
                    cal.add(Calendar.HOUR_OF_DAY, value);
                    break;
                case ADD_DATE:
                    cal.add(Calendar.DATE, value);
                    break;
                case ADD_MONTH:
                    cal.add(Calendar.MONTH, value);
                    break;
                case ADD_YEAR:
                    cal.add(Calendar.YEAR, value);
                    break;

                case SET_SECOND:
                    cal.set(Calendar.SECOND, value);
                    break;
                case SET_MINUTE:
                    cal.set(Calendar.MINUTE, value);
                    break;
                case SET_HOUR:
                    cal.set(Calendar.HOUR_OF_DAY, value);
                    break;
                case SET_DATE:
                    cal.set(Calendar.DATE, value);
                    break;
                case SET_MONTH:
                    cal.set(Calendar.MONTH, value);
                    break;
                case SET_YEAR:
                    cal.set(Calendar.YEAR, value);
                    break;
                case ZERO_TIME:
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    break;
                default:
                    break;
            }
        }
        return cal.getTime();
    }

    /**
     * With subKey, a missing key returns defField, and otherwise the child is examined. A string
     * node returns itself and an object with "field" returns that entry, so {"a":{"field":"x"}}
     * and {"a":"x"} with subKey "a" both give "x". Anything else returns defField.
     */
    public static String getFieldByJson(Json jsonField, String subKey, String defField){
        if(subKey != null){
            if(!jsonField.has(subKey))
                return defField;
            jsonField = jsonField.getJson(subKey);
        }
        if(jsonField.isString())
            return jsonField.asString();
        if(jsonField.isObject() && jsonField.has("field"))
            return jsonField.getJson("field").asString();
        return defField;
    }

    /**
     * Sums "<number><unit>" terms; for example "1h30m" gives 3600 + 1800 = 5400. Each term must
     * start where the previous one ended, so "1h 30m" throws because of the space. An empty string
     * gives 0, and more than ten digits in one term fail in Integer.parseInt.
     */
    public static long convTimeSpanToSecond(String timeSpan) throws Exception{
        Matcher m = _patTimeSpanFormat.matcher(timeSpan);
        int pos = 0;
        long retSecond = 0;
        while(m.find()){
            if(pos != m.start())
                throw new Exception("time span format is error");
            pos += m.group().length();
            // value is a long, so the multiplications below are done in 64 bits; 30d becomes
            // 2,592,000 without int overflow.
            long value = Integer.parseInt(m.group(1));
            switch(m.group(2).charAt(0)){
                case 's': //second
                    retSecond += value;
                    break;
                case 'm': //minute
                    retSecond += value * 60;
                    break;
                case 'h': //hour
                    retSecond += value * 60 * 60;
                    break;
                case 'd': //day
                    retSecond += value * 60 * 60 * 24;
                    break;
            }
        }
        return retSecond;
    }


    /**
     * Groups map records by the upper-cased value of typeKey, then keys each group by the value of
     * nameKey, keeping first-insertion order. The type entry is removed from each input map, so
     * the callers' records are changed in place. A later record with the same name replaces the
     * earlier one. Records without the type key throw NullPointerException.
     */
    public static Map<String, Map<Object, Map<String, Object>>> getDictionaryMapList(List<Object> recs, String typeKey, String nameKey){
        Map<String, Map<Object, Map<String, Object>>> mapList = new HashMap<String, Map<Object, Map<String, Object>>>();
        for(Object rec : recs){
            Map<String, Object> orec = (Map<String, Object>)rec;
            String type = ((String)orec.get(typeKey)).toUpperCase();
            Map<Object, Map<String, Object>> mapType = mapList.get(type);
            if(mapType == null)
                mapList.put(type, mapType = new LinkedHashMap<Object, Map<String, Object>>());
            Object key = orec.get(nameKey);
            orec.remove(typeKey);
            mapType.put(key, orec);
        }
        return mapList;
    }


    /**
     * Null is turned into "" so the empty-handling rules apply. With throwError the returned error
     * object is thrown; without it, callers get the Exception back as the value.
     */
    public static Object convStringToValue(String value, SMTConvType type, SMTConvEmpty skipEmpty, boolean throwError) throws Exception {
        Object ret = JSStatic.convStrToValue(value == null ? "" : value, type, skipEmpty);
        if(throwError && ret instanceof Exception)
            throw (Exception)ret;
        return ret;
    }
    public static Object convStringToArray(String value, SMTConvType type, SMTConvEmpty skipEmpty, String split, boolean throwError) throws Exception {
        Object ret = JSStatic.convStrToArray(value == null ? "" : value, type, skipEmpty, split);
        if(throwError && ret instanceof Exception)
            throw (Exception)ret;
        return ret;
    }

    /**
     * A null loader means the thread's context class loader.
     */
    public static void loadJarPath(String filePath){ loadJarPath(filePath, null); }
    /**
     * Picks up files in the directory ending in ".jar" or ".zip", matched case-sensitively. If the
     * path is not a readable directory, listFiles yields null and the later length access fails,
     * wrapped in RuntimeException.
     */
    public static void loadJarPath(String filePath, URLClassLoader classLoader) {
        File libPath = new File(filePath);
        File[] jarFiles = libPath.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if(name.endsWith(".jar") || name.endsWith(".zip"))
                    return true;
                return false;
            }
        });
        loadJarFiles(jarFiles, classLoader);
    }

    public static void loadJarFiles(File[] jarFiles, URLClassLoader classLoader) {
        try {
            URL[] urls = new URL[jarFiles.length];
            for(int i=0;i<urls.length;i++){
                urls[i] = jarFiles[i].toURI().toURL();
            }
            loadJarFiles(urls, classLoader);
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
    /**
     * Calls URLClassLoader's protected addURL by reflection so the jars join an existing loader
     * instead of a new child loader. The default context loader is cast to URLClassLoader, which
     * throws when it is some other kind. Failures for single URLs are ignored, and the method's
     * accessibility flag is put back in finally.
     */
    public static void loadJarFiles(URL[] jarUrls, URLClassLoader classLoader) {
        try {
            if(classLoader == null)
                classLoader = (URLClassLoader)Thread.currentThread().getContextClassLoader();
            if(jarUrls != null){
                Method method = URLClassLoader.class.getDeclaredMethod("addURL",new Class[]{URL.class});
                boolean accessible = method.isAccessible();
                try {
                    if (accessible == false) {
                        method.setAccessible(true);
                    }
                    for(URL url : jarUrls){
                        try{
                            method.invoke(classLoader, new Object[] { url });
                        }catch(Exception ex){
                            ;
                        }
                    }
                } finally {
                    method.setAccessible(accessible);
                }
            }
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Null gives "". Dates use the "yyyy-MM-dd HH:mm:ss" format. Integer types use "%d".
     * Throwables give their full stack trace. Everything else uses its own toString.
     */
    public static String toString(Object value) {
        if(value == null)
            return "";
        else if(value instanceof Date)
            return _dateFmt.get().format(value);
        else if(value instanceof Float || value instanceof Double || value instanceof BigDecimal) {
            // "%f" yields six decimals in the default locale, which avoids exponent notation; 2.5
            // becomes "2.500000" and then "2.5", and 3.0 becomes "3". When the locale's decimal
            // mark is not '.', no '.' is found and nothing is stripped.
            String ret = String.format("%f", value);
            // strip trailing zeros and a dangling decimal point
            if(ret.indexOf('.') > 0) {
                for(int i=ret.length()-1;i>=0;i--) {
                    char ch = ret.charAt(i);
                    if(ch == '.')
                        return ret.substring(0, i);
                    else if(ch != '0')
                        return ret.substring(0, i + 1);
                }
            }
            return ret;
        }
        else if(value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof BigInteger) {
            return String.format("%d", value);
        }
        else if(value instanceof Throwable) {
            ByteArrayOutputStream byteOS = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(byteOS);
            ((Throwable)value).printStackTrace(ps);
            return new String(byteOS.toByteArray());
        }
        else
            return value.toString();
    }

    /**
     * Rejects any name containing "..". Unless incSubPath is set, it also rejects '/' and '\\', so
     * "a/b.txt" passes only with subpaths allowed.
     */
    public static boolean checkFileName(String fileName, boolean incSubPath, boolean throwError) throws Exception{
        boolean check = fileName.indexOf("..") < 0;
        if(!incSubPath)
            check &= fileName.indexOf("/") < 0 && fileName.indexOf("\\") < 0;
        if(!check && throwError)
            throw new Exception("file name include '..' : " + fileName);
        return check;
    }

    /**
     * args are (event name, method suffix) pairs. Each event name is upper-cased as a key and
     * mapped to the public method perfix + suffix with the given parameter types. A method that
     * cannot be found is reported by a printed stack trace and left out of the map.
     */
    public static Map<String, Method> newEventMethodMap(String perfix, Class<?> clsType, Class<?>[] paramTypes, String...args) {
        Map<String, Method> map = new HashMap<>();
        for(int i=0;i<args.length;i+=2) {
            String eventName = args[i + 0].toUpperCase();
            String methodName = args[i + 1];
            try {
                Method method = clsType.getMethod(perfix + methodName, paramTypes);
                map.put(eventName, method);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Identical path strings count as already moved. An existing target is deleted first, and if
     * it survives, the move fails. A plain rename is tried before falling back to copying.
     */
    public static boolean moveFile(File fileSrc, File fileTag, boolean throwError) {
        if(fileSrc.toString().equals(fileTag.toString()))
            return true;
        if(fileTag.exists()) {
            fileTag.delete();
        }
        if(fileTag.exists()) {
            if(throwError) {
                throw new RuntimeException("delete move tag file error");
            }
            return false;
        }
        fileSrc.renameTo(fileTag);
        if(fileTag.exists()) {
            return true;
        }
        else {
            // rename failed: copy to a temp file next to the target, rename that, then delete the source
            File tempFile = new File(fileTag.getAbsolutePath() + ".temp");
            byte[] data = new byte[100 * 1024];
            InputStream is = null;
            OutputStream os = null;
            try {
                is = new FileInputStream(fileSrc);
                os = new FileOutputStream(tempFile);
                int size = 0;
                while((size = is.read(data)) > 0) {
                    os.write(data, 0, size);
                }
                // Both streams are closed and nulled before the rename, which keeps the finally
                // block from closing them twice.
                os.close();os = null;
                is.close();is = null;
                tempFile.renameTo(fileTag);
                if(!fileTag.exists()) {
                    if(throwError) {
                        throw new RuntimeException("temp file can't not rename to tag file");
                    }
                    return false;
                }
                fileSrc.delete();
                return true;
            }
            catch (Exception ex) {
                if(throwError) {
                    throw new RuntimeException("copy file error", ex);
                }
                return false;
            }
            finally {
                try {
                    if(is != null)
                        is.close();
                    if(os != null)
                        os.close();
                }
                catch (Exception ex) {
                    throw new RuntimeException("close file error", ex);
                }
            }
        }
    }

    /**
     * Takes the absolute path minus the trailing file name, which leaves the parent directory path
     * ending in its separator, e.g. "/a/b/c.txt" gives "/a/b/".
     */
    public static File getFilePath(File file) {
        String fileName = file.getAbsolutePath();
        return new File(fileName.substring(0, fileName.length() - file.getName().length()));
    }

    public static void showMessageDialog(Component parent, String msg, String title, int flags) {
        // wrap long messages at word boundaries, roughly 60 characters per line
        if(msg.length() > 60) {
            StringBuilder buf = new StringBuilder();
            int len = msg.length();
            for(int k=0,i=0;i<len;i++,k++) {
                char c = msg.charAt(i);
                buf.append(c);
                if(Character.isWhitespace(c)) {
                    int j;
                    for(j=i+1;j<len && !Character.isWhitespace(msg.charAt(j));j++);
                    if(j < len) {
                        int nextWordLen = j - i;
                        if(k + nextWordLen > 60) {
                            buf.append('\n');
                            k = 0;
                        }
                    }
                }
            }
            msg = buf.toString();
        }
        JOptionPane.showMessageDialog(parent, msg, title, flags);
    }

    /**
     * Host Java objects wrapped by Rhino are replaced by the Java object, and ConsString, Rhino's
     * lazy string concatenation, is flattened to a String so later checks see plain Java types.
     */
    public static Object unwrapObject(Object value) {
        if(value == null)
            return null;
        else if(value instanceof Wrapper) {
            value = ((Wrapper)value).unwrap();
        }
        if(value instanceof ConsString) {
            value = value.toString();
        }
        return value;
    }

    /**
     * Returns null when no frame is selected. The expression runs in the frame's scope with its
     * this object, and a thrown exception is returned as the result value instead of propagating.
     */
    public static Object do_eval(Context cx, String expr, DebuggerMainFrame.DebuggerStackFrame curDebuggerFrame) {
        if(curDebuggerFrame == null)
            return null;
        Dim.StackFrame stackFrame = curDebuggerFrame.getStackFrame();
        // The context's debugger, its data and the optimization level are saved so the finally
        // block can restore them. Without detaching, the evaluated code would itself report to the
        // debugger while the frame is paused.
        Debugger saved_debugger = cx.getDebugger();
        Object saved_data = cx.getDebuggerContextData();
        int saved_level = cx.getOptimizationLevel();

        cx.setDebugger(null, null);
        // Level -1 selects Rhino's interpreter, whose compiled scripts can be cast to Callable and
        // invoked with an explicit scope and this object.
        cx.setOptimizationLevel(-1);
        cx.setGeneratingDebug(false);
        try {
            // Compile in interpreter mode with the debugger detached
            Callable script = (Callable)cx.compileString(expr,
                    "",
                    0, null);
            return script.call(cx, (Scriptable)stackFrame.scope(),
                    (Scriptable)stackFrame.thisObj(),
                    ScriptRuntime.emptyArgs);
        }
        catch (Exception e) {
            return e;
        } finally {
            // Debug generation is switched back on unconditionally rather than restored from a
            // saved value, unlike the other two settings.
            cx.setGeneratingDebug(true);
            cx.setOptimizationLevel(saved_level);
            cx.setDebugger(saved_debugger, saved_data);
        }
    }

    /**
     * Previews a value with at most three entries shown at the top level.
     */
    public static String evalToString(Object value) {
        StringBuilder sb = new StringBuilder();
        evalToString(value, 3, sb);
        return sb.toString();
    }

    /**
     * childCount limits how many entries are shown at this level, and nested values are rendered
     * with 0. A four-element array thus shows a count prefix, its first three elements and ",
     * ...", while nested objects and arrays show only "{...}"/"[...]", or "{}"/"[]" when empty.
     * Keys and elements are unwrapped first, so Java wrappers and ConsStrings print as their plain
     * values.
     */
    private static void evalToString(Object value, int childCount, StringBuilder r_sbValue){
        if (value == null) {
            r_sbValue.append("null");
        } else if (value instanceof NativeObject) {
            int curCount = 0;
            int mapCount = ((NativeObject)value).size();
            if(childCount > 0) {
                r_sbValue.append("{" + mapCount + "条:");
                for (Map.Entry<Object, Object> entry : ((NativeObject) value).entrySet()) {
                    if(curCount >= childCount)
                        break;
                    if(curCount > 0)
                        r_sbValue.append(", ");
                    String key = JSStatic.toString(unwrapObject(entry.getKey()));
                    r_sbValue.append(key + ":");
                    evalToString(unwrapObject(entry.getValue()), 0, r_sbValue);
                    ++curCount;
                }
                if(mapCount > childCount)
                    r_sbValue.append(", ...");
                r_sbValue.append("}");
            }
            else {
                if(mapCount > 0)
                    r_sbValue.append("{...}");
                else
                    r_sbValue.append("{}");
            }
        }
        else if (value instanceof NativeArray) {
            int listCount = ((NativeArray)value).size();
            if(childCount > 0) {
                r_sbValue.append("[" + listCount + "条:");
                for(int i=0;i< listCount;i++) {
                    if(i >= childCount)
                        break;
                    if(i > 0)
                        r_sbValue.append(", ");
                    evalToString(unwrapObject(((NativeArray)value).get(i)), 0, r_sbValue);
                }
                if(listCount > childCount)
                    r_sbValue.append(", ...");
                r_sbValue.append("]");
            }
            else {
                if(listCount > 0)
                    r_sbValue.append("[...]");
                else
                    r_sbValue.append("[]");
            }
        }
        else {
            r_sbValue.append(value.toString());
        }
    }


}
