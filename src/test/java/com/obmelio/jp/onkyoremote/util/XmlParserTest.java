/*
 * Records every XmlParser callback as one string, so the test can compare the order of events, the
 * paths and the attributes as a single list. The third argument of parseXml names a root element
 * to leave out: its start event and attributes are not reported, and the paths below it begin at
 * its children. An empty name keeps the root. parseXml returns true on success and false on
 * malformed input.
 */
package com.obmelio.jp.onkyoremote.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlParserTest {
    private final ArrayList<String> _events = new ArrayList<>();

    private final XmlParser.Delegate _recorder = new XmlParser.Delegate() {
        @Override
        public void startElement(XmlParser.XmlParsePath path, String name, HashMap<String, String> attributes) {
            // Copying the attributes into a TreeMap sorts them by name, so the string does not
            // depend on HashMap order.
            _events.add("start " + path.path() + " " + new java.util.TreeMap<>(attributes));
        }

        @Override
        public void endElement(XmlParser.XmlParsePath path) {
            _events.add("end " + path.path());
        }

        @Override
        public void parseTextElement(XmlParser.XmlParsePath path, String value) {
            _events.add("text " + path.path() + " " + value);
        }
    };

    @Test
    public void walksNestedPathsWithAttributesAndSkipsTheIgnoredRoot() {
        String xml = "<response status=\"ok\"><device id=\"A\"><zone id=\"1\" name=\"Main\"/>"
                + "<model>TX</model></device></response>";
        assertTrue(new XmlParser().parseXml(xml, _recorder, "response"));
        // The ignored root gives no start event and its status attribute is not reported, but its
        // end comes last with an empty path. The self-closing zone gives a start and an end with
        // no text event. Only model, which holds text, gets one.
        assertEquals(java.util.Arrays.asList(
                "start /device {id=A}",
                "start /device/zone {id=1, name=Main}",
                "end /device/zone",
                "start /device/model {}",
                "text /device/model TX",
                "end /device/model",
                "end /device",
                "end "), _events);
    }

    @Test
    public void keepsTheRootWhenNothingIsIgnoredAndFailsOnBrokenXml() {
        // With an empty name, the root a stays in the paths: /a and then /a/b.
        assertTrue(new XmlParser().parseXml("<a x=\"1\"><b/></a>", _recorder, ""));
        assertEquals("start /a {x=1}", _events.get(0));
        assertEquals("start /a/b {}", _events.get(1));
        // The close tag does not match the open b, so parsing fails. The events recorded before
        // the failure are not checked.
        assertFalse(new XmlParser().parseXml("<a><b></a>", _recorder, ""));
    }
}
