/*
 * Builds structure byte streams in the engine's layouts for several versions with Recorder.Bytes
 * and parses them with Meta.Parser. structure writes the market head, an optional set number, the
 * enumeration TSide and table T, and ends with an empty transaction list; head and fields change
 * their layout with the version. The tests then check how fields format values, how a message
 * repeats its variable block, how older layouts are read and how broken streams fail.
 */
package com.torterex.client;

import static org.junit.Assert.*;

import com.moex.util.Fixed;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

public class MetaTest {

    /**
     * Type codes written into each field record; the format assertions below show how each type
     * behaves.
     */
    static final int CHAR = 0, INTEGER = 1, FIXED = 2, FLOAT = 3, DATE = 4, FLOATPOINT = 6, MEMO = 7;

    /** A field: name, type, size, decimals, flags. */
    static Object[] f(String name, int type, int size, int decimals, int flags) {
        // Kept in this order, although fields writes the size before the type in the stream.
        return new Object[]{name, type, size, decimals, flags};
    }

    static void head(Recorder.Bytes b, int version, String name) {
        b.s(name);
        // Localized layouts write counted, en:-prefixed lists of caption and description. Older
        // ones join the caption and description with a NUL, and from version 2 they add a second
        // description that the parser uses instead, as olderLayoutsAreRead shows with "more about
        // M".
        if (API.isLocalized(version)) {
            b.i(1).s("en:" + name).i(1).s("en:about " + name);
        } else {
            b.s(name + "\0about " + name);
            if (API.justVersion(version) >= 2) b.s("more about " + name);
        }
    }

    static void fields(Recorder.Bytes b, int version, Object[][] fields, boolean params) {
        b.i(fields.length);
        for (Object[] f : fields) {
            head(b, version, (String) f[0]);
            // The size comes before the type, and decimals are written only from version 2.
            b.i((Integer) f[2], (Integer) f[1]);
            if (API.justVersion(version) >= 2) b.i((Integer) f[3]);
            // Only a field named SIDE is tied to the TSide enumeration; params carry one more
            // empty string.
            b.i((Integer) f[4]).s(f[0].equals("SIDE") ? "TSide" : "");
            if (params) b.s("");
        }
    }

    /** A market with the enumeration TSide (B, S) and one table T of these params and fields. */
    static Recorder.Bytes structure(int version, int flags, Object[][] params, Object[][] output) {
        Recorder.Bytes b = new Recorder.Bytes();
        head(b, version, "M");
        // The set number is written only from version 4; version 1 yields n/a.
        if (API.justVersion(version) >= 4) b.s("7");
        b.i(1);
        head(b, version, "TSide");
        b.i(1, 2, 2);
        for (String id : new String[]{"B", "S"}) {
            // Version 1 packs id, description and caption into one string: the first space ends
            // the id and the NUL ends the description, giving "S side" and "S caption" for S.
            if (API.justVersion(version) < 2) {
                b.s(id + " " + id + " side\0" + id + " caption");
            } else {
                b.s(id);
                if (API.isLocalized(version)) b.i(1).s("en:" + id + " side").i(1).s("en:" + id + " caption");
                else b.s(id + " side", id + " caption");
            }
        }
        b.i(1);
        head(b, version, "T");
        // From version 2 the table has an extra int before its flags.
        if (API.justVersion(version) >= 2) b.i(0);
        b.i(flags);
        fields(b, version, params, true);
        fields(b, version, output, false);
        // An empty transaction list ends the stream.
        b.i(0);
        return b;
    }

    static Meta.Market parse(Recorder.Bytes b, int version) throws ClientException {
        // Parses with the default factory and en as the language.
        return new Meta.Parser(new Meta.DefaultFactory()).parse(b.toByteArray(), version, "en");
    }

    static Meta.Fields fields(Object[]... fields) throws ClientException {
        int version = API.STRUCTURE_LOCALIZATION | API.STRUCTURE_VERSION_5;
        // The given fields become the params of table T in a localized version 5 stream that has
        // no output fields.
        return parse(structure(version, 0, fields, new Object[0][]), version).tables().find("T").params();
    }

