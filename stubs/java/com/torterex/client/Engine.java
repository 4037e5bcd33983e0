/*
 * Engine stand-in (stubs/, not part of the library). The trading engine and its native library
 * libmtejni can't be had here: stubs/mtejni.c builds into a libmtejni.so that forwards each native
 * of API to the static method of the same name and descriptor below. This class keeps the engine's
 * state in memory (the sample market read from stubs/market.txt, or the file that the system
 * property mte.stub.market names; connections, open tables and orders) and computes every reply
 * from the request and that state, in the byte formats that Meta and Parser read.
 */
package com.torterex.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Every entry point is static and synchronized, and all of them share one in-memory state. The
 * static initializer reads the market file into Item trees and encodes them once into the
 * structure bytes. Each login adds a Connection, which keeps the tables opened on it and the queue
 * that MTEAddTable fills. Each table reply comes from changes: it recomputes the table's rows,
 * filtered by the selected boards and the params or built from the active ORDERS rows for an order
 * book, groups them by key, writes only the groups that differ from those last sent, and then
 * stores them as sent. MTERefresh drains the queue in the order the tables were added. ORDER
 * appends a row to ORDERS, and every other transaction withdraws orders, so later replies for
 * those tables report the change.
 */
final class Engine {

    private static final Charset WIN1251 = Charset.forName("windows-1251");
    private static final List<String> TYPES = List.of("Char", "Integer", "Fixed", "Float", "Date", "Time", "FloatPoint", "Memo");
    private static final List<String> KINDS = List.of("Check", "Group", "Combo");
    private static final int KEY = 0x01, VAR_BLOCK = 0x08, SHARP = 0x80, ORDERBOOK = 0x04;
    private static final Map<String, String> FIRM_MARKERS = Map.of(
        "English", "firm:", "Russian", "\u0444\u0438\u0440\u043c\u0430:", "Ukrainian", "\u0444i\u0440\u043c\u0430:");

    /** The market, an enumeration, a table, a transaction or a field, as the data file gives it. */
    static final class Item {
        String name, caption, type, enumeration, defaults = "";
        int size, kind, flags, decimals;
        boolean table;
        final List<String[]> items = new ArrayList<>();
        final List<Item> params = new ArrayList<>(), output = new ArrayList<>();
        final List<String[]> rows = new ArrayList<>();

        Item(String name, String caption) {
            this.name = name;
            this.caption = caption;
        }

        int index(String field) {
            for (int i = 0; i < output.size(); i++) if (output.get(i).name.equals(field)) return i;
            return -1;
        }
    }

    /** A table opened on a connection, with the rows it has been sent, grouped by key or book. */
    static final class Open implements Serializable {
        final int handle;
        final String name, params;
        LinkedHashMap<String, List<String[]>> sent = new LinkedHashMap<>();

        Open(int handle, String name, String params) {
            this.handle = handle;
            this.name = name;
            this.params = params;
        }
    }

    static final class Connection {
        final int handle;
        final String user, firm, report;
        Set<String> boards;
        final Map<Integer, Open> tables = new LinkedHashMap<>();
        final List<int[]> added = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.allocateDirect(1 << 16);

        Connection(int handle, String user, String firm, String report) {
            this.handle = handle;
            this.user = user;
            this.firm = firm;
            this.report = report;
        }

        /** Every reply goes through the connection's one direct buffer, which the next overwrites. */
        ByteBuffer send(Out out) {
            if (buffer.capacity() < out.size()) buffer = ByteBuffer.allocateDirect(out.size());
            ByteBuffer b = buffer.duplicate();
            b.clear();
            b.put(out.toByteArray()).flip();
            return b;
        }
    }

    /** Little-endian ints and windows-1251 strings. */
    static final class Out extends ByteArrayOutputStream {
        void integer(int v) {
            for (int i = 0; i < 4; i++) write(v >> (8 * i));
        }

        void text(String s) {
            writeBytes(s.getBytes(WIN1251));
        }

        void str(String s) {
            integer(s.getBytes(WIN1251).length);
            text(s);
        }

        void caption(String caption) {
            String[] parts = caption.split(";");
            integer(parts.length);
            for (String part : parts) str(part);
        }

