/*
 * Parses a fixed account document and an error document with FormTemplate and checks child text,
 * attributes, searches at any depth and the defaults for what is missing. It also checks a round
 * trip through toString and that JSON or empty input parses to null.
 */
package xml;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FormTemplateTest {

    private static final String ACCOUNT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<account><mobile_id>7</mobile_id>"
            + "<properties risk=\"1\" note=\"a &amp; b\"/>"
            + "<patient><first-name> Anna </first-name><kids><kid><id>3</id></kid><kid><id>4</id></kid></kids></patient>"
            + "<doctor><id>9</id></doctor></account>";

    @Test
    public void readsChildrenTextAndAttributes() {
        FormTemplate xml = FormTemplate.parse(ACCOUNT);
        assertEquals("account", xml.key);
        assertEquals("7", xml.getString("mobile_id"));
        // Text is expected trimmed, so " Anna " reads as "Anna".
        assertEquals("Anna", xml.child("patient").getChildText("first-name"));
        // A missing child reads as an empty string or the given default, while child itself gives
        // null.
        assertEquals("", xml.getString("pending-email"));
        assertEquals("x", xml.getString("pending-email", "x"));
        assertNull(xml.child("missing"));
        List<FormTemplate> attributes = xml.child("properties").getAttributes();
        assertEquals("risk", attributes.get(0).name);
        // Attributes come in document order, with entities decoded.
        assertEquals("a & b", attributes.get(1).value);
        assertEquals("1", xml.child("properties").attribute("risk"));
        assertEquals("", xml.child("properties").attribute("none"));
        // findAll searches every depth: the two kid ids and the doctor's id make three.
        assertEquals(3, xml.findAll("id").size());
        assertEquals("9", FormTemplate.parse(xml.toString(), "UTF-8").child("doctor").value("id"));
    }

    @Test
    public void readsAnErrorAndRefusesText() {
        FormTemplate error = FormTemplate.parse("<error><code>100</code><message>gone</message></error>");
        assertEquals("error", error.name);
        assertEquals("100", error.getString("code"));
        assertNull(FormTemplate.parse("{\"json\": true}"));
        assertNull(FormTemplate.parse(""));
    }
}
