package com.torterex.client;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The `Client` class represents wrapper for MTE.
 */
public class Client implements AutoCloseable {

    static class Utils {

        static final String END_OF_LINE = System.getProperty("line.separator");

        /**
         * Builds "name=value" lines, each ended by the platform line separator, keeping the input
         * map's iteration order. An Accept key is matched in any case, written as "Accept" and
         * always ends with ",CompactTraffic,NewStructure". For example, {"accept":"X"} gives
         * "Accept=X,CompactTraffic,NewStructure". A null key throws NullPointerException, and a
         * null value for any other key is written as "null".
         */
        static String buildParamsString(Map<String, String> params) {
            Map<String, String> p = new LinkedHashMap<String, String>();
            for (Map.Entry<String, String> e : params.entrySet()) {
                String name = e.getKey();
                String value = e.getValue();
                if (name.equalsIgnoreCase("Accept")) {
                    if (value == null || value.length() == 0) {
                        p.put("Accept", "CompactTraffic,NewStructure");
                    } else {
                        p.put("Accept", value + ",CompactTraffic,NewStructure");
                    }
                } else {
                    p.put(name, value);
                }
            }
            // Without an Accept entry the default is still sent, so the server is always asked for
            // compact traffic and the new structure format.
            if (!p.containsKey("Accept")) {
                p.put("Accept", "CompactTraffic,NewStructure");
            }
            StringBuilder b = new StringBuilder();
            for (Map.Entry<String, String> e : p.entrySet()) {
                b.append(e.getKey()).append('=');
                b.append(e.getValue()).append(END_OF_LINE);
            }
            return b.toString();
        }

    }

    /**
     * Simple class to set up client options.
     * @see Client#Client(Options options)
     */
    public static class Options {

        /**
         * Default: responses are copied (isolated), and Orders/Trades are reordered on refresh.
         */
        private boolean directBuffers = false;
        private boolean reorderRefresh = true;

        /**
         * Gets if flag 'direct buffers' set
         *
         * @return if flag is set
         */
        public boolean isDirectBuffers() {
            return directBuffers;
        }

        /**
         * Sets or resets 'direct buffers' flag.
         *
         * If this flag is set, client will not make copy of response buffer for
         * backward traffic, so data should be processed before the next
         * request invalidates it.
         *
         * @param directBuffers enable or disable
         */
        public void setDirectBuffers(boolean directBuffers) {
            this.directBuffers = directBuffers;
        }

        /**
         * Gets if flag 'reorder for refresh' set
         * @return if flag is set
         */
        public boolean isReorderRefresh() {
            return reorderRefresh;
        }

        /**
         * Sets or unsets 'reorder for refresh' flag.
         *
         * If enabled, client reorders orders and trades tables in 'refresh' request.
         *
         * @param reorderRefresh enable or disable
         * @see Client#refresh(com.torterex.client.Sorter)
         */
        public void setReorderRefresh(boolean reorderRefresh) {
            this.reorderRefresh = reorderRefresh;
        }

    }

    private final Options options;
    private final Meta.Tickers tickers;

    public Client() {
        this(new Options(), new Meta.Tickers());
    }

    public Client(Options options) {
        this(options, new Meta.Tickers());
    }

    public Client(Meta.Tickers tickers) {
        this(new Options(), tickers);
    }

    public Client(Options options, Meta.Tickers tickers) {
        this.options = options;
        this.tickers = tickers;
    }

    /**
     * Set to true only as the last step of start or connect. If any earlier step fails, the client
     * stays inactive, its connection is released and every check(true) throws.
     */
    private volatile boolean active = false;

    public final boolean active() {
        return active;
    }

    public final Meta.Tickers tickers() {
        return tickers;
    }

    /**
     * Throws IllegalStateException whenever the current state differs from the one the caller
     * requires.
     */
    private void check(boolean state) throws IllegalStateException {
        if (active() == state) {
            return;
        }
        throw new IllegalStateException("Invalid state, active should be " + state);
    }

