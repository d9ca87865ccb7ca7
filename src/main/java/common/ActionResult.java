/*
 * Carries the outcome of an action: a status, a message copied into value and name, and named
 * values in an insertion-ordered map. Every putter returns this for chaining and all of them write
 * the same map, as all getters read it. get casts to the caller's type without a check, so a wrong
 * type fails only where the result is assigned.
 */
package common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The outcome of an action: a status, a message and named values.
 */
public class ActionResult {

    public enum ResultStatus {
        WAIT, SUCCESS, ERROR
    }

    /**
     * The statuses under a second name.
     */
    public static final class Status {
        /**
         * These are the same enum constants, so Status.SUCCESS == ResultStatus.SUCCESS holds.
         */
        public static final ResultStatus WAIT = ResultStatus.WAIT;
        public static final ResultStatus SUCCESS = ResultStatus.SUCCESS;
        public static final ResultStatus ERROR = ResultStatus.ERROR;

        private Status() {
        }
    }

    public ResultStatus status;
    public String message;
    public String value;
    public String name;

    /**
     * LinkedHashMap keeps insertion order; putting an existing key again replaces its value but
     * keeps its first position.
     */
    private final Map<String, Object> data = new LinkedHashMap<>();

    /**
     * Without a status the result starts as WAIT.
     */
    public ActionResult(String message) {
        this(message, ResultStatus.WAIT);
    }

    public ActionResult(String message, ResultStatus status) {
        this.message = message;
        // The one string fills message, value and name; the fields are separate afterwards, so
        // reassigning one leaves the others unchanged.
        this.value = message;
        this.name = message;
        this.status = status;
    }

    public ActionResult put(String key, Object value) {
        data.put(key, value);
        return this;
    }

    public ActionResult putValue(String key, Object value) {
        return put(key, value);
    }

    public ActionResult withPayload(String key, Object value) {
        return put(key, value);
    }

    public ActionResult setParam(String key, Object value) {
        return put(key, value);
    }

    public ActionResult putAll(Map<String, ?> values) {
        data.putAll(values);
        return this;
    }

    /**
     * The cast is unchecked: a mismatch surfaces as a ClassCastException where the caller assigns
     * the result, and a missing key yields null.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) data.get(key);
    }

    public <T> T getTypedValue(String key) {
        return get(key);
    }

    public Object getValue(String key) {
        return data.get(key);
    }

    public Object getObject(String key) {
        return data.get(key);
    }

    public Object getData(String key) {
        return data.get(key);
    }

    public Object find(String key) {
        return data.get(key);
    }

    /**
     * The value as text, or null when absent.
     */
    public String getString(String key) {
        Object v = data.get(key);
        // String.valueOf gives non-string values their toString text, e.g. Integer 5 becomes "5".
        return v == null ? null : String.valueOf(v);
    }
}
