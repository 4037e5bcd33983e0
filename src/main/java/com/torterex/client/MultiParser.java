/*
 * Parses a buffer that holds several tables in one message. The buffer starts with a count. Each
 * entry then has an index, which picks both the table metadata and its filter string, followed by
 * that table's rows. Instances come from a shared pool and go back to it when execute finishes, so
 * acquire must overwrite every field a previous user left behind.
 */
package com.torterex.client;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

class MultiParser extends Parser {

    private static final ParserPool<MultiParser> POOL = new ParserPool<MultiParser>();

    private Meta.Message[] tables;
    private String[] params;

    private MultiParser(Client client, Meta.Message[] tables, String[] params, ByteBuffer buffer) {
        super(client);
        this.tables = tables;
        this.params = params;
        this.buffer = buffer;
    }

    static MultiParser acquire(Client client, Meta.Message[] tables, String[] params, ByteBuffer buffer) {
        MultiParser item = POOL.acquire();
        if (item == null) item = new MultiParser(client, tables, params, buffer);
        else {
            item.client = client;
            item.tables = tables;
            item.params = params;
            item.buffer = buffer;
        }
        item.stamp = System.currentTimeMillis();
        return item;
    }

    @Override
    protected void recycle() {
        super.recycle();
        tables = null;
        params = null;
        POOL.release(this);
    }

    @Override
    public final boolean empty() {
        ByteBuffer b = buffer;
        if (b == null) return true;
        // Four bytes or fewer leave room for at most the leading count, so no table entry can
        // follow.
        return b.remaining() <= 4;
    }

    @Override
    protected final int parse(Binder binder) throws ClientException, BufferUnderflowException {
        if (buffer == null) return 0;
        int total = 0;
        int count = buffer.getInt();
        while (count-- > 0) {
            int index = buffer.getInt();
            // A bad index is reported as underflow, the same signal a truncated buffer gives.
            if (index < 0 || index >= tables.length || index >= params.length) throw new BufferUnderflowException();
            Meta.Message source = tables[index];
            Filler filler = binder == null ? null : binder.getFiller(source);
            total += process(source, params[index], filler);
        }
        return total;
    }

}