    /**
     * -1 whenever no connection is active.
     */
    private int handle = -1;
    private API.ServerInfo server;
    private String firmID;
    private Meta.Market market;

    /**
     * Kept as is when no firm marker is found in the connection report.
     */
    private String language = Locale.getDefault().getLanguage();

    /**
     * Gets language of session, detected from the firm field of connection report:
     *   "ru" - for russian
     *   "ua" - for ukrainian
     *   "en" - for english
     * Otherwise the default locale's language is returned.
     * @return session language
     */
    public String getLanguage() {
        return language;
    }

    /**
     * For the first marker found past index 0, this sets the language and takes the firm id:
     * whitespace after the marker is skipped, then letters, digits and '_' are collected. For
     * example, "... firm:  MC01_00, ..." gives firmID "MC01_00" and language "en". A marker at
     * index 0 is ignored. FIRM_MARKERS is a HashMap, so when several markers occur, which one wins
     * is not fixed. If none match, firmID stays unchanged.
     */
    final void analyzeConnectionReport(String report) {
        for (Map.Entry<String, String> e : FIRM_MARKERS.entrySet()) {
            int pos = report.indexOf(e.getKey());
            if (pos > 0) {
                language = e.getValue();
                pos += e.getKey().length();
                for (; pos < report.length(); pos++) {
                    char c = report.charAt(pos);
                    if (!Character.isWhitespace(c)) {
                        break;
                    }
                }
                int end = pos;
                for (; end < report.length(); end++) {
                    char c = report.charAt(end);
                    if (!Character.isLetterOrDigit(c) && c != '_') {
                        break;
                    }
                }
                firmID = report.substring(pos, end);
                return;
            }
        }
    }

    /**
     * Connects to MTEngine with supplied params.
     *
     * Note, that after connect, client will immediately load metainformation.
     * Method 'getMarket' is thus available.
     *
     * @param params of connection
     * @param factory used to build metainformation
     * @throws ClientException
     */
    public void start(Map<String, String> params, Meta.Factory factory) throws ClientException {
        check(false);
        API.MTEConnectResult   result = API.MTEConnect(Utils.buildParamsString(params));
        handle = result.handle;
        try {
            // Must run before parsing, because the structure is parsed in the detected language.
            analyzeConnectionReport(result.report);
            server = API.MTEGetServInfo(handle);
            // Asks for version 5 with localization. The version actually returned is passed to the
            // parser, so a different reply version is still handled.
            API.MTEStructureResult structure = API.MTEStructure(handle, API.STRUCTURE_LOCALIZATION | API.STRUCTURE_VERSION_5);
            Meta.Parser parser = new Meta.Parser(factory);
            market = parser.parse(structure.buffer, structure.version, language);
            active = true;
        } finally {
            disconnectUnlessActive();
        }
    }

    /**
     * Connects to MTEngine with supplied params.
     *
     * Note, that after connect, client will immediately load metainformation.
     * Method 'getMarket' is thus available.
     *
     * To configure client before use, please use
     * &lt;code&gt;start(Map&lt;String, String&gt;, Meta.Factory) method.
     * @param params of connection
     * @throws ClientException
     */
    public void start(Map<String, String> params) throws ClientException {
        start(params, new Meta.DefaultFactory());
    }

    /**
     * Same sequence as start, but uses MTEConnectEx. Returns a read-only copy-view of the first
     * reply's params, or an empty map when there are no replies.
     */
    public Map<String, String> connect(Map<String, String> params, Meta.Factory factory) throws ClientException {
        check(false);
        API.MTEExecTransExResult   result = API.MTEConnectEx(Utils.buildParamsString(params));
        handle = result.result;
        try {
            analyzeConnectionReport(result.report);
            server = API.MTEGetServInfo(handle);
            API.MTEStructureResult structure = API.MTEStructure(handle, API.STRUCTURE_LOCALIZATION | API.STRUCTURE_VERSION_5);
            Meta.Parser parser = new Meta.Parser(factory);
            market = parser.parse(structure.buffer, structure.version, language);
            active = true;
        } finally {
            disconnectUnlessActive();
        }
        if (result.replies.isEmpty()) {
            return Collections.<String, String>emptyMap();
        } else {
            return Collections.<String, String>unmodifiableMap(result.replies.get(0).params);
        }
    }

