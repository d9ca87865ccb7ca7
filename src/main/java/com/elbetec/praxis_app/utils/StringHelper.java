/*
 * Pads strings, decodes HTML entities, turns bare URLs in plain text into links and capitalises
 * the first letter; the entity and URL passes share one find-and-append loop over a precompiled
 * pattern.
 */
package com.elbetec.praxis_app.utils;

import android.text.Html;
import android.text.Spanned;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small text helpers.
 */
public class StringHelper {

    /**
     * Group 1 is the entity body without '&' and ';', e.g. "#x41" for "&#x41;".
     */
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");
    /**
     * The lookbehind skips a URL right after a quote, '=' or '>', so links already inside
     * href="..." or anchor text are not wrapped a second time.
     */
    private static final Pattern URL = Pattern.compile("(?<![\"'=>])\\b(https?://|www\\.)[^\\s<>\"]+", Pattern.CASE_INSENSITIVE);
    private static final Map<String, String> NAMED = new HashMap<>();

    static {
        NAMED.put("amp", "&");
        NAMED.put("lt", "<");
        NAMED.put("gt", ">");
        NAMED.put("quot", "\"");
        NAMED.put("apos", "'");
        NAMED.put("nbsp", "\u00a0");
    }

    /**
     * Pads s on the left with c up to length characters.
     */
    public static String padLeft(String s, char c, int length) {
        StringBuilder sb = new StringBuilder();
        // When s already has length characters or more, nothing is added and s comes back whole,
        // not cut; padLeft("7", '0', 3) gives "007".
        for (int i = s.length(); i < length; i++) {
            sb.append(c);
        }
        return sb.append(s).toString();
    }

    /**
     * Replaces HTML entities (named, decimal and hex) with their characters; unknown names stay.
     */
    public static String unescapeEntities(String s) {
        if (s == null) return null;
        Matcher m = ENTITY.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String rep;
            if (name.startsWith("#x") || name.startsWith("#X")) {
                // "&#x41;" gives "A"; a number beyond int or above 0x10FFFF throws.
                rep = new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
            } else if (name.startsWith("#")) {
                rep = new String(Character.toChars(Integer.parseInt(name.substring(1))));
            } else {
                // An unknown name such as "&copy;" is put back as matched.
                rep = NAMED.containsKey(name) ? NAMED.get(name) : m.group();
            }
            // quoteReplacement keeps a '$' or '\' in the replacement from being read as a group
            // reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(rep));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Text (which may already hold HTML links) as styled text: bare URLs become links and line
     * breaks are kept.
     */
    public static Spanned detectLinks(String s) {
        if (s == null) s = "";
        Matcher m = URL.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String url = m.group();
            String href = url.toLowerCase().startsWith("www.") ? "http://" + url : url;
            m.appendReplacement(sb, Matcher.quoteReplacement("<a href=\"" + href + "\">" + url + "</a>"));
        }
        m.appendTail(sb);
        // Newlines become <br> because fromHtml would fold them into spaces.
        return Html.fromHtml(sb.toString().replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * The first character in upper case.
     */
    public static String ucfirst(String s) {
        if (s == null || s.isEmpty()) return s;
        // Upper-cases only the first character, in the default locale.
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }
}
