/*
 * Tests that take a snapshot of a client's open tables and use it again. They read what the
 * snapshot lists, resume it on a second client through refresh, and open one table from it so that
 * only later changes arrive. The shared helper opens ORDERS and the EQTY.ACME order book, reads
 * their first replies and takes the snapshot. Orders placed after that then show up as changes
 * against it.
 */
package com.torterex.client;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class SnapshotTest {

    /**
     * Params of the EQTY.ACME order book, shared by the helper and the resume test; nothing writes
     * to it after the static block.
     */
    static final Map<String, Object> BOOK = new HashMap<>();
    static {
        BOOK.put("SECBOARD", "EQTY");
        BOOK.put("SECCODE", "ACME");
    }

    /** A client with ORDERS and the EQTY.ACME book open and read, and the snapshot of them. */
    static byte[] snapshot(Client client) throws ClientException {
        // ORDERS is opened first, and the info test expects the snapshot to list the tables in
        // that order.
        Recorder.run(client.open("ORDERS", null, false));
        Recorder.run(client.open("ORDERBOOK", BOOK, false));
        return client.getSnapshot();
    }

    @Test
    public void snapshotInfoListsTheOpenTables() throws Exception {
        Client client = Recorder.start();
        List<Client.SnapshotEntry> info = client.getSnapshotInfo(snapshot(client));
        assertEquals(2, info.size());
        assertEquals("ORDERS", info.get(0).name);
        assertEquals("    ", info.get(0).filter);
        assertEquals("ORDERBOOK", info.get(1).name);
        // The filter is the request's param text at fixed width: EQTY, then ACME padded to twelve
        // characters, while ORDERS has four blanks.
        assertEquals("EQTYACME        ", info.get(1).filter);
        client.close();
    }

    @Test
    public void setSnapshotResumesTheTablesThroughRefresh() throws Exception {
        Client first = Recorder.start();
        // Taken before the order is placed, so that order is a change against the snapshot.
        byte[] snapshot = snapshot(first);
        String number = TradingTest.place(first, "EQTY", "ACME", "B", "240.00", 1);
        first.close();

        // Resuming opens no SECURITIES: the second client takes the first one's decimals.
        Client second = new Client(first.tickers());
        second.start(Recorder.login("TRADER2", "secret2", "English"));
        second.setSnapshot(snapshot);
        Recorder r = Recorder.run(second.refresh());
        // One row comes from ORDERS and one book level from ORDERBOOK; the level carries no order
        // number.
        assertEquals(Arrays.asList(number, "null"), r.column("ORDERNO"));
        // Both rows carry 240.00, formatted with the two decimals in the tickers copied from the
        // first client.
        assertEquals(Arrays.asList("240.00", "240.00"), r.column("PRICE"));
        assertTrue(r.events.contains("switch EQTY.ACME"));
        // A table the snapshot already holds gives an empty parser when opened again with the same
        // params.
        assertTrue(second.open("ORDERS", null, false).empty());
        assertTrue(second.open("ORDERBOOK", BOOK, false).empty());
        try {
            second.setSnapshot(null);
            fail();
        } catch (NullPointerException expected) {
        }
        second.close();
    }

    @Test
    public void openFromSnapshotGivesOnlyTheChanges() throws Exception {
        Client first = Recorder.start();
        byte[] snapshot = snapshot(first);
        String number = TradingTest.place(first, "EQTY", "BOLT", "S", "0.02400", 10);
        first.close();

        Client second = Recorder.start();
        // Casting null picks the overload with a param map; the order placed after the snapshot is
        // the only row returned.
        assertEquals(Arrays.asList(number), Recorder.run(second.open("ORDERS", (Map<String, Object>) null, snapshot)).column("ORDERNO"));
        second.close();
        // A closed client can be started again with a new login.
        second.start(Recorder.login("TRADER1", "secret1", "English"));
        // The same open, through the overload that takes the filter text as the snapshot info
        // shows it.
        assertEquals(Arrays.asList(number), Recorder.run(second.open("ORDERS", "    ", snapshot)).column("ORDERNO"));
        second.close();
    }

}