    @Test
    public void formatPadsScalesAndChecksWidth() throws Exception {
        Meta.Fields p = fields(f("I", INTEGER, 5, 0, 0), f("X", FIXED, 8, 2, 0), f("F", FLOAT, 8, -1, 0),
            f("P", FLOATPOINT, 8, 0, 0), f("M", MEMO, 3, 0, 0), f("C", CHAR, 4, 0, 0));
        Meta.Field integer = p.find("I"), fixed = p.find("X"), real = p.find("F"), point = p.find("P");
        // Integers put the sign in front of the zero padding to the field width of 5.
        assertEquals("-0042", integer.format(-42, 0));
        assertEquals("00042", integer.format(42L, 0));
        // Fixed fields scale to the field's 2 decimals by truncation: 1.234 gives 123, and -1.239
        // gives -123 rather than -124.
        assertEquals("00000123", fixed.format(new Fixed(1234, 3), -1));
        assertEquals("00012300", fixed.format(new Fixed(123, 0), -1));
        assertEquals("-0000123", fixed.format(new BigDecimal("-1.239"), -1));
        // A FLOAT field has no decimals of its own, so the second argument sets them: 250.15 with
        // 3 gives 250150, and with -1 the value's unscaled digits 25015 are used.
        assertEquals("00250150", real.format(new Fixed(25015, 2), 3));
        assertEquals("00025015", real.format(new Fixed(25015, 2), -1));
        assertEquals("00250100", real.format(new BigDecimal("250.1"), 3));
        // FLOATPOINT keeps the decimal point and pads with zeros after the sign.
        assertEquals("-0007.25", point.format(new BigDecimal("-7.25"), -1));
        assertEquals("00007.25", point.format(new Fixed(725, 2), -1));
        // Memo text is prefixed by its length in as many digits as the field size; null writes a
        // zero length.
        assertEquals("003abc", p.find("M").format("abc", 0));
        assertEquals("000", p.find("M").format(null, 0));
        // Char values are padded with spaces on the right; a null integer becomes all spaces.
        assertEquals("AB  ", p.find("C").format("AB", 0));
        assertEquals("     ", integer.format(null, 0));
        Meta.Field date = fields(f("D", DATE, 8, 0, 0)).find("D");
        AtomicInteger wrong = new AtomicInteger();
        List<Thread> threads = new ArrayList<>();
        for (int k = 1; k <= 4; k++) {
            // GregorianCalendar months start at 0, so month k prints as k+1: k=1 gives 20210201.
            Date day = new GregorianCalendar(2020 + k, k, k).getTime();
            String expected = String.format("%d%02d%02d", 2020 + k, k + 1, k);
            // Four threads format different dates at once; any mismatch or exception counts as
            // wrong.
            threads.add(new Thread(() -> {
                for (int n = 0; n < 10000; n++) {
                    try {
                        if (!date.format(day, 0).equals(expected)) wrong.incrementAndGet();
                    } catch (Exception e) {
                        wrong.incrementAndGet();
                    }
                }
            }));
        }
        for (Thread t : threads) t.start();
        for (Thread t : threads) t.join();
        assertEquals(0, wrong.get());
        // Each value is too wide for its field: 123456 needs six digits, ABCDE five characters,
        // and 1234567 at 2 decimals is 123456700, nine digits for a field eight wide. All three
        // fail with code -17.
        for (Object[] tooLong : new Object[][]{{integer, 123456}, {p.find("C"), "ABCDE"}, {fixed, new BigDecimal("1234567")}}) {
            try {
                ((Meta.Field) tooLong[0]).format(tooLong[1], 0);
                fail();
            } catch (ClientException e) {
                assertEquals(-17, e.getCode());
            }
        }
    }

