/*
 * Parses a buffer that holds a single table. One leading int is read and ignored, and the row data
 * after it is passed to process together with this parser's table and filter string. Instances are
 * pooled and go back to the pool when execute finishes.
 */
package com.torterex.client;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

class TableParser extends Parser {

    private static final ParserPool<TableParser> POOL = new ParserPool<TableParser>();

    private Meta.Message source;
    private String       params;

    TableParser(Client client, Meta.Message source, String params, ByteBuffer buffer) {
        super(client);
        this.source     = source;
        this.params     = params;
        this.buffer     = buffer;
    }

    static TableParser acquire(Client client, Meta.Message source, String params, ByteBuffer buffer) {
        TableParser item = POOL.acquire();
        if (item == null) item = new TableParser(client, source, params, buffer);
        else {
            item.client = client;
            item.source = source;
            item.params = params;
            item.buffer = buffer;
        }
        item.stamp = System.currentTimeMillis();
        return item;
    }

    @Override
    protected void recycle() {
        super.recycle();
        source = null;
        params = null;
        POOL.release(this);
    }

    @Override
    public final boolean empty() { return buffer == null; }

    @Override
    protected final int parse(Binder binder) throws ClientException, BufferUnderflowException {
        if (source == null || buffer == null) return 0;
        // Steps over the leading int so that process starts at the row count.
        buffer.getInt();
        Filler filler = binder == null ? null : binder.getFiller(source);
        return process(source, params, filler);
    }


}
