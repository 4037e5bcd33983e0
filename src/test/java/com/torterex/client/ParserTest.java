/*
 * Feeds hand-built table data to TableParser and MultiParser and records the callbacks with
 * Recorder. The data is checked against the started client's SECURITIES and ORDERBOOK, or against
 * small tables built by MetaTest. The tests cover sparse rows and escapes, order book chunks that
 * reuse the previous row's board and code, price scaling through tickers, rows skipped for unknown
 * codes, and malformed data. Malformed data must throw and still end the table update.
 */
package com.torterex.client;

import static org.junit.Assert.*;

import java.nio.BufferUnderflowException;
import java.util.Arrays;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ParserTest {

    /**
     * Shared by every test and closed once after all of them.
     */
    static Client client;
    static Meta.Message securities, book;

    @BeforeClass
    public static void start() throws ClientException {
        client = Recorder.start();
        securities = client.getMarketInfo().tables().find("SECURITIES");
        book = client.getMarketInfo().tables().find("ORDERBOOK");
    }

    @AfterClass
    public static void close() {
        client.close();
    }

    /** One row of the given fields' data: all fields when none are listed. */
    static Recorder.Bytes row(Recorder.Bytes b, String data, int... fields) {
        // A row is a field-count byte, the data length, the field indexes as bytes and then the
        // text; a count of 0 means all fields in order.
        return b.b(fields.length).i(data.length()).b(fields).t(data);
    }

    static Recorder.Bytes table(int rows) {
        return new Recorder.Bytes().i(0, rows);
    }

    static Recorder parse(Meta.Message source, Recorder.Bytes b) throws ClientException {
        return Recorder.run(TableParser.acquire(client, source, "", b.buffer()));
    }

    @Test
    public void rowsGiveOnlyTheirFieldsAndEscapes() throws Exception {
        Recorder.Bytes b = table(2);
        // The field widths split the text: BNDS, then BOND27 padded to 12, then a # that makes
        // MATDATE null, then a memo length of 000 that makes REMARKS empty.
        row(b, "BNDSBOND27      #000", 0, 1, 7, 9);
        // An empty all-fields row adds no record, so only one row is seen.
        row(b, "");
        Recorder r = parse(securities, b);
        assertEquals(1, r.rows.size());
        assertEquals("[SECBOARD, SECCODE, MATDATE, REMARKS]", r.rows.get(0).keySet().toString());
        assertNull(r.rows.get(0).get("MATDATE"));
        assertEquals("", r.value(0, "REMARKS"));
        // Keys come to setKeyValue before the record is done; there is no decimals event because
        // SECURITIES needs no scaling.
        assertEquals(Arrays.asList("table SECURITIES", "key SECBOARD=BNDS", "key SECCODE=BOND27", "record", "done SECURITIES"), r.events);
    }

    @Test
    public void partialOrderbookChunkTakesItsHeadsFields() throws Exception {
        // Registers 2 decimals for EQTY.ACME, so the book's prices are scaled: 000025015 gives
        // 250.15.
        client.tickers().set("EQTY", "ACME", 2);
        Recorder.Bytes b = table(3);
        row(b, "EQTYACME        S000025015000000002");
        // This row holds only BUYSELL, PRICE and QUANTITY, so it takes its board and code from the
        // previous head.
        row(b, "B000025010000000007", 2, 3, 4);
        // Board and code alone switch the book to EQTY.BOLT without adding a record.
        row(b, "EQTYBOLT        ", 0, 1);
        Recorder r = parse(book, b);
        assertEquals(Arrays.asList("EQTY", "EQTY"), r.column("SECBOARD"));
        assertEquals(Arrays.asList("ACME", "ACME"), r.column("SECCODE"));
        assertEquals(Arrays.asList("250.15", "250.10"), r.column("PRICE"));
        assertEquals(Arrays.asList("S", "B"), r.column("BUYSELL"));
        r.events.removeIf(e -> !e.startsWith("switch"));
        assertEquals(Arrays.asList("switch EQTY.ACME", "switch EQTY.BOLT"), r.events);

        int version = API.STRUCTURE_LOCALIZATION | API.STRUCTURE_VERSION_5;
        Meta.Message unscaled = MetaTest.parse(MetaTest.structure(version, Meta.mmfOrderBook, new Object[0][], new Object[][]{MetaTest.f("SECBOARD", MetaTest.CHAR, 4, 0, 0),
            MetaTest.f("SECCODE", MetaTest.CHAR, 4, 0, Meta.mffSecCode), MetaTest.f("PRICE", MetaTest.FLOAT, 6, 0, 0)}), version).tables().find("T");
        Recorder.Bytes unknown = table(2);
        // With no tickers known, NEWS prices are taken as they are: 000100 gives 100, and the
        // partial row after it gives 200.
        row(unknown, "EQTYNEWS000100");
        row(unknown, "000200", 2);
        assertEquals(Arrays.asList("100", "200"), Recorder.run(TableParser.acquire(new Client(), unscaled, "", unknown.buffer())).column("PRICE"));
    }

    @Test
    public void rowsOfUnknownCodesAreSkippedWithoutABoard() throws Exception {
        int version = API.STRUCTURE_LOCALIZATION | API.STRUCTURE_VERSION_5;
        Meta.Message t = MetaTest.parse(MetaTest.structure(version, 1, new Object[0][],
            new Object[][]{MetaTest.f("SECCODE", MetaTest.CHAR, 4, 0, Meta.mffKey | Meta.mffSecCode), MetaTest.f("PRICE", MetaTest.FLOAT, 6, -1, 0)}), version).tables().find("T");
        Meta.Tickers tickers = new Meta.Tickers();
        // Only ACME is known, on board EQTY.
        tickers.set("EQTY", "ACME", 2);
        Recorder.Bytes b = table(2);
        row(b, "GAZP000100");
        // The table has no SECBOARD field, so the GAZP row is dropped, while ACME finds its board
        // and 2 decimals: 025015 gives 250.15.
        row(b, "ACME025015");
        Recorder r = Recorder.run(TableParser.acquire(new Client(tickers), t, "", b.buffer()));
        assertEquals(Arrays.asList("ACME"), r.column("SECCODE"));
        assertEquals(Arrays.asList("250.15"), r.column("PRICE"));
    }

    @Test
    public void malformedDataThrowsAndStillEndsTheUpdates() throws Exception {
        Recorder.Bytes pastFields = row(table(1), "EQTY", 99);
        // Index 99 lies beyond the fields, and a memo length of 999 beyond the data; both run out
        // of buffer.
        Recorder.Bytes longMemo = row(table(1), "EQTYACME        999abc", 0, 1, 9);
        for (Recorder.Bytes b : Arrays.asList(pastFields, longMemo)) {
            Recorder r = new Recorder();
            try {
                TableParser.acquire(client, securities, "", b.buffer()).execute(r);
                fail();
            } catch (BufferUnderflowException expected) {
            }
            // Only the memo row gets as far as a done record, yet both end the table update before
            // the exception leaves.
            assertEquals(b == longMemo, r.events.contains("record"));
            assertEquals("done SECURITIES", r.events.get(r.events.size() - 1));
        }
        // A section stream that is cut short also underflows in MultiParser.
        Recorder.Bytes section = new Recorder.Bytes().i(1, 1, 0);
        try {
            MultiParser.acquire(client, new Meta.Message[]{securities}, new String[]{""}, section.buffer()).execute(new Recorder());
            fail();
        } catch (BufferUnderflowException expected) {
        }
    }

}