    public Map<String, String> connect(Map<String, String> params) throws ClientException {
        return connect(params, new Meta.DefaultFactory());
    }

    /**
     * Releases the connection of a start or connect whose later step failed.
     */
    private void disconnectUnlessActive() {
        if (!active) {
            try {
                API.MTEDisconnect(handle);
            } finally {
                handle = -1;
            }
        }
    }

    /**
     * Disconnects from MTEngine.
     */
    public void close() {
        // active is cleared before disconnecting, so the client counts as closed even if
        // MTEDisconnect throws. handle and requests are reset in every case. Calling close while
        // inactive does nothing.
        if (active) {
            try {
                active = false;
                API.MTEDisconnect(handle);
            } finally {
                requests.clear();
                handle = -1;
            }
        }
    }

    public void selectBoards(Set<String> boards) throws ClientException {
        check(true);
        // An empty set sends nothing to the server.
        if (boards.isEmpty()) {
            return;
        }
        StringBuilder b = new StringBuilder();
        for (String board : boards) {
            b.append(board).append(',');
        }
        // Drops the trailing comma: {"A","B"} is sent as "A,B".
        API.MTESelectBoards(handle, b.substring(0, b.length() - 1));
    }

    /**
     * Gets server information.
     * @return server information
     */
    public final API.ServerInfo getServerInfo() {
        check(true);
        return server;
    }

    /**
     * Gets metadata information about supplied scheme.
     *
     * Note, that client will use this metadata in future.
     * @return market metadata
     */
    @Deprecated
    public final Meta.Market getMarket() {
        check(true);
        return market;
    }

    /**
     * Gets market metadata information.
     *
     * Note, that client will use this metadata in future.
     * @return market metadata
     */
    public final Meta.Market getMarketInfo() {
        check(true);
        return market;
    }

    /**
     * Returns userID, provided by server.
     * @return user id
     */
    public final String getUserID() {
        check(true);
        return server.userID;
    }

    /**
     * Returns firmID, parsed from server's connection report.
     * @return firm id
     */
    public final String getFirmID() {
        check(true);
        return firmID;
    }

    /**
     * Gets MTE low-level handle.
     * @return connection handle
     */
    public final int handle() {
        check(true);
        return handle;
    }

    /**
     * Gets MTEngine connection status.
     * @return connection status
     */
    public final int status() {
        check(true);
        return API.MTEConnectionStatus(handle);
    }

