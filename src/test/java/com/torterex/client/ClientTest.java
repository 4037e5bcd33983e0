/*
 * Checks Client's handling of text. The parameter string always asks for compact traffic, the
 * response code is read from the leading parentheses, and firm and language come from a connection
 * report. It also checks the order in which refresh returns opened tables, with and without
 * reordering.
 */
package com.torterex.client;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class ClientTest {

    @Test
    public void paramsStringAlwaysAsksForCompactTraffic() {
        String eol = Client.Utils.END_OF_LINE;
        Map<String, String> params = new LinkedHashMap<>();
        params.put("accept", "Quotes");
        params.put("UserId", null);
        // The lowercase accept key is written as Accept with CompactTraffic,NewStructure added
        // after a comma; a null value prints as null, and the map's order is kept.
        assertEquals("Accept=Quotes,CompactTraffic,NewStructure" + eol + "UserId=null" + eol, Client.Utils.buildParamsString(params));
        params.put("accept", "");
        // An empty Accept gets the two flags with no leading comma.
        assertEquals("Accept=CompactTraffic,NewStructure" + eol + "UserId=null" + eol, Client.Utils.buildParamsString(params));
        params.remove("accept");
        // When there is no Accept entry, one is added after all other params.
        assertEquals("UserId=null" + eol + "Accept=CompactTraffic,NewStructure" + eol, Client.Utils.buildParamsString(params));
    }

    @Test
    public void responseCodeIsTheLeadingNumber() {
        assertEquals(123, Client.getResponseCode("(123) text"));
        assertEquals(-5, Client.getResponseCode("(-5)x"));
        // Each of these gives 0: null, empty or non-numeric parentheses, a number beyond the int
        // range, no opening parenthesis and no closing one.
        for (String none : new String[]{null, "()", "(abc) text", "(99999999999)", "123", "(5"}) {
            assertEquals(0, Client.getResponseCode(none));
        }
    }

    @Test
    public void firmMarkerPastTheStartGivesLanguageAndFirm() throws Exception {
        Client client = Recorder.start();
        // A marker at the very start of the report is ignored, so the firm set by start stays.
        client.analyzeConnectionReport("firm: AAA");
        assertEquals("MC0001", client.getFirmID());
        // The escaped marker sets language ru; the firm is the text after it with leading spaces
        // dropped, up to the comma.
        client.analyzeConnectionReport("(0) Готово, \u0444\u0438\u0440\u043c\u0430:  MC01_00, ok");
        assertEquals("ru", client.getLanguage());
        assertEquals("MC01_00", client.getFirmID());
        // A report with no marker leaves the firm unchanged.
        client.analyzeConnectionReport("(0) no marker");
        assertEquals("MC01_00", client.getFirmID());
        client.close();
    }

    /** Each section's table (B for the book, else its first letter), for each of count refreshes. */
    static List<String> refreshes(Client client, int count) throws ClientException {
        Map<String, Object> book = new LinkedHashMap<>();
        book.put("SECBOARD", "EQTY");
        book.put("SECCODE", "ACME");
        for (String table : new String[]{"ORDERS", "ORDERBOOK", "TRADES"}) {
            // Opens the tables in the order O, B, T; only the book takes a board and code filter.
            Recorder.run(client.open(table, "ORDERBOOK".equals(table) ? book : null, false));
        }
        List<String> result = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            StringBuilder order = new StringBuilder();
            for (String event : Recorder.run(client.refresh()).events) {
                // "table " is six characters long, so charAt(6) is the table's first letter;
                // ORDERBOOK ends in BOOK and is written as B.
                if (event.startsWith("table ")) order.append(event.endsWith("BOOK") ? 'B' : event.charAt(6));
            }
            result.add(order.toString());
        }
        client.close();
        return result;
    }

    @Test
    public void refreshReordersOrdersAndTrades() throws Exception {
        List<String> expected = new ArrayList<>();
        // Odd refreshes give OBT and even ones TBO, except the 7th (BOT) and the 14th (BTO), whose
        // checks come first. So n=2 gives TBO and n=14 gives BTO.
        for (int n = 1; n <= 14; n++) expected.add(n == 7 ? "BOT" : n == 14 ? "BTO" : n % 2 == 0 ? "TBO" : "OBT");
        assertEquals(expected, refreshes(Recorder.start(), 14));

        Client.Options options = new Client.Options();
        // With reordering off, every refresh keeps the opening order OBT.
        options.setReorderRefresh(false);
        Client client = new Client(options);
        client.start(Recorder.login("TRADER1", "secret1", "English"));
        assertEquals(Arrays.asList("OBT", "OBT"), refreshes(client, 2));
    }

}
