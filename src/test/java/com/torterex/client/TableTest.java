/*
 * Tests reading tables once with load. They check how each field type arrives, how scaled fields
 * get their decimals from SECURITIES, how selected boards narrow the rows, and that a reply can
 * still be read after a later request. Most tests read through a Recorder, which gathers rows,
 * events and columns. One test runs a parser with flags so that dates and times arrive as ints.
 */
package com.torterex.client;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class TableTest {

    @Test
    public void loadGivesEveryFieldType() throws Exception {
        Client client = Recorder.start();
        Recorder r = Recorder.run(client.load("SECURITIES", null));
        assertEquals(Arrays.asList("ACME", "BOLT", "BOND27"), r.column("SECCODE"));
        // The events show the table, each key field of a row, the decimals taken from it and the
        // end of the table.
        assertTrue(r.events.containsAll(Arrays.asList("table SECURITIES", "key SECBOARD=EQTY", "key SECCODE=ACME", "decimals 2", "done SECURITIES")));
        Map<String, Object> acme = r.rows.get(0);
        assertEquals("EQTY", acme.get("SECBOARD"));
        // A one-character field arrives as a Character and DECIMALS as an Integer.
        assertEquals('E', acme.get("INSTRTYPE"));
        assertEquals(2, acme.get("DECIMALS"));
        // Scaled prices use each row's own decimals: two for ACME, five for BOLT.
        assertEquals("250.15", r.value(0, "PREVPRICE"));
        assertEquals("0.02345", r.value(1, "PREVPRICE"));
        assertEquals("3.00", r.value(0, "FACEVALUE"));
        assertEquals("7.25", r.value(0, "YIELD"));
        // A blank date arrives as null; a set one is formatted year-month-day by default.
        assertNull(acme.get("MATDATE"));
        assertEquals("2027-02-03", r.value(2, "MATDATE"));
        assertEquals("09:30:00", r.value(0, "UPDATETIME"));
        assertEquals("Acme ordinary share", acme.get("REMARKS"));

        Recorder bond = new Recorder();
        // With both flags a date arrives as the int yyyymmdd and a time as hhmmss, so 2027-02-03
        // becomes 20270203 and 10:00:00 becomes 100000.
        client.load("SECURITIES", Collections.singletonMap("SECBOARD", "BNDS")).execute(bond, Parser.PARSE_DATE_AS_INT | Parser.PARSE_TIME_AS_INT);
        assertEquals(Arrays.asList("BOND27"), bond.column("SECCODE"));
        assertEquals(20270203, bond.rows.get(0).get("MATDATE"));
        assertEquals(100000, bond.rows.get(0).get("UPDATETIME"));
        client.close();
    }

    @Test
    public void scaledTableReadsSecuritiesFirst() throws Exception {
        Client client = Recorder.start();
        // A new client knows no decimals. Loading TRADES fills them from SECURITIES, and -1 is the
        // default the test passes for an unknown security.
        assertTrue(client.tickers().isEmpty());
        Recorder r = Recorder.run(client.load("TRADES", null));
        assertEquals(5, client.tickers().get("EQTY", "BOLT", -1));
        assertEquals(3, client.tickers().get("BNDS", "BOND27", -1));
        // Each price is scaled by its security's decimals: two, five and three.
        assertEquals(Arrays.asList("250.10", "0.02340", "101.150"), r.column("PRICE"));
        client.close();
    }

    @Test
    public void rowOfAnUnknownSecurityFails() throws Exception {
        // The client is given tickers that hold only BOND27, and the test expects the EQTY rows of
        // TRADES to find no decimals and the read to fail with API.UNKNOWN.
        Meta.Tickers tickers = new Meta.Tickers();
        tickers.set("BNDS", "BOND27", 3);
        Client client = new Client(tickers);
        client.start(Recorder.login("TRADER1", "secret1", "English"));
        Parser parser = client.load("TRADES", null);
        try {
            parser.execute(new Recorder());
            fail();
        } catch (ClientException e) {
            assertEquals(API.UNKNOWN, e.getCode());
        }
        client.close();
    }

    @Test
    public void selectedBoardsLimitLaterData() throws Exception {
        Client client = Recorder.start();
        // From here on only rows of the selected boards come back, so SECURITIES gives just the
        // one BNDS row.
        client.selectBoards(new HashSet<>(Arrays.asList("BNDS")));
        assertEquals(Arrays.asList("BNDS"), Recorder.run(client.load("SECURITIES", null)).column("SECBOARD"));
        client.close();
    }

    @Test
    public void copiedReplySurvivesTheNextRequest() throws Exception {
        Client client = Recorder.start();
        // The engine sends every reply through one buffer per connection, which the next reply
        // overwrites. Reading the first parser after the second request therefore checks that load
        // keeps its own copy.
        Parser first = client.load("SECURITIES", Collections.singletonMap("SECBOARD", "EQTY"));
        Parser second = client.load("SECURITIES", Collections.singletonMap("SECBOARD", "BNDS"));
        List<String> codes = Recorder.run(first).column("SECCODE");
        assertEquals(Arrays.asList("ACME", "BOLT"), codes);
        assertEquals(Arrays.asList("BOND27"), Recorder.run(second).column("SECCODE"));
        client.close();
    }

}
