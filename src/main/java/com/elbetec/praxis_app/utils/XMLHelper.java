package com.elbetec.praxis_app.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import xml.FormTemplate;

/**
 * XML helpers: the server's error element, and a flat map stored as XML.
 */
public class XMLHelper {

    /**
     * An error reported by the server in its XML body. code 100 means the account was deleted.
     */
    public static class XmlException extends RuntimeException {
        public int code;

        public XmlException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * The error in a response of the form {@code <error><code>N</code><message>text</message></error>},
     * as the root or as a direct child of the root; null when there is none. A missing or
     * non-numeric code gives 0, a missing message the error element's own text.
     */
    public static XmlException responseError(FormTemplate xml) {
        FormTemplate error = "error".equals(xml.key) ? xml : xml.child("error");
        if (error == null) return null;
        int code = 0;
        try {
            code = Integer.parseInt(error.getString("code").trim());
        } catch (NumberFormatException e) {
            // no usable code
        }
        FormTemplate message = error.child("message");
        return new XmlException(code, message != null ? message.text : error.text);
    }

    /**
     * Reads what mapToXML wrote; an unreadable text gives an empty map.
     */
    public static Map<String, String> XMLtoMap(String xml) {
        Map<String, String> map = new LinkedHashMap<>();
        FormTemplate root = FormTemplate.parse(xml);
        if (root != null) {
            for (FormTemplate entry : root.getChildren("entry")) {
                map.put(entry.attribute("key"), entry.text);
            }
        }
        return map;
    }

    /**
     * {@code <map><entry key="k">v</entry>...</map>}, escaped; null values are written as "".
     */
    public static String mapToXML(Map<String, String> map) {
        StringBuilder sb = new StringBuilder("<map>");
        for (Map.Entry<String, String> e : map.entrySet()) {
            sb.append("<entry key=\"").append(escape(e.getKey())).append("\">")
                    .append(escape(e.getValue())).append("</entry>");
        }
        return sb.append("</map>").toString();
    }

    private static String escape(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
