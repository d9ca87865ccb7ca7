/*
 * Builds an in-memory tree from XML and reads it back by name. Both parse methods run a pull
 * parser through read and turn any exception into null. Queries match element names exactly: child
 * takes the first match, children the direct matches, and findAll all descendants. toString writes
 * the element back out as XML.
 */
package xml;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * One parsed XML element or attribute: its name (key), its trimmed text (value), its attributes
 * and child elements. A missing child is null; a missing child's text or attribute is "".
 */
public class FormTemplate {

    /**
     * key duplicates name and value duplicates text; the constructor and read set each pair
     * together.
     */
    public String key;
    public String name;
    public String text;
    public String value;

    /**
     * Each attribute is stored as a node whose name is the attribute's name and whose text is its
     * value.
     */
    private final List<FormTemplate> attributes = new ArrayList<>();
    private final List<FormTemplate> children = new ArrayList<>();

    private FormTemplate(String name, String text) {
        this.key = name;
        this.name = name;
        this.text = text;
        this.value = text;
    }

    /**
     * The root element, or null when the text is not XML.
     */
    public static FormTemplate parse(String xml) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            return read(parser);
        } catch (Exception e) {
            return null;
        }
    }

    public static FormTemplate parse(String xml, String charset) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // Encodes the string in that charset and tells the parser the same one. An unknown
            // charset throws and gives null.
            parser.setInput(new ByteArrayInputStream(xml.getBytes(charset)), charset);
            return read(parser);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Keeps two parallel stacks: the open elements and one text buffer for each. Text goes only to
     * the innermost open element, so for "<a>x<b>y</b>z</a>", a gets "xz" and b gets "y".
     */
    private static FormTemplate read(XmlPullParser parser) throws Exception {
        List<FormTemplate> open = new ArrayList<>();
        List<StringBuilder> texts = new ArrayList<>();
        FormTemplate root = null;
        for (int e = parser.next(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
            if (e == XmlPullParser.START_TAG) {
                FormTemplate node = new FormTemplate(parser.getName(), "");
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    node.attributes.add(new FormTemplate(parser.getAttributeName(i), parser.getAttributeValue(i)));
                }
                // Only the first start tag becomes the root; every later element is added as a
                // child of the innermost open one.
                if (open.isEmpty()) {
                    root = node;
                } else {
                    open.get(open.size() - 1).children.add(node);
                }
                open.add(node);
                texts.add(new StringBuilder());
            } else if (e == XmlPullParser.TEXT && !texts.isEmpty()) {
                texts.get(texts.size() - 1).append(parser.getText());
            } else if (e == XmlPullParser.END_TAG) {
                FormTemplate node = open.remove(open.size() - 1);
                // Trimming happens once, when the element closes, so whitespace-only text becomes
                // "".
                node.text = texts.remove(texts.size() - 1).toString().trim();
                node.value = node.text;
            }
        }
        return root;
    }

    /**
     * The first child element with that name, or null.
     */
    public FormTemplate child(String name) {
        for (FormTemplate c : children) {
            if (c.name.equals(name)) {
                return c;
            }
        }
        return null;
    }

    public FormTemplate getChild(String name) {
        return child(name);
    }

    public List<FormTemplate> children(String name) {
        List<FormTemplate> list = new ArrayList<>();
        for (FormTemplate c : children) {
            if (c.name.equals(name)) {
                list.add(c);
            }
        }
        return list;
    }

    public List<FormTemplate> getChildren(String name) {
        return children(name);
    }

    public List<FormTemplate> getChildren() {
        return new ArrayList<>(children);
    }

    /**
     * All descendant elements with that name, depth first.
     */
    public List<FormTemplate> findAll(String name) {
        // Walks the tree depth-first, each child before its descendants. The node itself is never
        // included.
        List<FormTemplate> list = new ArrayList<>();
        for (FormTemplate c : children) {
            if (c.name.equals(name)) {
                list.add(c);
            }
            list.addAll(c.findAll(name));
        }
        return list;
    }

    /**
     * The text of the named child, or "" when it is missing.
     */
    public String getString(String name) {
        return getString(name, "");
    }

    public String getString(String name, String def) {
        FormTemplate c = child(name);
        // def is used only when no such child exists; a child that is present but empty gives "".
        return c == null ? def : c.text;
    }

    public String getChildText(String name) {
        return getString(name);
    }

    public String value(String name) {
        return getString(name);
    }

    /**
     * The attribute's value, or "" when it is missing.
     */
    public String attribute(String name) {
        for (FormTemplate a : attributes) {
            if (a.name.equals(name)) {
                return a.value;
            }
        }
        return "";
    }

    public List<FormTemplate> getAttributes() {
        return new ArrayList<>(attributes);
    }

    public boolean exists() {
        return true;
    }

    /**
     * The element as XML text.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("<").append(name);
        for (FormTemplate a : attributes) {
            // Attribute values are escaped, so a quote inside one becomes &quot;.
            sb.append(' ').append(a.name).append("=\"").append(escape(a.value)).append('"');
        }
        // All own text is written before the children, so "<a>x<b>y</b>z</a>" comes back as
        // "<a>xz<b>y</b></a>".
        sb.append('>').append(escape(text));
        for (FormTemplate c : children) {
            sb.append(c);
        }
        return sb.append("</").append(name).append('>').toString();
    }

    private static String escape(String s) {
        // & is replaced first so the & of the entities added after it is not escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
