package com.torterex.client;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helpers: a caller's Binder/Filler that records what it is given, a writer of the engine's
 * byte formats, and a started client.
 */
class Recorder implements Binder, Filler {

    /** "table T", "key F=V", "switch B.C", "decimals N", "record", "done T", in order. */
    final List<String> events = new ArrayList<>();
    /** One map a record: field name to the value that setFieldValue gave. */
    final List<Map<String, Object>> rows = new ArrayList<>();
    boolean newRecords = true;
    int decimals;

    @Override public Filler getFiller(Meta.Message table) { return this; }
    @Override public boolean initTableUpdate(Meta.Message table) { events.add("table " + table.name()); return true; }
    @Override public void doneTableUpdate(Meta.Message table) { events.add("done " + table.name()); }
    @Override public boolean initRecordUpdate(Meta.Message table) { rows.add(new LinkedHashMap<>()); return newRecords; }
    @Override public void doneRecordUpdate(Meta.Message table) { events.add("record"); }
    @Override public int getRecordDecimals() { return decimals; }
    @Override public void setRecordDecimals(int decimals) { events.add("decimals " + decimals); this.decimals = decimals; }
    @Override public void setKeyValue(Meta.Field field, Object value) { events.add("key " + field.name() + "=" + value); }
    @Override public void setFieldValue(Meta.Field field, Object value) { rows.get(rows.size() - 1).put(field.name(), value); }
    @Override public void switchOrderbook(Meta.Message table, Meta.Ticker ticker) { events.add("switch " + ticker); }

    /** The value's text, "null" for none. */
    String value(int row, String field) {
        return String.valueOf(rows.get(row).get(field));
    }

    /** Each row's value of one field, as text. */
    List<String> column(String field) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) result.add(value(i, field));
        return result;
    }

    static Recorder run(Parser parser) throws ClientException {
        Recorder recorder = new Recorder();
        parser.execute(recorder);
        return recorder;
    }

    static Map<String, String> login(String user, String password, String language) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("UserId", user);
        params.put("Password", password);
        params.put("Language", language);
        return params;
    }

    static Client start() throws ClientException {
        Client client = new Client();
        client.start(login("TRADER1", "secret1", "English"));
        return client;
    }

    /** Little-endian ints, windows-1251 strings and captions, as the engine writes them. */
    static class Bytes extends ByteArrayOutputStream {
        Bytes i(int... values) {
            for (int v : values) for (int k = 0; k < 4; k++) write(v >> (8 * k));
            return this;
        }
        Bytes b(int... values) {
            for (int v : values) write(v);
            return this;
        }
        Bytes t(String text) {
            writeBytes(text.getBytes(Charset.forName("windows-1251")));
            return this;
        }
        Bytes s(String... texts) {
            for (String text : texts) i(text.getBytes(Charset.forName("windows-1251")).length).t(text);
            return this;
        }
        ByteBuffer buffer() {
            return ByteBuffer.wrap(toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        }
    }

}
