package com.zalvetro.javascript.debugger.util;

/**
 * Thin wrapper over mjson's Json with the members this project calls.
 */
public class Json {

    private final mjson.Json _json;

    private Json(mjson.Json json) {
        _json = json;
    }

    public static Json object() {
        return new Json(mjson.Json.object());
    }

    public static Json read(String text) {
        return new Json(mjson.Json.read(text));
    }

    public boolean isObject() {
        return _json.isObject();
    }

    public boolean isString() {
        return _json.isString();
    }

    public boolean has(String key) {
        return _json.has(key);
    }

    /**
     * The value under key, or null when the object has no such key.
     */
    public Json at(String key) {
        mjson.Json value = _json.at(key);
        return value == null ? null : new Json(value);
    }

    public Json getJson(String key) {
        return at(key);
    }

    public String asString() {
        return _json.asString();
    }

    /**
     * The string under key, or def when the key is missing or its value is not a string.
     */
    public String safeGetStr(String key, String def) {
        mjson.Json value = _json.at(key);
        return value != null && value.isString() ? value.asString() : def;
    }

    @Override
    public String toString() {
        return _json.toString();
    }
}
