/*
 * Tests transactions and table refresh. They cover placing and withdrawing orders, the engine's
 * rejections, which rows refresh sends after each change, and how the order book sums active
 * orders by side and price. The helpers build ORDER params, place one order and return its number
 * from the extended report, and withdraw any number of orders in one WITHDRAW transaction. Tests
 * open tables first, change orders through transactions, then read refresh to see only what
 * changed.
 */
package com.torterex.client;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

public class TradingTest {

    static Map<String, Object> order(String board, String code, String side, String price, int quantity) {
        Map<String, Object> params = new HashMap<>();
        params.put("SECBOARD", board);
        params.put("SECCODE", code);
        params.put("BUYSELL", side);
        // The engine takes PRICE as an integer count of the security's smallest units and divides
        // it by that security's decimals.
        params.put("PRICE", new BigDecimal(price));
        params.put("QUANTITY", quantity);
        return params;
    }

    /** Places an order and gives its number. */
    static String place(Client client, String board, String code, String side, String price, int quantity) throws ClientException {
        Client.ExtendedReport report = client.perform("ORDER", order(board, code, side, price, quantity));
        assertTrue(report.message, report.success);
        // The engine puts the new number in the first entry's ORDERNO param.
        return report.entries.get(0).params.get("ORDERNO");
    }

    static Client.ExtendedReport withdraw(Client client, Object... numbers) throws ClientException {
        // The numbers go as one array under ORDERNO, so one transaction handles them all. The
        // engine strips leading zeros before matching, and if any number is not an active order it
        // withdraws none.
        return client.perform("WITHDRAW", Collections.singletonMap("ORDERNO", numbers));
    }

    @Test
    public void orderIsPlacedWithItsPriceScaled() throws Exception {
        Client client = Recorder.start();
        Client.Report report = client.execute("ORDER", order("EQTY", "BOLT", "B", "0.02311", 1000));
        assertTrue(report.success);
        // Takes the number from the report text: "(0) Order 7 placed" becomes "0 7" once
        // non-digits turn into spaces and the ends are trimmed, and the second token is 7.
        String number = report.message.replaceAll("\\D+", " ").trim().split(" ")[1];
        Recorder orders = Recorder.run(client.load("ORDERS", null));
        int row = orders.column("ORDERNO").indexOf(number);
        // BOLT has five decimals, so the price travels as 2311 and comes back from ORDERS as
        // 0.02311.
        assertEquals("0.02311", orders.value(row, "PRICE"));
        assertEquals("1000", orders.value(row, "BALANCE"));

        // An unknown security, then a zero quantity; the engine rejects each with a report that
        // starts with the TRANSREJECTED code in brackets, which getResponseCode reads back.
        for (Map<String, Object> bad : Arrays.asList(order("EQTY", "NONE", "B", "1", 1), order("EQTY", "ACME", "B", "250", 0))) {
            report = client.execute("ORDER", bad);
            assertFalse(report.success);
            assertEquals(API.TRANSREJECTED, Client.getResponseCode(report.message));
        }
        client.close();
    }

    @Test
    public void performGivesAnEntryForEachOrder() throws Exception {
        Client client = Recorder.start();
        String first = place(client, "EQTY", "ACME", "S", "251.00", 1);
        String second = place(client, "EQTY", "ACME", "S", "251.50", 1);
        Client.ExtendedReport report = withdraw(client, Integer.valueOf(first), Integer.valueOf(second));
        assertTrue(report.success);
        // There is one entry per withdrawn order, in the order the numbers were given.
        assertEquals(2, report.entries.size());
        assertEquals(first, report.entries.get(0).params.get("ORDERNO"));
        assertEquals(second, report.entries.get(1).params.get("ORDERNO"));
        // An order already withdrawn is no longer active, so withdrawing it again fails.
        assertFalse(withdraw(client, Integer.valueOf(first)).success);
        client.close();
    }

    @Test
    public void refreshGivesWhatChanged() throws Exception {
        Client client = Recorder.start();
        // Kept so that the test can close this request later and see ORDERS leave refresh.
        Parser orders = client.open("ORDERS", null, false);
        Recorder.run(orders);
        assertEquals(3, Recorder.run(client.open("TRADES", null, false)).rows.size());

        String first = place(client, "EQTY", "ACME", "B", "249.00", 2);
        String second = place(client, "EQTY", "ACME", "B", "248.00", 3);
        // Refresh sends only the two new orders; TRADES is still listed although it had no change.
        Recorder r = Recorder.run(client.refresh());
        assertEquals(Arrays.asList(first, second), r.column("ORDERNO"));
        assertEquals(Arrays.asList("249.00", "248.00"), r.column("PRICE"));
        assertTrue(r.events.contains("table TRADES"));

        withdraw(client, Integer.valueOf(first));
        r = new Recorder();
        r.newRecords = false;
        client.refresh().execute(r);
        assertEquals(1, r.rows.size());
        assertEquals(first, r.value(0, "ORDERNO"));
        assertEquals("W", r.value(0, "STATUS"));
        // A changed record comes with only its key and changed fields, so here just ORDERNO and
        // STATUS.
        assertEquals(2, r.rows.get(0).size());

        // Opening a table that is already open gives an empty parser.
        assertTrue(client.open("ORDERS", null, false).empty());

        // The function orders the requests before refresh reads them; reversing by table name puts
        // TRADES ahead of ORDERS.
        r = Recorder.run(client.refresh(list -> list.sort(Comparator.comparing((Client.Request q) -> q.source().name()).reversed())));
        assertTrue(r.events.contains("table ORDERS"));
        assertTrue(r.events.indexOf("table TRADES") < r.events.indexOf("table ORDERS"));

        ((Client.Request) orders).close();
        r = Recorder.run(client.refresh());
        assertFalse(r.events.contains("table ORDERS"));
        assertTrue(r.events.contains("table TRADES"));
        client.close();
    }

    @Test
    public void orderbookGivesEachSideAndPrice() throws Exception {
        Client client = Recorder.start();
        Map<String, Object> book = new HashMap<>();
        book.put("SECBOARD", "BNDS");
        book.put("SECCODE", "BOND27");
        // The book for BOND27 starts with no rows.
        assertEquals(0, Recorder.run(client.open("ORDERBOOK", book, false)).rows.size());
        String a = place(client, "BNDS", "BOND27", "B", "101.200", 3);
        String b = place(client, "BNDS", "BOND27", "S", "101.500", 2);
        String c = place(client, "BNDS", "BOND27", "B", "101.200", 4);

        Recorder r = Recorder.run(client.refresh());
        assertEquals(Arrays.asList("table ORDERBOOK", "switch BNDS.BOND27"), r.events.subList(0, 2));
        // Sells come before buys and prices run high to low. Orders a and c share side and price,
        // so their 3 and 4 sum to one level of 7.
        assertEquals(Arrays.asList("S", "B"), r.column("BUYSELL"));
        assertEquals(Arrays.asList("101.500", "101.200"), r.column("PRICE"));
        assertEquals(Arrays.asList("2", "7"), r.column("QUANTITY"));

        withdraw(client, Integer.valueOf(a), Integer.valueOf(b), Integer.valueOf(c));
        r = Recorder.run(client.refresh());
        // With all three withdrawn the book is empty. The engine sends one row of board and code
        // for it, which shows only as the switch event and adds no row.
        assertEquals(Arrays.asList("table ORDERBOOK", "switch BNDS.BOND27", "done ORDERBOOK"), r.events);
        assertTrue(r.rows.isEmpty());
        client.close();
    }

}
