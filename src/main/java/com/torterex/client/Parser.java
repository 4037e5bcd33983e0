/*
 * Decodes rows of text-encoded fields from a ByteBuffer and reports each value to a Filler. A
 * subclass's parse reads its own framing and calls process for each table, and process reads a row
 * count and calls parseRow once per row. parseRow reads which fields are present, pre-reads key
 * and ticker fields through parseKeys, then parses every field with parseField on top of the stoi,
 * stol and read helpers. Row decimals come from the row itself, the client's ticker table or the
 * filler. Orderbook tables keep the position of a head row so later partial chunks can replay its
 * leading fields.
 */
package com.torterex.client;

import com.moex.util.Fixed;
import com.moex.util.HMS;
import com.moex.util.YMD;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public abstract class Parser {

    /**
     * Shared placeholder with no buffer; execute returns 0 for it before the try, so it is never
     * recycled or put into a pool.
     */
    static Parser EMPTY = new TableParser(null, null, null, null);
    
    public static int PARSE_DATE_AS_INT = 1;
    public static int PARSE_TIME_AS_INT = 2;

    protected Client     client;
    protected ByteBuffer buffer;
    protected     int    options;  // uses bitmask PARSE_DATE_AS_INT | PARSE_TIME_AS_INT


    protected Parser(Client client) {
        this.client = client;
    }

    public ByteBuffer buffer() { return this.buffer; }

    /**
     * A direct buffer is copied into a new heap buffer with the same byte order. put leaves the
     * copy's position at its end, and flip rewinds it for reading. The source buffer's position
     * ends at its limit. Heap buffers are kept as they are.
     */
    public Parser isolate() {
        if (buffer != null  &&  buffer.isDirect()) {
            buffer = ByteBuffer.allocate(buffer.remaining()).order(buffer.order()).put(buffer);
            buffer.flip();
        }
        return this;
    }

    public int length() { return buffer == null ? 0 : buffer.remaining(); }

    public abstract boolean empty();


    protected abstract int parse(Binder binder) throws ClientException, BufferUnderflowException;

    /**
     * @param binder ==NULL => no output
     * @return the number of rows parsed
     * @throws ClientException
     * @throws BufferUnderflowException
     */
    public final int execute(Binder binder, int options) throws ClientException, BufferUnderflowException {
        if (EMPTY == this) return 0;
        try {
            // Options are set per call so parseField sees them. recycle in the finally runs even
            // when parsing throws. It clears all state and hands the instance back, so the parser
            // must not be used after execute returns.
            this.options = options;
            return parse(binder);
        } finally {
            recycle();
        }
    }

    public final int execute(Binder binder) throws ClientException, BufferUnderflowException {
        return execute(binder,0);
    }


    protected static long numerator = 0;

    public  long    stamp;
    /**
     * Static counter shared by all parsers; each construction and each recycle takes the next
     * value, and Math.max turns a wrapped-around negative value into 0.
     */
    public  long    number = Math.max(0, ++numerator);

    //#region [ FIELDS ]

    private Meta.Message        source;
    private String              filter;
    private Meta.Fields         output;
    private Filler              filler;

    // table row fields & record update

    public final String filter() { return filter; }

    /**
     * Ticker of the row being parsed, filled by parseKeys and used for decimal lookup and
     * orderbook switching.
     */
    private final Meta.Ticker currentTicker = new Meta.Ticker();
    /**
     * Ticker of the orderbook the stream last switched to; it is compared with currentTicker to
     * detect a new book.
     */
    private final Meta.Ticker lastOrderbook = new Meta.Ticker();

    /**
     * True while key fields are pre-read, so parseField reports values through setKeyValue instead
     * of setFieldValue.
     */
    private         boolean parseKeyPhase;

    //#endregion


    //#region [ PROCESSOR ]

    /**
     * @param source
     * @param filter table filter specification
     * @param filler FILLER where parsed values are reported using callback setField... API
     * @return row count
     * @throws BufferUnderflowException
     * @throws ClientException
     */
    protected int process(Meta.Message source, String filter, Filler filler)
            throws BufferUnderflowException, ClientException {

        // The row count is read before the filler is told an update starts, so an underflow here
        // leaves the filler untouched.
        int rowCount = buffer.getInt();

        if (filler != null) filler.initTableUpdate(source);
        try {
            this.source = source;
            this.filter = filter;
            this.output = source.output;
            // These context fields are shared with parseRow, parseKeys and parseField, which read
            // them instead of taking arguments.
            this.filler = filler;

            // init context
            currentTicker.clear();
            lastOrderbook.dummy();

            for (int i = 0; i < rowCount; i++) parseRow();
            // Returns the announced count; rows that parseRow skips still count.
            return rowCount;
        }
        finally {
            // doneTableUpdate pairs with initTableUpdate and runs even if a row throws.
            if (filler != null)filler.doneTableUpdate(source);
        }
    }

    protected void recycle() {
        this.client = null;
        this.source = null;
        this.filter = null;
        this.output = null;
        this.filler = null;
        this.buffer = null;
        currentTicker.clear();
        lastOrderbook.clear();
        // A fresh sequence number marks the instance as a new use once it is back in a pool.
        number = Math.max(0, ++numerator);
    }

    //#endregion


    //#region [ BYTE BUFFER HELPERS ]

    private int take() throws BufferUnderflowException {
        // Masks to 0..255 so the byte can index the 256-entry tables.
        return buffer().get() & 0xFF;
    }

    private int peek() throws BufferUnderflowException {
        // The absolute get reads the next byte without moving the position.
        ByteBuffer b = buffer();  int p = b.position(); return b.get(p) & 0xFF;
    }


    /**
     * Byte-to-char table built in the static block; entry 0 is left as the zero char.
     */
    static final char[] WINDOWS_1251 = new char[256];

    private char letter() throws BufferUnderflowException {
        return WINDOWS_1251[take()];
    }



    // additional BUFFERS for String (charset) processing

    private final byte[] bytes = new byte[256];
    /**
     * Scratch arrays shared by read, stoi and stol; their contents are only valid until the next
     * helper call.
     */
    private final char[] chars = new char[bytes.length];

    // identity projection: field i maps to output index i
    private static final int[] EVERYTHING;

    /**
     * Reads length bytes and returns them decoded, with trailing spaces removed. A zero length
     * returns whenEmpty without consuming anything, and an all-space field also returns whenEmpty
     * but consumes its bytes. Example: for bytes 'AB  ' with length 4, the space scan stops at
     * p=1, so trimmedLength is 2 and the result is "AB".
     */
    private String read(int length, String whenEmpty) throws BufferUnderflowException {
        if (length == 0) return whenEmpty;
        if (length < 0 || length > buffer().remaining()) throw new BufferUnderflowException();

        byte[] b;
        char[] c;
        // Fields of up to 256 bytes use the shared scratch arrays; longer ones get their own.
        if (length <= bytes.length) {
            b = bytes;
            c = chars;
        } else  {
            b = new byte[length];
            c = new char[length];
        }

        buffer().get(b, 0, length);

        int p; for (p = length - 1; p >= 0 && b[p] == ' '; --p) ;      // SKIP TRAILING SPACES
        if (p < 0)                            return whenEmpty;

        final int trimmedLength = p + 1;

        // Decoding walks from the last non-space byte back to index 0, reusing p from the trim
        // scan.
        for (; p >= 0; ) {                                            // DECODE CHARSET
            final int index = b[p] & 0xFF;
            c[p--] = WINDOWS_1251[ index ];
        }

        return new String(c, 0, trimmedLength);
    }

    // PARSES octets BUFFERS first "length" bytes into integer
    private int stoi(int length, int whenInvalid) {
        // A zero or negative length consumes nothing and returns whenInvalid.
        if (length <= 0) return whenInvalid;

        final byte[] buffer = bytes;

        // All length bytes are consumed even when the text turns out invalid, so the buffer stays
        // aligned with the next field.
        buffer().get(buffer, 0, length);

        int index = 0;
        char sign = '+';
        // A '-' sets the sign and falls through to the '+' case, so either sign byte is stepped
        // over.
        switch (buffer[0]) {
            case '-': sign = '-';
            case '+': index++;
        }
        while (index < length && buffer[index] == ' ') index++; // skip " "
        // A sign plus spaces with no digits is invalid.
        if    (index >= length)                        return whenInvalid;
        while (index < length && buffer[index] == '0') index++; // skip "0"
        // Only zeros after the sign and spaces gives 0.
        if    (index >= length)                        return 0; // "0"

        int result = 0;
        while (index < length) {

            int d = buffer[index++] - '0';
            // Any non-digit, including a trailing space, makes the whole field invalid. Example:
            // '- 042' steps over the sign, the space and the zero, builds 4 and then 42, and
            // returns -42. '12 ' fails on the space and returns whenInvalid.
            if (d < 0 || d >= 10)               return whenInvalid;
            result *= 10;
            result += d;
        }

        return sign == '-' ? -result : result;
    }

    private int stoi(int length) {
        return stoi(length, 0);
    }

    /**
     * Follows the same rules as stoi but accumulates into a long.
     */
    private long stol(int length, long whenInvalid) {
        if (length <= 0) return whenInvalid;

        final byte[] buffer = bytes;

        buffer().get(buffer, 0, length);

        int index = 0;
        char sign = '+';
        switch (buffer[0]) {
            case '-': sign = '-';
            case '+': index++;
        }
        while (index < length && buffer[index] == ' ') index++; // skip " "
        if    (index >= length)                        return whenInvalid;
        while (index < length && buffer[index] == '0') index++; // skip "0"
        if    (index >= length)                        return 0; // "0"

        long result = 0;
        while (index < length) {

            int d = buffer[index++] - '0';
            if   (d < 0 || d >= 10)           return whenInvalid;

            result *= 10;
            result += d;
        }

        return sign == '-' ? -result : result;
    }

    private long stol(int length) {
        return stol(length, 0L);
    }


    /**
     * moves forward on "size" octets of current BUFFER (skip)
     */
    private void skip(int size) throws BufferUnderflowException {
        if (size == 0) return;
        // Bounds are checked up front, so an oversized skip throws underflow rather than the
        // IllegalArgumentException that position would raise.
        if (size < 0 || size > buffer().remaining()) throw new BufferUnderflowException();
        int x = buffer().position(); buffer().position(x + size);
    }

    //#endregion


    //#region [ TABLE ROW HELPERS ]

    private boolean isSwitchToEmptyOrderbook() { // in-stream orderbook reupdating
        // optimization for the case of row(s) for the very same ticker
        final boolean sameTickerAsLastTime =
            source.type == Meta.TableType.Boardbooks ? lastOrderbook.SecBoard.equals(currentTicker.SecBoard) :
                lastOrderbook.SecBoard.equals(currentTicker.SecBoard) &&
                        lastOrderbook.SecCode.equals( currentTicker.SecCode);

        // A row for the same book as the previous row causes no switch, and the row is not
        // skipped.
        if (sameTickerAsLastTime) return false;

        // For a different book, its ticker is remembered and the field count then decides whether
        // the row carries any entries.
        lastOrderbook.clear();
        lastOrderbook.SecBoard = currentTicker.SecBoard;
        boolean result;
        if (source.type == Meta.TableType.Boardbooks) {
            result = fldCount < 2;  // or 1 with no mlid
        }
        else {
            lastOrderbook.SecCode = currentTicker.SecCode;
            result = fldCount <= 2;   // mlid + seqn only means that orderbook is empty
        }

        // The filler is told of every switch, whether or not the new book is empty.
        if (filler != null) filler.switchOrderbook(source, lastOrderbook);

        // True makes parseRow skip the row's data.
        return result;
    }

    //#endregion


    private final int[] projection = new int[256];

    //#region [ TABLE ROW FIELDS & ORDERBOOK PARTIAL ]

    private int     fldCount;
    /**
     * Indices into output.array of the fields present, in row order; this points at EVERYTHING or
     * at projection, which parseRow refills for each row.
     */
    private int[]   fldIndex;

    private boolean isNewRow;                       // true if a new record is created, not an existing one is updated 

    private boolean isPartialOrderbook;             // is true when not 1st chunk (or intact)  orderbook
    private int     rowDecimals;                    // rowDecimals are stored to be reused in subsequent CELLs
    private boolean hasDecimals;
    /**
     * True when the row's ticker has a non-empty security code; it drives decimal lookup and the
     * skip test in parseRow.
     */
    private boolean hasPaperCode;

    /**
     * Buffer position where the last full orderbook row's data begins; partial chunks replay their
     * missing leading fields from here.
     */
    private int     orderbookHeadBuffer;
    private int     orderbookHeadFldCnt;
    /**
     * Decimals resolved for the head orderbook row, reused by its partial chunks in
     * getRowDecimals.
     */
    private int     orderbookDecimals;

    //#endregion


    //#region [ initialization (static) ]

    static {
        // Each byte value from 1 to 255 is decoded on its own with charset Meta.WIN1251, and its
        // first char is stored.
        final byte[]  buffer  = new byte[1];

        for (int i = 1; i < WINDOWS_1251.length; i++) {
            buffer[0] = (byte)i;
            String s = new String(buffer, Meta.WIN1251);
            WINDOWS_1251[i] = s.charAt(0);
        }

        EVERYTHING = new int[256];
        for (int i = 0; i < EVERYTHING.length; i++) EVERYTHING[i] = i;
    }

    //#endregion


    //#region [ field & cell parsing ]

    static String  asString(Object value, String dflt) { return value == null ? dflt : value.toString();                    }
    /**
     * Anything that is not a Number, including null, gives dflt.
     */
    static int     asInteger(Object value, int dflt)   { return !(value instanceof Number) ? dflt : ((Number)value).intValue(); }

    /**
     * Reads key and capture fields ahead of the full pass, then resets to the mark, so these bytes
     * are read twice. Returns the decimals from an mffDecimals field, or -1 if there is none.
     */
    final int parseKeys() throws BufferUnderflowException, ClientException {
        int result = -1;

        // Example: two key fields plus a decimals field and a board field give 4, and the scan
        // stops as soon as all four are seen.
        int leftToCapture = output.keys.size();  // essential fields set to parse
        if (output.hasDecimals) leftToCapture++;
        if (output.hasSecBoard) leftToCapture++;
        if (output.hasMarketId) leftToCapture++;
        if (output.hasSecCode ) leftToCapture++;

        // SAVE BUFFER POSITION to re-parse KEY fields again but in a different context
        buffer().mark();

        // The finally resets to the mark even on an exception, so the full pass always starts at
        // the row's first field.
        try {
            for (int i = 0; i < fldCount && leftToCapture > 0; i++) {
                final int index = fldIndex[i];

                // Present indices are walked in row order, so a field beyond maxEssentialIndex
                // ends the scan.
                if (index > source.maxEssentialIndex) break;

                final Meta.Field field = output.array[index];
                final boolean isKey = field.isKey;

                Object fieldValue;
                int    fieldSize;


                // All KEY-fields are to be parsed (to avoid per-field  if_cells  checks each table row)
                if (isKey) {
                    leftToCapture--;
                    fieldSize  = 0;
                    // Because parseKeyPhase is set, parseField reports this value through
                    // setKeyValue.
                    fieldValue = parseField(field);
                }

                // Other capture-required fields are yet accessed in their dedicated different context

                else {
                    // An escaped non-key field is one '#' byte. Otherwise its full width is left
                    // for the capture switch to read or skip.
                    if (field.canEscape && peek() == '#') { buffer().get(); fieldSize = 0; } else fieldSize = field.size;
                    fieldValue = null;
                }

                // === Capture -required fields

                switch (field.flags & Meta.mffContent) {

                    case Meta.mffDecimals: leftToCapture--;
                        // A key field's value is already parsed. A non-key field's digits are read
                        // here, and an escaped one gives 0 because stoi(0) returns its default.
                        result = isKey ? asInteger(fieldValue, 0) : stoi(fieldSize);
                        break;

                    case Meta.mffSecBoard: leftToCapture--;
                        currentTicker.SecBoard = isKey ? asString(fieldValue, "") : read(fieldSize, "");
                        break;

                    case Meta.mffMarketId: leftToCapture--;
                        currentTicker.MarketID = isKey ? asString(fieldValue, "") : read(fieldSize, "");
                        break;

                    case Meta.mffSecCode:
                    case Meta.mffAsset: leftToCapture--;
                        currentTicker.SecCode = isKey ? asString(fieldValue, "") : read(fieldSize, "");
                        hasPaperCode = !currentTicker.SecCode.isEmpty();
                        break;

                    default:
                        // just skip required number of octets
                        skip(fieldSize);
                }
            }
        } finally {
            // RESTORE BUFFER POSITION to start full table-row parsing
            buffer().reset();
        }

        return result;
    }


    final void setRowDecimals(int decimals) {
        hasDecimals  = true;
        rowDecimals  = decimals;
        // Only a new record receives decimals; an existing one keeps what the filler already
        // holds.
        if (filler != null && isNewRow) filler.setRecordDecimals(decimals);
    }

    /**
     * Resolves the row's decimals on first need and caches them through setRowDecimals. For a new
     * row with a security code, a partial orderbook chunk reuses the head's decimals. Otherwise
     * the client's ticker table is searched by full ticker when the table has a board field, or by
     * code alone. Rows without a code use 0. An update looks up the ticker first and falls back to
     * the filler's record decimals, or to 0 without a filler.
     */
    final int getRowDecimals() throws ClientException {
        if (hasDecimals) return rowDecimals;

        if (isNewRow) {
            if (hasPaperCode) {
                if (isPartialOrderbook) setRowDecimals(orderbookDecimals);

                else {
                    final int decimals = output.hasSecBoard ? client.tickers().get(currentTicker, -1) : client.tickers().get(currentTicker.SecCode, -1);
                    // A missing ticker is an error only for tables whose values need scaling;
                    // otherwise -1 is clamped to 0.
                    if (source.isScaleNeeded && decimals < 0)
                        throw new ClientException(API.UNKNOWN,
                                "Trying to parse data having not loaded/parsed SECURITIES (" + currentTicker +")");
                    setRowDecimals(Math.max(decimals, 0));
                    // Saved so that later partial chunks of this book use the same decimals.
                    if (source.isOrderbook) orderbookDecimals = rowDecimals;
                }
            }
            else {
                setRowDecimals(0);
                if (source.isOrderbook) orderbookDecimals = 0;
            }


        }

        else { // !isNewRow - this is an update for an existing record
            int decimals = hasPaperCode ? (output.hasSecBoard ? client.tickers().get(currentTicker, -1) : client.tickers().get(currentTicker.SecCode, -1)) : -1;

            if (decimals >= 0) setRowDecimals(decimals);
            else setRowDecimals(filler == null ? 0 : filler.getRecordDecimals());
        }

        return rowDecimals; 
    }


    /**
     * Parses one field at the current position, reports it to the filler as a key or an ordinary
     * value, and returns it. Null stands for an escaped, empty or invalid value.
     */
    final Object parseField(Meta.Field field) throws BufferUnderflowException, ClientException {

        Object value;

        if        (field.isOneChar) {

            // One-char fields are a single byte and cannot be escaped, since this branch is
            // checked first.
            value = letter();

        } else if (field.canEscape && peek() == '#') {

            // The escape marker is one byte, consumed in place of the field's full width.
            buffer().get();
                value = null;

        } else {
            int size = field.size;

            switch (field.type) {

                case Memo: {
                    // A memo's size bytes hold its length as digits, and that many text bytes
                    // follow. Invalid length digits give null, and no text is read.
                    int s = stoi(size, Integer.MAX_VALUE);
                    value = (s == Integer.MAX_VALUE) ? null : read(s, "");
                    break;
                }

                case Char: {
                    String s = read(size, null);
                    // Empty or blank text becomes null rather than an empty string.
                    value = (s == null || s.isEmpty()) ? null : s;
                    break;
                }

                case Integer: {
                    // Ten or more digits can exceed the int range, so they go through stol; the
                    // MAX_VALUE invalid markers become null.
                    if (size > 9) {
                        long l = stol(size, Long.MAX_VALUE);
                        value = (l == Long.MAX_VALUE) ? null : l;
                    } else {
                        int i = stoi(size, Integer.MAX_VALUE);
                        value = (i == Integer.MAX_VALUE) ? null : i;
                    }
                    break;
                }

                case Fixed: {
                    long l = stol(size, Long.MAX_VALUE);
                    // Uses the field's own fixed decimals, unlike Float.
                    value = (l == Long.MAX_VALUE) ? null : new Fixed(l, field.decimals);
                    break;
                }

                case Float: {
                    long l = stol(size, Long.MAX_VALUE);
                    // Float values take the row's decimals, resolved on first use from keys,
                    // tickers or the filler.
                    value = (l == Long.MAX_VALUE) ? null : new Fixed(l, getRowDecimals());
                    break;
                }

                case FloatPoint: {
                    String s = read(size, null);
                    // Blank text gives null; anything else is handed to Fixed.parse.
                    value = (s == null) ? null : Fixed.parse(s);
                    break;
                }

                case Date: {
                    int i = stoi(size, -1);
                    // Zero or invalid digits give null, so only a positive date is kept; the
                    // options bit chooses a plain int over YMD.
                    if (i > 0) {
                        if ((this.options & PARSE_DATE_AS_INT) == 0) value = YMD.valueOf(i);
                        else value = i;
                    }
                    else value = null;
                    break;
                }

                case Time: {
                    int i = stoi(size,-1);
                    // Unlike a date, 0 is a valid time; only invalid digits give null.
                    if (i >= 0) {
                        if ((this.options & PARSE_TIME_AS_INT) == 0) value = HMS.valueOf(i);
                        else value = i;
                    }
                    else value = null;
                    break;
                }

                default:
                    value = null;
                    break;
            }
        }

        if (filler != null) {
            if (parseKeyPhase) filler.setKeyValue(field,value);
            else               filler.setFieldValue(field,value);
        }
        return value;
    }


    /*
     * Parses row as corresponding to this.source, output and filler
     */
    final void parseRow() throws BufferUnderflowException, ClientException {
        // +++ FLD COUNT and LEN
        fldCount = take();
        final int dataSize = buffer().getInt();                 // arriving size of DATA portion having fields for parsing
        if (fldCount == 0) {
            // A zero count means every field is present in order through the identity map, and a
            // row with no data has no fields.
            fldCount = dataSize == 0 ? 0 : output.size();
            fldIndex = EVERYTHING;
        }
        else {
            fldIndex = projection;
            for (int i = 0; i < fldCount; i++) {
                fldIndex[i] = take();      // indices of fields present in the row
                // An index beyond the table's fields is reported as underflow, like a truncated
                // row; because indices are single bytes, projection's 256 slots always suffice.
                if (fldIndex[i] >= output.array.length) throw new BufferUnderflowException();
            }
        }
        // An orderbook row whose first present field is not index 0 is a continuation chunk
        // without the head fields. Example: indices 2, 5 and 7 mark it partial, and fields 0 and 1
        // are replayed from the head.
        isPartialOrderbook = source.isOrderbook && fldIndex[0] != 0;

        // PARSE KEY FIELDS
        parseKeyPhase = true;
        try {
            // A partial orderbook chunk keeps its head's ticker, so it takes the head's decimals.
            if (!isPartialOrderbook) {
                hasPaperCode  = false;
                currentTicker.clear();
            }

            // Keys are pre-read only for full rows of tables that define essential fields;
            // parseKeys returns -1 when it finds no decimals field.
            if (source.maxEssentialIndex >= 0 && !isPartialOrderbook) {
                int   decimals =  parseKeys(); // -1 if scales not present
                this.hasDecimals =  decimals >= 0;
                this.rowDecimals = hasDecimals ? decimals : 0;
            } else {
                this.hasDecimals = false;
                this.rowDecimals = 0;
            }
        } finally {
            parseKeyPhase = false;
        }


        // check need to skip dataRow
        boolean skipRow = (source.isOrderbook && isSwitchToEmptyOrderbook())
                     || (source.isScaleNeeded
                             && source.isSecNoBoard
                         && hasPaperCode
                         && client.tickers().get(currentTicker.SecCode, -1) < 0);

        // Skipped and empty rows consume exactly dataSize bytes, keeping the buffer aligned for
        // the next row, and no record update is opened for them. A row is skipped when it switches
        // to an empty orderbook, or when a scaled table without a board has a code missing from
        // the ticker table.
        if (skipRow || dataSize == 0) {
            this.skip(dataSize);
        }

        // actual record parsing
        else {
            // A filler always gets initRecordUpdate. Its answer decides whether the row is new,
            // except for orderbooks, whose rows always count as new. With no filler, every row is
            // new.
            isNewRow = (filler == null || filler.initRecordUpdate(source)) || source.isOrderbook;
            try {


                if (hasDecimals) {
                    // Decimals carried by the row are stored in the client's ticker table so later
                    // rows and updates can find them.
                    if (hasPaperCode) client.tickers().set(currentTicker, this.rowDecimals);
                    if (filler  !=  null && isNewRow) filler.setRecordDecimals(this.rowDecimals);
                }


                // Resolving decimals up front for new scaled rows can raise the missing-security
                // error before any field is reported.
                if (isNewRow && source.isScaleNeeded) getRowDecimals();

                if (source.isOrderbook) {
                    // 1. consider restoring partial head fields
                    if (isPartialOrderbook) {
                        // The current position is restored after the replay, so the chunk's own
                        // fields are read next.
                        int mark = this.buffer().position();
                        try {
                            this.buffer().position(orderbookHeadBuffer);
                            // Fields 0 to fldIndex[0]-1 are re-read in order from the head row's
                            // saved start and reported again for this record.
                            for (int i = 0; i < fldIndex[0]; i++) {
                                final Meta.Field field = this.output.array[i];
                                parseField(field) ;
                            }
                        } finally {
                            this.buffer().position(mark);
                        }
                    } else {
                        // 2. save buffer_pos + o.fldCnt
                        orderbookHeadBuffer = this.buffer().position();
                        orderbookHeadFldCnt = fldCount;
                    }
                }

                // 3. parse the row's own fields
                for (int i = 0; i < fldCount; i++) {
                    final Meta.Field field = this.output.array[this.fldIndex[i]];
                    parseField(field);
                }
            } finally {
                // doneRecordUpdate pairs with initRecordUpdate and runs even if a field throws.
                if (filler != null) filler.doneRecordUpdate(source);
            }

        }
    }

    //#endregion
}