    /**
     * Accepts a ByteBuffer or a byte[] and returns null for anything else. order() changes the
     * passed ByteBuffer itself to little-endian.
     */
    private ByteBuffer getByteBuffer(Object object) {
        ByteBuffer buffer = null;
        if (object instanceof ByteBuffer) {
            buffer = (ByteBuffer)object;
        }
        if (object instanceof byte[]) {
            buffer = ByteBuffer.wrap((byte[])object);
        }
        if (buffer == null) {
            return null;
        }
        return buffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * With direct buffers the parser reads the engine's buffer in place, and that data is only
     * valid until the next request. Otherwise isolate() is called so the data survives later
     * calls.
     */
    private Parser checkBufferUsage(Parser parser) {
        if (options.isDirectBuffers()) {
            return parser;
        } else {
            return parser.isolate();
        }
    }

    /**
     * Runs only for messages that need scaling and only while no tickers are known. The Securities
     * table is read once, unfiltered and non-streamed, and closed even if parsing fails. If there
     * is no Securities table, this returns silently.
     */
    private void checkTickersLoaded(Meta.Message source) throws ClientException {
        if (source.isScaleNeeded && tickers.isEmpty()) {
            Meta.Message scales = market.tables().find(Meta.TableType.Securities);
            if (scales == null) {
                return;
            }
            String filter = scales.encode(null, tickers);
            API.MTEOpenTableResult result = API.MTEOpenTable(handle, scales.name, Meta.win1251(filter), false);
            try {
                ByteBuffer b = getByteBuffer(result.buffer);
                TableParser tp = TableParser.acquire(this, scales, filter, b);
                tp.execute(null);
            } finally {
                API.MTECloseTable(handle, result.handle);
            }
        }
    }

    /**
     * A name missing from the structure throws ClientException with WRONGPARAM.
     */
    private Meta.Message access(String name, boolean transaction, boolean tickers) throws ClientException {
        Meta.Message result = null;
        if (transaction) {
            result = market.transactions.find(name);
        } else {
            result = market.tables.find(name);
        }
        if (result == null) {
            throw new ClientException(API.WRONGPARAM, (transaction ? "Transaction " : "Table ") + name + " is missing in structure");
        }
        if (tickers) {
            checkTickersLoaded(result);
        }
        return result;
    }

    /**
     * Loads table to memory, to access via returned parser.
     *
     * Note, that table will be closed immediately in this case.
     * If You want to keep connection to this table open, please use
     * &lt;code&gt;open(String, Map&lt;String, Object&gt;, boolean) method for this purpose.
     * @param table to obtain
     * @param params table's params
     * @return parser for table
     * @throws ClientException
     */
    public Parser load(String table, Map<String, Object> params) throws ClientException {
        check(true);
        Meta.Message source = access(table, false, true);
        String filter = source.encode(params, tickers);
        API.MTEOpenTableResult result = API.MTEOpenTable(handle, table, Meta.win1251(filter), true);
        try {
            ByteBuffer buffer = getByteBuffer(result.buffer);
            Parser parser = TableParser.acquire(this, source, filter, buffer);
            // Isolation happens before the table is closed, while the buffer is still valid.
            return checkBufferUsage(parser);
        } finally {
            API.MTECloseTable(handle, result.handle);
        }
    }

    public static interface Request {

        public int handle();
        public Meta.Message source();
        public String params();
        public void close() throws ClientException;

    }

    /**
     * Keyed by "table/filter" and kept in insertion order. refresh starts from this order.
     */
    final Map<String, ClientRequest> requests = new LinkedHashMap<String, ClientRequest>();

    /**
     * Wraps a parser together with the request that produced it. A null target means there is no
     * open request: handle is -1, source is null, params is "", and close does nothing.
     */
    static class ClientParser extends Parser implements Request {

        final Parser parser;
        final Request target;

        ClientParser(Client client, Parser parser, Request target) {
            super(client);
            this.parser = parser;
            this.target = target;
            this.stamp = parser.stamp;
        }

        @Override
        public ByteBuffer buffer() {
            return parser.buffer();
        }

        @Override
        public Parser isolate() {
            // Isolates the inner parser but returns this wrapper, so the Request view stays
            // available.
            this.parser.isolate();
            return this;
        }

        @Override
        public int length() {
            return parser.length();
        }

        @Override
        public boolean empty() {
            return parser.empty();
        }

        @Override
        protected int parse(Binder binder) throws ClientException, BufferUnderflowException {
            return parser.execute(binder, options);
        }

        @Override
        public int handle() {
            return (target == null) ? -1 : target.handle();
        }

        @Override
        public Meta.Message source() {
            return (target == null) ? null : target.source();
        }

        @Override
        public String params() {
            return (target == null) ? "" : target.params();
        }

        @Override
        public void close() throws ClientException {
            if (target != null) {
                target.close();
            }
        }

    }

    /**
     * If the same table and filter are already open, no new server request is made. An empty
     * parser is returned, and further data arrives only through refresh. Only updateable tables
     * stay registered; all others are closed right after their first reply.
     */
    private Parser open(Meta.Message source, String filter, boolean streamed, byte[] snapshot) throws ClientException {
        String unique = source.name + '/' + filter;
        ClientRequest request = requests.get(unique);
        if (request == null) {
            API.MTEOpenTableResult result;
            if (snapshot == null) {
                result = API.MTEOpenTable(handle, source.name, Meta.win1251(filter), streamed);
            } else {
                result = API.MTEOpenTableFromSnapshot(handle, source.name, Meta.win1251(filter), snapshot);
            }
            if (source.isUpdateable) {
                request = new ClientRequest(this, result.handle, source, filter, unique);
                requests.put(unique, request);
            }
            try {
                ByteBuffer buffer = getByteBuffer(result.buffer);
                Parser parser = TableParser.acquire(this, source, filter, buffer);
                // As in load, isolation happens before the table is closed.
                return checkBufferUsage(new ClientParser(this, parser, request));
            } finally {
                if (!source.isUpdateable) {
                    API.MTECloseTable(handle, result.handle);
                }
            }
        } else {
            return new ClientParser(this, Parser.EMPTY, null);
        }
    }

    /**
     * Opens connection with the table on server side
     * @param table to obtain
     * @param params table's params, NULL is allowed here
     * @param streamed use streamed reading
     * @return parser for table
     * @throws ClientException
     */
    public Parser open(String table, Map<String, Object> params, boolean streamed) throws ClientException {
        check(true);
        Meta.Message source = access(table, false, true);
        String filter = source.encode(params, tickers);
        return open(source, filter, streamed, null);
    }

    /**
     * Opens connection with the table on server side, providing a snapshot to resume.
     * @param table to obtain
     * @param params table's params, NULL is allowed here
     * @param snapshot table's snapshot
     * @return parser for table
     * @throws ClientException
     */
    public Parser open(String table, Map<String, Object> params, byte[] snapshot) throws ClientException {
        // The null check comes before the state check, so a null snapshot always throws
        // NullPointerException.
        if (snapshot == null) {
            throw new NullPointerException("snapshot");
        }
        check(true);
        Meta.Message source = access(table, false, true);
        String filter = source.encode(params, tickers);
        return open(source, filter, false, snapshot);
    }

    /**
     * Opens connection with the table on server side, providing a snapshot to resume.
     * @param table to obtain
     * @param filter table's encoded params
     * @param snapshot table's snapshot
     * @return parser for table
     * @throws ClientException
     */
    public Parser open(String table, String filter, byte[] snapshot) throws ClientException {
        if (snapshot == null) {
            throw new NullPointerException("snapshot");
        }
        check(true);
        Meta.Message source = access(table, false, true);
        return open(source, filter, false, snapshot);
    }

    private long refreshCounter = 0;

    /**
     * Works on positions, using the last Orders and the last Trades found; other table types are
     * left in place. On even counts, Orders and Trades swap places. On multiples of 7, both are
     * moved to the end of the list. For example, at count 14, [O, A, T, B] becomes [T, A, O, B]
     * and then [B, A, T, O].
     */
    private void adjust(List<Request> list) {
        int iOrders = -1;
        int iTrades = -1;
        for (int i = 0; i < list.size(); i++) {
            Request r = list.get(i);
            switch (r.source().type()) {
                case Orders:
                    iOrders = i;
                    break;
                case Trades:
                    iTrades = i;
                    break;
            }
        }
        if (iOrders >= 0 && iTrades >= 0) {
            if (refreshCounter % 2 == 0) {
                Request temp = list.get(iTrades);
                list.set(iTrades, list.get(iOrders));
                list.set(iOrders, temp);
            }
        }
        if (refreshCounter % 7 == 0) {
            int p = list.size() - 1;
            for (int i = p; i >= 0; i--) {
                if (i == iOrders || i == iTrades) {
                    Request temp = list.get(i);
                    list.set(i, list.get(p));
                    list.set(p--, temp);
                }
            }
        }
    }

    /**
     * Refreshes all open tables, returning data in one response.
     *
     * If called without parameters, data passed to parser in some random order.
     * If you want to have ordering of messages in refresh response, please
     * analyze requests and 'order' them in a list.
     *
     * @param sorter to sort requests
     * @return parser for all updated table's in one buffer
     * @throws ClientException
     */
    public Parser refresh(Sorter sorter) throws ClientException {
        check(true);
        if (requests == null) {
            return Parser.EMPTY;
        }
        if (requests.isEmpty()) {
            return Parser.EMPTY;
        }
        // Counts only refreshes that have open requests, which drives the even and every-7th
        // reordering in adjust.
        refreshCounter++;
        List<Request> list = new ArrayList<Request>(requests.values());
        if (options.isReorderRefresh()) {
            adjust(list);
        }
        // The sorter runs after adjust, so its order wins.
        if (sorter != null) {
            sorter.apply(list);
        }

        Meta.Message [] tables = new Meta.Message[list.size()];
        String [] params = new String[tables.length];
        int count = 0;
        // Null entries and closed requests (handle < 0) are skipped. count is the slot passed to
        // MTEAddTable and the index into tables and params, so entries past count stay null.
        for (int i = 0; i < list.size(); i++) {
            Request item = list.get(i);
            if (item != null && item.handle() >= 0) {
                tables[count] = item.source();
                params[count] = item.params();
                API.MTEAddTable(handle, item.handle(), count++);
            }
        }
        // Nothing was added, so the engine is not asked to refresh.
        if (count == 0) {
            return Parser.EMPTY;
        }
        Object object = API.MTERefresh(handle);
        ByteBuffer buffer = getByteBuffer(object);
        return checkBufferUsage(MultiParser.acquire(this, tables, params, buffer));
    }

    /**
     * Refreshes all open tables, returning data in one response.
     *
     * Data is passed to parser in some random order.
     *
     * @return parser for all updated table's in one buffer
     * @throws ClientException
     */
    public Parser refresh() throws ClientException {
        return refresh(null);
    }

    /**
     * One open server-side table. The handle becomes -1 once closed.
     */
    static class ClientRequest implements Request {

        final Client client;
        private int handle;
        final Meta.Message source;
        final String params;
        final String unique;

        ClientRequest(Client client, int handle, Meta.Message source, String params, String unique) {
            this.client = client;
            this.source = source;
            this.handle = handle;
            this.unique = unique;
            this.params = params;
        }

        public final int handle() {
            return handle;
        }

        public final Meta.Message source() {
            return source;
        }

        public final String params() {
            return params;
        }

        public void close() throws ClientException {
            // The entry is removed and the handle cleared even if closing fails or the client is
            // no longer active.
            try {
                client.close(handle);
            } finally {
                client.requests.remove(unique);
                handle = -1;
            }
        }

    }

    private void close(int table) throws ClientException {
        check(true);
        API.MTECloseTable(handle, table);
    }

    /**
     * Gets snapshot for all opened tables.
     *
     * You can use this snapshot to resume client at a later time.
     *
     * @return table's snapshot
     * @throws ClientException
     */
    public byte[] getSnapshot() throws ClientException {
        check(true);
        return API.MTEGetSnapshot(handle);
    }

    /**
     * Resumes client's 'open' connections with supplied snapshot.
     *
     * Requests will be immediately opened in MT Engine, but parsers not passed to
     * client. Using this call, client will match parsers with appropriate
     * tables.
     */
    public void setSnapshot(byte[] snapshot) throws ClientException {
        if (snapshot == null) {
            throw new NullPointerException("snapshot");
        }
        check(true);
        // The snapshot's table list is read before the snapshot is applied.
        List<API.MTESnapshotRequest> requests = API.MTEGetSnapshotInfo(handle, snapshot);
        API.MTESetSnapshot(handle, snapshot);
        // Earlier requests are replaced, not merged. An unknown table name throws partway through,
        // leaving only the entries registered before it.
        this.requests.clear();
        for (int i = 0; i < requests.size(); i++) {
            API.MTESnapshotRequest request = requests.get(i);
            // tickers=false, so resuming never opens the Securities table.
            Meta.Message source = access(request.name, false, false);
            // Uses the same key form as open, so a later open with the same table and filter
            // returns an empty parser and its data comes through refresh.
            String unique = source.name + '/' + request.params;
            this.requests.put(unique, new ClientRequest(this, request.handle, source, request.params, unique));
        }
    }

    public static class SnapshotEntry {
        public final String name;
        public final String filter;
        SnapshotEntry(String name, String filter) {
            this.name = name;
            this.filter = filter;
        }
    }

    /**
     * Gets structural information from snapshot.
     *
     * @return table's snapshot structure
     * @throws ClientException
     */
    public List<SnapshotEntry> getSnapshotInfo(byte[] snapshot) throws ClientException {
        if (snapshot == null) {
            throw new NullPointerException("snapshot");
        }
        check(true);
        List<API.MTESnapshotRequest> requests = API.MTEGetSnapshotInfo(handle, snapshot);
        List<SnapshotEntry> result = new ArrayList<SnapshotEntry>();
        for (int i = 0; i < requests.size(); i++) {
            API.MTESnapshotRequest request = requests.get(i);
            result.add(new SnapshotEntry(request.name, request.params));
        }
        return result;
    }

    public static class Report {
        public final boolean success;
        public final String message;
        public Report(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
        Report(API.MTEExecTransResult result) {
            // Success means exactly API.OK. Any other code counts as a failure.
            success = (result.result == API.OK);
            message = result.report;
        }
    }

    /**
     * Executes trade command against server.
     *
     * @param command to execute
     * @param params trade command's params
     * @return transaction's report
     * @throws ClientException
     */
    public Report execute(String command, Map<String, Object> params) throws ClientException {
        check(true);
        Meta.Message target = access(command, true, true);
        String filter = target.encode(params, tickers);
        return new Report(API.MTEExecTrans(handle, command, Meta.win1251(filter)));
    }

    public static class ExtendedReport extends Report {

        public final List<Entry> entries;

        public static class Entry {
            public final int                 errCode;
            public final int                 msgCode;
            public final String              msgText;
            public final Map<String, String> params;
            Entry(int errCode, int msgCode, String msgText, Map<String, String> params) {
                this.errCode = errCode;
                this.msgCode = msgCode;
                this.msgText = msgText;
                // Takes its own mutable copy of the params, in the reply's order. Null becomes an
                // empty map.
                this.params  = new LinkedHashMap<String, String>((params != null) ? params : Collections.<String, String>emptyMap());
            }
        }

        ExtendedReport(API.MTEExecTransResult result, List<Entry> entries) {
            super(result);
            this.entries = entries;
        }

        static ExtendedReport from(API.MTEExecTransExResult result) {
            List<Entry> entries = new ArrayList<Entry>();
            for (API.MTEExecTransExResult.Reply reply : result.replies) {
                entries.add(new Entry(reply.errCode, reply.msgCode, reply.msgText, reply.params));
            }
            return new ExtendedReport(result, Collections.<Entry>unmodifiableList(entries));
        }

    }

    /**
     * Executes trade command against server.
     *
     * @param command to execute
     * @param params trade command's params
     * @return transaction's report
     * @throws ClientException
     */
    public ExtendedReport perform(String command, Map<String, Object> params) throws ClientException {
        check(true);
        Meta.Message target = access(command, true, true);
        String filter = target.encode(params, tickers);
        return ExtendedReport.from(API.MTEExecTransEx(handle, command, Meta.win1251(filter)));
    }

    /**
     * Reads a leading "(n)" code: "(123) text" gives 123, and "(-5)x" gives -5. Null input, "()",
     * non-numeric text, or a number outside the int range all give 0, which is the same as a
     * literal "(0)".
     */
    public static int getResponseCode(String message) {
        if (message != null && message.startsWith("(")) {
            int right = message.indexOf(")");
            if (right > 1) {
                try {
                    return Integer.parseInt(message.substring(1, right));
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    /**
     * Connection-report markers mapped to language codes. Keys are matched exactly as written. As
     * a HashMap, the order in which they are tried is not fixed.
     */
    static final Map<String, String> FIRM_MARKERS;
    static {
        FIRM_MARKERS = new HashMap<String, String>();
        FIRM_MARKERS.put("firm:"  , "en");
        FIRM_MARKERS.put("\u0444\u0438\u0440\u043c\u0430:" , "ru");
        FIRM_MARKERS.put("\u0444i\u0440\u043c\u0430:" , "ua");
    }

}