    @Test
    public void encodeRepeatsTheVariableBlock() throws Exception {
        Meta.Message t = fields(f("A", CHAR, 2, 0, Meta.mffVarBlock), f("B", CHAR, 2, 0, Meta.mffVarBlock), f("C", CHAR, 1, 0, 0)).owner;
        Map<String, Object> params = new HashMap<>();
        params.put("A", new String[]{"a1", "a2"});
        params.put("B", Arrays.asList("b1", "b2", "b3").toArray());
        params.put("C", "c");
        // The block repeats as often as the longest array, here three times; missing A entries are
        // written as spaces, and C follows once.
        assertEquals("a1b1a2b2  b3c", t.encode(params, new Meta.Tickers()));
        params.put("A", "x");
        // A single value fills only the first repetition.
        assertEquals("x b1  b2  b3c", t.encode(params, new Meta.Tickers()));
        // Null params give one blank block of 4 plus C's 1, which is five spaces.
        assertEquals("     ", t.encode(null, new Meta.Tickers()));
    }

    @Test
    public void olderLayoutsAreRead() throws Exception {
        // In version 1 decimals come from the ffFixed flags, 2 when none is set and -1 for FLOAT;
        // from version 2 they are read from the stream, here 0.
        Object[][] output = {f("SIDE", CHAR, 1, 0, 0), f("X1", FIXED, 6, 0, Meta.ffFixed1), f("X3", FIXED, 6, 0, Meta.ffFixed3),
            f("X4", FIXED, 6, 0, Meta.ffFixed4), f("X2", FIXED, 6, 0, 0), f("F", FLOAT, 6, 0, 0)};
        Meta.Market v1 = parse(structure(1, 1, new Object[0][], output), 1);
        assertEquals("n/a", v1.mgsSetNum());
        // Version 1 takes the caption and the description from the NUL-joined text.
        assertEquals("M", v1.caption().get("en"));
        assertEquals("about M", v1.description().get("en"));
        Meta.Message t = v1.tables().find("T");
        int[] decimals = new int[5];
        for (int i = 0; i < 5; i++) decimals[i] = t.output().item(i + 1).decimals();
        assertArrayEquals(new int[]{1, 3, 4, 2, -1}, decimals);
        assertTrue(t.isScaleNeeded() && t.isUpdateable());
        Meta.EnumType side = t.output().find("SIDE").enumeration();
        assertEquals("S caption", side.resolve("S").get("en"));
        assertEquals("S side", side.items().get("S").description.get("en"));

        Meta.Market v2 = parse(structure(2, 0, new Object[0][], output), 2);
        assertEquals("M", v2.caption().get("en"));
        // From version 2 the extra description text replaces the NUL-joined one.
        assertEquals("more about M", v2.description().get("en"));
        assertEquals(0, v2.tables().find("T").output().find("X1").decimals());
        assertEquals("B caption", v2.enumerations().find("TSide").resolve("B").get("en"));
        // Version 4 reads the set number that structure wrote.
        assertEquals("7", parse(structure(4, 0, new Object[0][], output), 4).mgsSetNum());
    }

    @Test
    public void badStructureFailsWithUnknown() throws Exception {
        int version = API.STRUCTURE_LOCALIZATION | API.STRUCTURE_VERSION_5;
        Recorder.Bytes good = structure(version, 0, new Object[0][], new Object[][]{f("I", INTEGER, 5, 0, 0)});
        byte[] bytes = good.toByteArray();
        byte[] bad = bytes.clone();
        // the field's type, before its decimals, flags, enumeration and the empty transaction list
        bad[bad.length - 5 * 4] = 99;
        // The altered stream must fail, with a cause that names ordinal 99.
        Recorder.Bytes badOrdinal = new Recorder.Bytes();
        badOrdinal.writeBytes(bad);
        Recorder.Bytes shortStream = new Recorder.Bytes();
        // Dropping the last 6 bytes leaves the stream too short.
        shortStream.write(bytes, 0, bytes.length - 6);
        for (Recorder.Bytes stream : Arrays.asList(badOrdinal, shortStream)) {
            try {
                parse(stream, version);
                fail();
            } catch (ClientException e) {
                assertEquals(API.UNKNOWN, e.getCode());
                // Both fail with API.UNKNOWN; only the cause for the bad ordinal mentions it, and
                // String.valueOf copes with a null message.
                assertEquals(stream == badOrdinal, String.valueOf(e.getCause().getMessage()).contains("Invalid ordinal 99"));
            }
        }
    }

}
