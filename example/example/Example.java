/*
 * Runs one session against the engine: it logs in with a user, password and language map, lists
 * the market's tables, fetches securities and opens the orders and one order book, places a buy
 * and a sell order, withdraws the sell by the order number in its extended report, refreshes the
 * open tables and prints what the snapshot holds. Printer takes every table through the Binder and
 * Filler callbacks and prints each record as field=value pairs on one line.
 */
package example;

import com.torterex.client.Binder;
import com.torterex.client.Client;
import com.torterex.client.Filler;
import com.torterex.client.Meta;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A caller's program: connects to the engine as the sample user, reads tables, trades, refreshes,
 * takes a snapshot and closes. Run it against the stand-in with the README's example command.
 */
public class Example {

    /** Prints each row as field=value. */
    static class Printer implements Binder, Filler {
        /**
         * Holds the text of the current record; it is cleared when each record starts and printed
         * when the record is done, so each line shows one record.
         */
        private final StringBuilder row = new StringBuilder();
        public Filler getFiller(Meta.Message table) { return this; }
        public boolean initTableUpdate(Meta.Message table) { System.out.println(table.name() + ":"); return true; }
        public void doneTableUpdate(Meta.Message table) { }
        public boolean initRecordUpdate(Meta.Message table) { row.setLength(0); return true; }
        public void doneRecordUpdate(Meta.Message table) { System.out.println(row); }
        /**
         * setRecordDecimals below ignores its argument, so this always reports zero decimals.
         */
        public int getRecordDecimals() { return 0; }
        public void setRecordDecimals(int decimals) { }
        /**
         * Keys are not printed here; the parser tests show that key fields also reach
         * setFieldValue, so they still appear in the row.
         */
        public void setKeyValue(Meta.Field field, Object value) { }
        public void setFieldValue(Meta.Field field, Object value) { row.append(' ').append(field.name()).append('=').append(value); }
        public void switchOrderbook(Meta.Message table, Meta.Ticker ticker) { System.out.println(" book " + ticker); }
    }

    static Map<String, Object> order(String side, String price, int quantity) {
        Map<String, Object> params = new HashMap<>();
        params.put("SECBOARD", "EQTY");
        params.put("SECCODE", "ACME");
        params.put("BUYSELL", side);
        // Built from text so the price keeps its written scale: 249.50 has scale 2.
        params.put("PRICE", new BigDecimal(price));
        params.put("QUANTITY", quantity);
        return params;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> login = new LinkedHashMap<>();
        login.put("UserId", "TRADER1");
        login.put("Password", "secret1");
        login.put("Language", "English");
        Printer printer = new Printer();
        // Try-with-resources closes the client even when a call inside throws.
        try (Client client = new Client()) {
            client.start(login);
            System.out.println("Connected as " + client.getUserID() + " of firm " + client.getFirmID());
            for (Meta.Message table : client.getMarketInfo().tables()) System.out.println("Table " + table.name());

            client.load("SECURITIES", null).execute(printer);
            client.open("ORDERS", null, false).execute(printer);
            Map<String, Object> book = new HashMap<>();
            book.put("SECBOARD", "EQTY");
            book.put("SECCODE", "ACME");
            client.open("ORDERBOOK", book, false).execute(printer);

            // execute is used for its message only; perform below returns an extended report whose
            // entries carry the reply params.
            System.out.println(client.execute("ORDER", order("B", "249.50", 10)).message);
            Client.ExtendedReport placed = client.perform("ORDER", order("S", "251.00", 5));
            System.out.println(placed.message);
            Map<String, Object> withdraw = new HashMap<>();
            // The order number comes back as text in the first entry's params; get(0) throws when
            // there are no entries, and Long.valueOf throws NumberFormatException when the number
            // is missing or not numeric.
            withdraw.put("ORDERNO", Long.valueOf(placed.entries.get(0).params.get("ORDERNO")));
            System.out.println(client.perform("WITHDRAW", withdraw).message);

            System.out.println("Refresh:");
            // Sends the changes of the tables opened above through the same printer.
            client.refresh().execute(printer);

            for (Client.SnapshotEntry entry : client.getSnapshotInfo(client.getSnapshot())) {
                System.out.println("Snapshot holds " + entry.name + " [" + entry.filter + "]");
            }
        }
    }

}