        void head(Item item) {
            str(item.name);
            caption(item.caption);
            caption(item.caption);
        }
    }

    private static Item market;
    private static String setNumber;
    private static final Map<String, String[]> users = new HashMap<>();
    private static final List<Item> enumerations = new ArrayList<>();
    private static final Map<String, Item> tables = new LinkedHashMap<>(), transactions = new LinkedHashMap<>();
    private static final Map<Integer, Connection> connections = new HashMap<>();
    private static byte[] structure;
    private static int lastHandle, lastTable, lastOrder;

    static {
        try {
            load(Files.readAllLines(Path.of(System.getProperty("mte.stub.market", "stubs/market.txt")), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void load(List<String> lines) {
        Item current = null;
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] c = line.split("\\|", -1);
            switch (c[0]) {
                case "MARKET":
                    market = new Item(c[1], c[3]);
                    setNumber = c[2];
                    break;
                case "USER":
                    users.put(c[1], c);
                    break;
                case "ENUM":
                    current = new Item(c[1], c[4]);
                    current.size = Integer.parseInt(c[2]);
                    current.kind = KINDS.indexOf(c[3]);
                    enumerations.add(current);
                    break;
                case "ITEM":
                    current.items.add(new String[]{c[1], c[2]});
                    break;
                case "TABLE":
                    current = new Item(c[1], c[3]);
                    current.flags = Integer.parseInt(c[2]);
                    current.table = true;
                    tables.put(c[1], current);
                    break;
                case "TRANSACTION":
                    current = new Item(c[1], c[2]);
                    transactions.put(c[1], current);
                    break;
                case "PARAM":
                case "FIELD": {
                    Item f = new Item(c[1], c[7]);
                    f.type = c[2];
                    f.size = Integer.parseInt(c[3]);
                    f.decimals = Integer.parseInt(c[4]);
                    f.flags = Integer.parseInt(c[5]);
                    f.enumeration = c[6];
                    if (c[0].equals("PARAM")) {
                        f.defaults = c[8];
                        current.params.add(f);
                    } else {
                        current.output.add(f);
                    }
                    break;
                }
                case "ROW": {
                    String[] row = Arrays.copyOfRange(c, 2, c.length);
                    for (int i = 0; i < row.length; i++) if (row[i].isEmpty()) row[i] = null;
                    tables.get(c[1]).rows.add(row);
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unknown line in the sample market: " + line);
            }
        }
        structure = structure();
    }

    /** The market in the layout of version 0x105 (localized, version 5). */
    private static byte[] structure() {
        Out out = new Out();
        out.head(market);
        out.str(setNumber);
        out.integer(enumerations.size());
        for (Item e : enumerations) {
            out.head(e);
            out.integer(e.size);
            out.integer(e.kind);
            out.integer(e.items.size());
            for (String[] item : e.items) {
                out.str(item[0]);
                out.caption(item[1]);
                out.caption(item[1]);
            }
        }
        for (Map<String, Item> messages : List.of(tables, transactions)) {
            out.integer(messages.size());
            for (Item m : messages.values()) {
                out.head(m);
                out.integer(0);
                if (m.table) out.integer(m.flags);
                fields(out, m.params, true);
                if (m.table) fields(out, m.output, false);
            }
        }
        return out.toByteArray();
    }

    private static void fields(Out out, List<Item> fields, boolean params) {
        out.integer(fields.size());
        for (Item f : fields) {
            out.head(f);
            out.integer(f.size);
            out.integer(TYPES.indexOf(f.type));
            out.integer(f.decimals);
            out.integer(f.flags);
            out.str(f.enumeration);
            if (params) out.str(f.defaults);
        }
    }

    private static Connection connection(int handle) throws ClientException {
        Connection c = connections.get(handle);
        if (c == null) throw new ClientException(API.INVALIDHANDLE, "Invalid connection handle " + handle);
        return c;
    }

    private static Connection login(String params) throws ClientException {
        Map<String, String> p = new HashMap<>();
        for (String line : params.split("\\R")) {
            int eq = line.indexOf('=');
            if (eq > 0) p.put(line.substring(0, eq), line.substring(eq + 1));
        }
        String[] user = users.get(p.get("UserId"));
        if (user == null || !user[2].equals(p.get("Password"))) throw new ClientException(API.LOGON, "Wrong user id or password");
        String marker = FIRM_MARKERS.getOrDefault(p.get("Language"), "firm:");
        Connection c = new Connection(++lastHandle, user[1], user[3], "(0) Connected as " + user[1] + ", " + marker + " " + user[3]);
        connections.put(c.handle, c);
        return c;
    }

    static synchronized API.MTEConnectResult MTEConnect(String params) throws ClientException {
        Connection c = login(params);
        return new API.MTEConnectResult(c.handle, c.report);
    }

    static synchronized API.MTEExecTransExResult MTEConnectEx(String params) throws ClientException {
        Connection c = login(params);
        Map<String, String> reply = new LinkedHashMap<>();
        reply.put("USERID", c.user);
        reply.put("FIRMID", c.firm);
        return new API.MTEExecTransExResult(c.handle, c.report, List.of(new API.MTEExecTransExResult.Reply(API.OK, 0, "Connected", reply)));
    }

    static synchronized void MTEDisconnect(int handle) {
        connections.remove(handle);
    }

    static synchronized API.ServerInfo MTEGetServInfo(int handle) throws ClientException {
        Connection c = connection(handle);
        return new API.ServerInfo(c.handle, 'S', c.user);
    }

    static synchronized int MTEConnectionStatus(int handle) {
        return connections.containsKey(handle) ? API.OK : API.NOTCONNECTED;
    }

    /**
     * The version argument is never read: this stub always answers with the localized version 5
     * layout, whereas the engine builds the structure in the version it is asked for.
     */
    static synchronized API.MTEStructureResult MTEStructure(int handle, int version) throws ClientException {
        connection(handle);
        return new API.MTEStructureResult(API.STRUCTURE_LOCALIZATION | API.STRUCTURE_VERSION_5, structure.clone());
    }

    static synchronized String MTESelectBoards(int handle, String boards) throws ClientException {
        connection(handle).boards = new HashSet<>(Arrays.asList(boards.split(",")));
        return "(0) Boards selected: " + boards;
    }

    /** The request text without its trailing zero byte. */
    private static String text(byte[] request) {
        String s = new String(request, WIN1251);
        return s.endsWith("\0") ? s.substring(0, s.length() - 1) : s;
    }

    /** Each param's values, blank as "": one, or one per item of the variable block. */
    private static Map<String, List<String>> decode(List<Item> fields, String text) {
        Map<String, List<String>> values = new HashMap<>();
        int fixed = 0, block = 0;
        for (Item f : fields) {
            values.put(f.name, new ArrayList<>());
            if ((f.flags & VAR_BLOCK) != 0) block += f.size;
            else fixed += f.size;
        }
        int items = block == 0 ? 0 : (text.length() - fixed) / block;
        int pos = 0;
        for (int i = 0; i < fields.size(); i++) {
            boolean repeated = (fields.get(i).flags & VAR_BLOCK) != 0;
            int end = i;
            if (repeated) {
                while (end + 1 < fields.size() && (fields.get(end + 1).flags & VAR_BLOCK) != 0) end++;
            }
            for (int n = repeated ? items : 1; n > 0; n--) {
                for (int j = i; j <= end; j++) {
                    Item f = fields.get(j);
                    values.get(f.name).add(text.substring(pos, pos + f.size).trim());
                    pos += f.size;
                }
            }
            i = end;
        }
        return values;
    }

    private static Open open(Connection c, String name, byte[] request) throws ClientException {
        if (!tables.containsKey(name)) throw new ClientException(API.WRONGPARAM, "Unknown table " + name);
        Open o = new Open(++lastTable, name, text(request));
        c.tables.put(o.handle, o);
        return o;
    }

    private static ByteBuffer reply(Connection c, Open o) {
        Out out = new Out();
        out.integer(o.handle);
        changes(c, o, out);
        return c.send(out);
    }

    static synchronized API.MTEOpenTableResult MTEOpenTable(int handle, String name, byte[] request, boolean streamed) throws ClientException {
        Connection c = connection(handle);
        Open o = open(c, name, request);
        return new API.MTEOpenTableResult(o.handle, reply(c, o));
    }

    static synchronized API.MTEOpenTableResult MTEOpenTableFromSnapshot(int handle, String name, byte[] request, byte[] snapshot) throws ClientException {
        Connection c = connection(handle);
        Open o = open(c, name, request);
        for (Open s : snapshot(snapshot)) {
            if (s.name.equals(o.name) && s.params.equals(o.params)) o.sent = s.sent;
        }
        return new API.MTEOpenTableResult(o.handle, reply(c, o));
    }

    private static Open table(Connection c, int table) throws ClientException {
        Open o = c.tables.get(table);
        if (o == null) throw new ClientException(API.INVALIDHANDLE, "Invalid table handle " + table);
        return o;
    }

    static synchronized void MTECloseTable(int handle, int table) throws ClientException {
        Connection c = connection(handle);
        c.tables.remove(table(c, table).handle);
    }

    static synchronized void MTEAddTable(int handle, int table, int request) throws ClientException {
        Connection c = connection(handle);
        c.added.add(new int[]{table(c, table).handle, request});
    }

    static synchronized Object MTERefresh(int handle) throws ClientException {
        Connection c = connection(handle);
        Out out = new Out();
        out.integer(c.added.size());
        for (int[] added : c.added) {
            out.integer(added[1]);
            changes(c, table(c, added[0]), out);
        }
        c.added.clear();
        return c.send(out);
    }

    static synchronized byte[] MTEGetSnapshot(int handle) throws ClientException {
        Out out = new Out();
        try (ObjectOutputStream s = new ObjectOutputStream(out)) {
            s.writeObject(new ArrayList<>(connection(handle).tables.values()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private static List<Open> snapshot(byte[] snapshot) throws ClientException {
        try (ObjectInputStream s = new ObjectInputStream(new ByteArrayInputStream(snapshot))) {
            return (List<Open>) s.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new ClientException(API.WRONGPARAM, e);
        }
    }

    static synchronized List<API.MTESnapshotRequest> MTEGetSnapshotInfo(int handle, byte[] snapshot) throws ClientException {
        connection(handle);
        List<API.MTESnapshotRequest> result = new ArrayList<>();
        for (Open o : snapshot(snapshot)) result.add(new API.MTESnapshotRequest(o.handle, o.name, o.params));
        return result;
    }

    static synchronized void MTESetSnapshot(int handle, byte[] snapshot) throws ClientException {
        Connection c = connection(handle);
        for (Open o : snapshot(snapshot)) c.tables.put(o.handle, o);
    }

    /** The table's rows now, less those of unselected boards and those its params filter out. */
    private static List<String[]> rows(Connection c, Item t, String params) {
        Map<String, List<String>> filter = decode(t.params, params);
        int board = t.index("SECBOARD");
        List<String[]> result = new ArrayList<>();
        for (String[] row : (t.flags & ORDERBOOK) != 0 ? book(t) : t.rows) {
            boolean match = board < 0 || c.boards == null || c.boards.contains(row[board]);
            for (Item p : t.params) {
                String value = filter.get(p.name).get(0);
                int i = t.index(p.name);
                if (!value.isEmpty() && i >= 0 && !value.equals(row[i])) match = false;
            }
            if (match) result.add(row);
        }
        return result;
    }

    /** The order book rows: the active orders' balance summed per board, code, side and price. */
    private static List<String[]> book(Item t) {
        Item orders = tables.get("ORDERS");
        Map<String, String[]> levels = new HashMap<>();
        for (String[] o : orders.rows) {
            if (!"O".equals(o[orders.index("STATUS")])) continue;
            String[] row = new String[t.output.size()];
            for (int i = 0; i < row.length - 1; i++) row[i] = o[orders.index(t.output.get(i).name)];
            String[] level = levels.computeIfAbsent(String.join("|", row), k -> row);
            long quantity = level[level.length - 1] == null ? 0 : Long.parseLong(level[level.length - 1]);
            level[level.length - 1] = String.valueOf(quantity + Long.parseLong(o[orders.index("BALANCE")]));
        }
        List<String[]> result = new ArrayList<>(levels.values());
        result.sort(Comparator.<String[], String>comparing(r -> r[0]).thenComparing(r -> r[1])
            .thenComparing(r -> r[2], Comparator.reverseOrder()).thenComparing(r -> new BigDecimal(r[3]), Comparator.reverseOrder()));
        return result;
    }

    /** Rows are grouped by their key fields, or in an order book by its first two fields. */
    private static String key(Item t, String[] row) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < row.length; i++) {
            if ((t.flags & ORDERBOOK) != 0 ? i < 2 : (t.output.get(i).flags & KEY) != 0) b.append(row[i]).append('|');
        }
        return b.toString();
    }

    /**
     * Writes the row count and the rows that changed since the table was last sent: a new record
     * whole, a changed one as its key and changed fields, a changed book whole and a book that
     * became empty as one row of its first two fields.
     */
    private static void changes(Connection c, Open o, Out out) {
        Item t = tables.get(o.name);
        boolean books = (t.flags & ORDERBOOK) != 0;
        LinkedHashMap<String, List<String[]>> now = new LinkedHashMap<>();
        for (String[] row : rows(c, t, o.params)) now.computeIfAbsent(key(t, row), k -> new ArrayList<>()).add(row.clone());
        Out rows = new Out();
        int count = 0;
        for (Map.Entry<String, List<String[]>> e : now.entrySet()) {
            List<String[]> before = o.sent.get(e.getKey());
            if (before != null && Arrays.deepEquals(before.toArray(), e.getValue().toArray())) continue;
            for (String[] row : e.getValue()) {
                Set<Integer> only = null;
                if (before != null && !books) {
                    only = new HashSet<>();
                    for (int i = 0; i < row.length; i++) {
                        if ((t.output.get(i).flags & KEY) != 0 || !Objects.equals(row[i], before.get(0)[i])) only.add(i);
                    }
                }
                row(rows, t, row, only);
                count++;
            }
        }
        if (books) {
            for (Map.Entry<String, List<String[]>> e : o.sent.entrySet()) {
                if (now.containsKey(e.getKey())) continue;
                row(rows, t, e.getValue().get(0), Set.of(0, 1));
                count++;
            }
        }
        o.sent = now;
        out.integer(count);
        out.writeBytes(rows.toByteArray());
    }

    /** One row: every field when only is null, else the fields whose indices it holds. */
    private static void row(Out out, Item t, String[] row, Set<Integer> only) {
        Out data = new Out();
        List<Integer> fields = new ArrayList<>();
        for (int i = 0; i < row.length; i++) {
            if (only != null && !only.contains(i)) continue;
            fields.add(i);
            value(data, t.output.get(i), row[i], decimals(t, row));
        }
        out.write(only == null ? 0 : fields.size());
        out.integer(data.size());
        if (only != null) for (int i : fields) out.write(i);
        out.writeBytes(data.toByteArray());
    }

    /** A row's decimals: its DECIMALS field, else those of its security. */
    private static int decimals(Item t, String[] row) {
        int d = t.index("DECIMALS");
        if (d >= 0) return Integer.parseInt(row[d]);
        Integer decimals = security(row[t.index("SECBOARD")], row[t.index("SECCODE")]);
        return decimals == null ? 0 : decimals;
    }

    private static Integer security(String board, String code) {
        Item securities = tables.get("SECURITIES");
        for (String[] row : securities.rows) {
            if (row[securities.index("SECBOARD")].equals(board) && row[securities.index("SECCODE")].equals(code)) {
                return Integer.valueOf(row[securities.index("DECIMALS")]);
            }
        }
        return null;
    }

    /** Digits right-aligned and zero-padded to size, after the sign. */
    private static String digits(String s, int size) {
        String sign = s.startsWith("-") ? "-" : "";
        return sign + "0".repeat(Math.max(0, size - s.length())) + s.substring(sign.length());
    }

    private static void value(Out data, Item f, String v, int decimals) {
        if (v == null) {
            if ((f.flags & SHARP) != 0) data.text("#");
            else data.text(f.type.equals("Memo") ? digits("0", f.size) : " ".repeat(f.size));
            return;
        }
        switch (f.type) {
            case "Char":
                data.text(String.format("%-" + f.size + "s", v));
                break;
            case "Memo":
                data.text(digits(String.valueOf(v.length()), f.size) + v);
                break;
            case "Fixed":
                data.text(digits(new BigDecimal(v).setScale(f.decimals).unscaledValue().toString(), f.size));
                break;
            case "Float":
                data.text(digits(new BigDecimal(v).setScale(decimals).unscaledValue().toString(), f.size));
                break;
            default:
                data.text(digits(v, f.size));
                break;
        }
    }

    static synchronized API.MTEExecTransResult MTEExecTrans(int handle, String name, byte[] request) throws ClientException {
        API.MTEExecTransExResult result = MTEExecTransEx(handle, name, request);
        return new API.MTEExecTransResult(result.result, result.report);
    }

    static synchronized API.MTEExecTransExResult MTEExecTransEx(int handle, String name, byte[] request) throws ClientException {
        connection(handle);
        Item t = transactions.get(name);
        if (t == null) throw new ClientException(API.WRONGPARAM, "Unknown transaction " + name);
        Map<String, List<String>> params = decode(t.params, text(request));
        List<API.MTEExecTransExResult.Reply> replies = new ArrayList<>();
        String refusal = name.equals("ORDER") ? order(params, replies) : withdraw(params.get("ORDERNO"), replies);
        if (refusal != null) return new API.MTEExecTransExResult(API.TRANSREJECTED, "(" + API.TRANSREJECTED + ") " + refusal, null);
        List<String> texts = new ArrayList<>();
        for (API.MTEExecTransExResult.Reply reply : replies) texts.add(reply.msgText);
        return new API.MTEExecTransExResult(API.OK, "(0) " + String.join("; ", texts), replies);
    }

    private static String order(Map<String, List<String>> params, List<API.MTEExecTransExResult.Reply> replies) {
        String board = params.get("SECBOARD").get(0), code = params.get("SECCODE").get(0);
        String side = params.get("BUYSELL").get(0), price = params.get("PRICE").get(0), quantity = params.get("QUANTITY").get(0);
        Integer decimals = security(board, code);
        if (decimals == null) return "Unknown security " + board + "." + code;
        if (!side.equals("B") && !side.equals("S")) return "Unknown direction '" + side + "'";
        if (price.isEmpty()) return "No price";
        if (quantity.isEmpty() || Long.parseLong(quantity) <= 0) return "Quantity must be positive";
        Item orders = tables.get("ORDERS");
        String number = String.valueOf(++lastOrder);
        Map<String, String> values = Map.of("ORDERNO", number, "ORDERTIME", LocalTime.now().format(DateTimeFormatter.ofPattern("HHmmss")),
            "STATUS", "O", "BUYSELL", side, "SECBOARD", board, "SECCODE", code,
            "PRICE", BigDecimal.valueOf(Long.parseLong(price), decimals).toPlainString(),
            "QUANTITY", String.valueOf(Long.parseLong(quantity)), "BALANCE", String.valueOf(Long.parseLong(quantity)));
        String[] row = new String[orders.output.size()];
        for (int i = 0; i < row.length; i++) row[i] = values.get(orders.output.get(i).name);
        orders.rows.add(row);
        replies.add(new API.MTEExecTransExResult.Reply(API.OK, 0, "Order " + number + " placed", Map.of("ORDERNO", number)));
        return null;
    }

    private static String withdraw(List<String> numbers, List<API.MTEExecTransExResult.Reply> replies) {
        if (numbers.isEmpty()) return "No orders given";
        Item orders = tables.get("ORDERS");
        int no = orders.index("ORDERNO"), status = orders.index("STATUS");
        List<String[]> found = new ArrayList<>();
        for (String number : numbers) {
            String n = number.replaceFirst("^0+(?=.)", "");
            String[] row = orders.rows.stream().filter(r -> r[no].equals(n) && "O".equals(r[status])).findFirst().orElse(null);
            if (row == null) return "Order " + n + " is not active";
            found.add(row);
        }
        for (String[] row : found) {
            row[status] = "W";
            replies.add(new API.MTEExecTransExResult.Reply(API.OK, 0, "Order " + row[no] + " withdrawn", Map.of("ORDERNO", row[no])));
        }
        return null;
    }

}
