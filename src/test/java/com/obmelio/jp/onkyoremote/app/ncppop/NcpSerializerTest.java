/*
 * Tests the round trip of NCP popups. NcpParser builds an element tree from a popup parameter, the
 * test fills in answers by walking firstChildren and nextSiblings, and NcpSerializer writes the
 * reply after a given prefix. The reply keeps uris, indexes and answered values but not titles,
 * labels or texts, so parsing it back recovers the values while some elements drop out. An option
 * flag changes how empty text boxes are written.
 */
package com.obmelio.jp.onkyoremote.app.ncppop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obmelio.jp.onkyoremote.app.iscp.message.IscpParameter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NcpSerializerTest {
    // The text boxes carry no type of their own after the popup's type="custom".
    private static final String POP = "X---<popup uri=\"p&amp;1\" type=\"custom\" title=\"T\">"
            + "<label uri=\"l\"><line uri=\"ln\" text=\"Hi\"/></label>"
            + "<textboxgroup uri=\"tg\"><textbox uri=\"t0\" index=\"0\" value=\"old\"/>"
            + "<textbox uri=\"t1\" index=\"1\" value=\"x\"/></textboxgroup>"
            + "<buttongroup uri=\"bg\"><button uri=\"b0\" index=\"0\" text=\"OK\"/>"
            + "<button uri=\"b1\" index=\"1\" text=\"No\"/></buttongroup>"
            + "<listboxgroup uri=\"lg\" type=\"multi\"><listbox uri=\"l0\" index=\"0\" text=\"A\"/>"
            + "<listbox uri=\"l1\" index=\"1\" text=\"B\"/></listboxgroup>"
            + "<drumgroup uri=\"dg\"><timer_drum uri=\"td\" index=\"0\" hour=\"25\" minute=\"7\"/>"
            + "<yearrange_drum uri=\"yd\" index=\"1\" min=\"2000\" max=\"2030\" year=\"2015\"/>"
            + "</drumgroup></popup>";

    /**
     * Parses the popup text as it would arrive inside a receiver parameter.
     */
    private static NcpPopup parse(String text) {
        return NcpParser.parseNcpPopParam(IscpParameter.create(text));
    }

    /**
     * Walks the tree by position: the label is the first child, then come the text box group, the
     * button group and the list box group. It sets t0 to text that needs escaping, leaves t1
     * empty, and selects the second button and the second list box.
     */
    private static NcpPopup answered() {
        NcpPopup popup = parse(POP);
        NcpElement group = popup.firstChildren().nextSiblings();
        NcpTextBoxElement t0 = (NcpTextBoxElement) group.firstChildren();
        assertEquals("t0", t0._uri);
        assertEquals(NcpElement.TextTypeEnum.PLAIN, t0.textType());
        t0.setValue("a<&\"b>");
        ((NcpTextBoxElement) t0.nextSiblings()).setValue("");
        group = group.nextSiblings();
        ((NcpButtonElement) group.firstChildren().nextSiblings()).setSelected(true);
        ((NcpListBoxElement) group.nextSiblings().firstChildren().nextSiblings()).setSelected(true);
        return popup;
    }

    @Test
    public void answeredPopupIsWrittenInTheFormTheParserReads() {
        // Option 0 writes the values as they were set.
        String xml = NcpSerializer.serializeWithPopup(answered(), "X---", 0);
        // An hour of 25 is written back as 1, while the year drum is copied as given.
        String drums = "<drumgroup uri=\"dg\"><timer_drum uri=\"td\" index=\"0\" hour=\"1\" minute=\"7\"/>"
                + "<yearrange_drum uri=\"yd\" index=\"1\" min=\"2000\" max=\"2030\" year=\"2015\"/></drumgroup>";
        // The popup uri stays escaped, the title and label are left out of the reply, and t0's
        // value is escaped for use in an attribute.
        String boxes = "X---<popup uri=\"p&amp;1\" type=\"custom\"><textboxgroup uri=\"tg\">"
                + "<textbox uri=\"t0\" index=\"0\" value=\"a&lt;&amp;&quot;b&gt;\"/>"
                + "<textbox uri=\"t1\" index=\"1\" value=\"\"/></textboxgroup>";
        // Unselected entries are written with selected="false", and the button and list box texts
        // and the list box group's type are dropped.
        assertEquals(boxes + "<buttongroup uri=\"bg\"><button uri=\"b0\" index=\"0\" selected=\"false\"/>"
                + "<button uri=\"b1\" index=\"1\" selected=\"true\"/></buttongroup>"
                + "<listboxgroup uri=\"lg\"><listbox uri=\"l0\" index=\"0\" selected=\"false\"/>"
                + "<listbox uri=\"l1\" index=\"1\" selected=\"true\"/></listboxgroup>" + drums + "</popup>", xml);

        // Parsed again, every value written comes back. Buttons and list boxes are dropped: the
        // reply carries neither their text nor the group type, which the parser requires.
        NcpPopup back = parse(xml);
        // The type custom reads back as DIALOG.
        assertEquals(NcpElement.PopupTypeEnum.DIALOG, back.type());
        assertEquals("a<&\"b>", ((NcpTextBoxElement) back.firstChildren().firstChildren()).value());
        // The button group is kept, though empty, while the list box group disappears entirely.
        assertEquals(boxes + "<buttongroup uri=\"bg\"/>" + drums + "</popup>",
                NcpSerializer.serializeWithPopup(back, "X---", 0));
    }

    @Test
    public void fixOptionSendsAnEmptyTextBoxAsOneSpace() {
        String xml = NcpSerializer.serializeWithPopup(answered(), "X---",
                NcpElement.NCP_SERIALIZE_OPTION_FIX_EMPTY_TEXTBOX_VALUE);
        NcpElement t0 = parse(xml).firstChildren().firstChildren();
        assertEquals("a<&\"b>", ((NcpTextBoxElement) t0).value());
        // With the fix option, the empty t1 value is written as one space, and t0 is unchanged.
        assertEquals(" ", ((NcpTextBoxElement) t0.nextSiblings()).value());
    }

    @Test
    public void skippedElementsTakeTheirChildrenAlong() {
        // in a label: an unknown element with a child of its own, then a line without text
        NcpPopup popup = parse("X<popup uri=\"p\" type=\"custom\" title=\"T\"><label uri=\"l\">"
                + "<note uri=\"n\"><line uri=\"x\" text=\"X\"/></note><line uri=\"e\"/>"
                + "<line uri=\"ln\" text=\"Hi\"/></label></popup>");
        // The unknown note element is skipped along with its line, and the line without text is
        // skipped too, so "Hi" is the label's only child and the label is the popup's only child.
        NcpElement label = popup.firstChildren();
        assertEquals("Hi", ((NcpLineElement) label.firstChildren()).text());
        assertNull(label.firstChildren().nextSiblings());
        assertNull(label.nextSiblings());
    }
}
