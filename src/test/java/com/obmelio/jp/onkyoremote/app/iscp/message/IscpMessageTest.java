/*
 * Plain JUnit tests, with no Android runner, of the ISCP message layer. Packets built by
 * IscpPacket.makeBytes parse back into IscpMessage, setup replies give their records, unknown
 * commands map to nul, and IscpParameter's parsers and signed-hex writer agree on the text forms.
 * The parsers throw CharConversionException on text they cannot read, which the bad-text cases pin
 * down.
 */
package com.obmelio.jp.onkyoremote.app.iscp.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.obmelio.jp.onkyoremote.app.netusb.IpodMode;

import java.io.CharConversionException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class IscpMessageTest {
    private static IscpParameter p(String text) {
        return IscpParameter.create(text);
    }

    @Test
    public void packetMadeByMakeBytesParsesBack() {
        // The unit code given to makeBytes comes back from parse, and the first three letters of
        // the text are read as the command.
        byte[] bytes = IscpPacket.makeBytes('1', "MVL2A");
        IscpMessage msg = IscpPacket.parse(bytes, 0, bytes.length);
        assertEquals(IscpCommand.MVL, msg.command());
        assertEquals("2A", msg.parameter().toString());
        assertEquals('1', msg.unitCode());

        // Non-ASCII letters survive the round trip, so building and parsing agree on the text
        // encoding.
        bytes = IscpPacket.makeBytes('1', "DSNRadio \u00c4\u00df");
        msg = IscpPacket.parse(bytes, 0, bytes.length);
        assertEquals(IscpCommand.DSN, msg.command());
        assertEquals("Radio \u00c4\u00df", msg.parameter().toString());
    }

    @Test
    public void setupPresetRepliesGiveTheirRecords() {
        byte[] bytes = IscpPacket.makeBytes('1', "sPSCPS001BDFM FQ08750   NMOne          ");
        IscpMessage msg = IscpPacket.parse(bytes, 0, bytes.length);
        // Each record is a two-letter key followed by its value; BD keeps its trailing space, so
        // values are not trimmed.
        assertEquals("001", msg.setupParameterOf(IscpParameterSetup.SetupParam.PS));
        assertEquals("FM ", msg.setupParameterOf(IscpParameterSetup.SetupParam.BD));
        assertEquals("08750", msg.setupParameterOf(IscpParameterSetup.SetupParam.FQ));
        assertEquals("One       ", msg.setupParameterOf(IscpParameterSetup.SetupParam.NM));
        // a reply with no records, as to an unknown preset
        bytes = IscpPacket.makeBytes('1', "sPSN/A");
        // N/A carries no records, so even PS gives null.
        assertNull(IscpPacket.parse(bytes, 0, bytes.length).setupParameterOf(IscpParameterSetup.SetupParam.PS));
    }

    @Test
    public void unknownCommandsAreNulAndQueriesAreSeen() {
        // An unknown command gives nul rather than null, and so does a null name.
        assertEquals(IscpCommand.nul, IscpMessage.commandWithUnitCode('1', "XYZ01").command());
        assertEquals(IscpCommand.nul, IscpCommand.toEnum(null));
        assertEquals(IscpCommand.sPS, IscpCommand.toEnum("sPS"));
        // QSTN as the parameter marks a query.
        assertTrue(IscpMessage.commandWithUnitCode('1', "PWRQSTN").isQuery());
        assertFalse(IscpMessage.commandWithUnitCode('1', "PWR01").isQuery());
    }

    @Test
    public void parsersReadGoodText() throws CharConversionException {
        assertTrue(p("01").parseBool());
        assertFalse(p("00").parseBool());
        assertEquals(42, p("2A").parseIntegerHex());
        // A leading minus applies to the hex that follows it, so -A is -10.
        assertEquals(-10, p("-A").parseIntegerHex());
        assertEquals(8750, p("08750").parseInteger());
        // Reads the two characters at offset 1, "-A", which gives -10; offset 4 reads "+2".
        assertEquals(-10, p("B-AT+2").parseIntegerHexAt(1, 2));
        assertEquals(2, p("B-AT+2").parseIntegerHexAt(4, 2));
        assertEquals(5, p("C5P").parseIntegerAt(1, 1));
        assertTrue(p("ENA").parseEnable());
        assertFalse(p("DIS").parseEnable());
        assertEquals(IpodMode.STANDARD, p("STD").parseIpodMode());
        assertEquals(IpodMode.EXTENDED, p("EXT").parseIpodMode());
        assertEquals(IpodMode.VIDEO, p("VDC").parseIpodMode());
        // Empty text gives UNKNOWN instead of throwing.
        assertEquals(IpodMode.UNKNOWN, p("").parseIpodMode());
        // a station name that is not UTF-8 keeps its Latin-1 letters
        byte[] latin1 = "R\u00c4".getBytes(StandardCharsets.ISO_8859_1);
        // These bytes are not valid UTF-8, so createDsn reads them as Latin-1.
        assertEquals("R\u00c4", IscpParameter.createDsn(latin1, 0, 2).toString());
    }

    @Test
    public void parsersThrowOnBadText() {
        // Only 00 and 01 are read as booleans.
        assertThrows(CharConversionException.class, () -> p("02").parseBool());
        assertThrows(CharConversionException.class, () -> p("N/A").parseIntegerHex());
        assertThrows(CharConversionException.class, () -> p("").parseInteger());
        // Offset 2 with length 2 runs past the three characters of the text.
        assertThrows(CharConversionException.class, () -> p("B-A").parseIntegerHexAt(2, 2));
        assertThrows(CharConversionException.class, () -> p("CxP").parseIntegerAt(1, 1));
        assertThrows(CharConversionException.class, () -> p("REQ").parseEnable());
    }

    @Test
    public void signedValuesAreWrittenAsTheReceiverReadsThem() throws CharConversionException {
        assertEquals("-A", IscpParameter.strSignHex(-10));
        assertEquals("00", IscpParameter.strSignHex(0));
        // With a width, the sign is always written and the digits are padded, so 12 gives "+0C";
        // without a width, 0 gives "00" with no sign.
        assertEquals("+0C", IscpParameter.strSignHex(12, 2));
        assertEquals(-10, p(IscpParameter.strSignHex(-10)).parseIntegerHex());
    }
}
