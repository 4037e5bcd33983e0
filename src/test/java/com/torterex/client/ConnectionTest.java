/*
 * Checks the client's connection life cycle and the market description it loads. Start and connect
 * must fill in user, firm and language from the engine's reply. A wrong password must fail with a
 * logon code, and close must end the connection while still allowing a later start. One test
 * passes its own field factory to start and walks the sample market's tables, fields, flags and
 * enumeration.
 */
package com.torterex.client;

import static org.junit.Assert.*;

import java.util.Map;
import org.junit.Test;

public class ConnectionTest {

    @Test
    public void startTakesLanguageAndFirmFromTheConnectionReport() throws Exception {
        Client client = Recorder.start();
        // An English login gives language en, and the firm comes from the connection report.
        assertEquals("en", client.getLanguage());
        assertEquals("MC0001", client.getFirmID());
        assertEquals("TRADER1", client.getUserID());
        assertEquals("TRADER1", client.getServerInfo().userID);
        assertEquals(API.OK, client.status());
        // A started client is active and has a handle of zero or more.
        assertTrue(client.active() && client.handle() >= 0);
        client.close();

        // The same client starts again after close, with a new user, language and firm.
        client.start(Recorder.login("TRADER2", "secret2", "Russian"));
        assertEquals("ru", client.getLanguage());
        assertEquals("MC0002", client.getFirmID());
        client.close();
    }

    @Test
    public void wrongPasswordThrows() {
        Client client = new Client();
        try {
            client.start(Recorder.login("TRADER1", "wrong", "English"));
            fail();
        } catch (ClientException e) {
            // A rejected password shows up as a ClientException with code API.LOGON and leaves the
            // client inactive.
            assertEquals(API.LOGON, e.getCode());
        }
        assertFalse(client.active());
    }

    @Test
    public void connectReturnsTheReplyParams() throws Exception {
        Client client = new Client();
        // connect returns the reply params under upper-case keys and, like start, sets language,
        // firm and user; Ukrainian maps to ua.
        Map<String, String> reply = client.connect(Recorder.login("TRADER2", "secret2", "Ukrainian"));
        assertEquals("TRADER2", reply.get("USERID"));
        assertEquals("MC0002", reply.get("FIRMID"));
        assertEquals("ua", client.getLanguage());
        assertEquals("MC0002", client.getFirmID());
        assertEquals("TRADER2", client.getUserID());
        client.close();
    }

    /**
     * Its type marks the fields made by the factory given to start.
     */
    static class OwnField extends Meta.Field {
        OwnField(Meta.Fields owner) { super(owner); }
    }

    @Test
    public void marketInfoDescribesTheSampleMarket() throws Exception {
        Client client = new Client();
        client.start(Recorder.login("TRADER1", "secret1", "Russian"), new Meta.DefaultFactory() {
            // Every field the parser creates comes from this factory, as the instanceof check
            // below confirms.
            @Override public Meta.Field createField(Meta.Fields owner) { return new OwnField(owner); }
        });
        Meta.Market market = client.getMarketInfo();
        // getMarketInfo and getMarket return one and the same object.
        assertSame(market, client.getMarket());
        assertEquals(4, market.tables().size());
        assertEquals(2, market.transactions().size());

        Meta.Message securities = market.tables().find("SECURITIES");
        assertEquals(Meta.TableType.Securities, securities.type());
        // SECURITIES is neither updateable nor scale needed, unlike ORDERBOOK below.
        assertFalse(securities.isUpdateable() || securities.isScaleNeeded());
        assertEquals("Инструменты", securities.caption().get("ru"));
        Meta.Field code = securities.output().find("SECCODE");
        assertTrue(code instanceof OwnField);
        assertTrue(code.isKey() && code.isSecCode() && securities.output().hasSecBoard());
        assertEquals(Meta.FieldType.Char, code.type());
        assertEquals(12, code.size());
        Meta.Field price = securities.output().find("PREVPRICE");
        assertEquals(Meta.FieldType.Float, price.type());
        // A Float field reports decimals -1, while FACEVALUE has a fixed 2.
        assertEquals(-1, price.decimals());
        assertEquals(2, securities.output().find("FACEVALUE").decimals());
        assertTrue(securities.output().find("MATDATE").canEscape());
        assertTrue(securities.output().find("INSTRTYPE").isOneChar());

        Meta.Message book = market.tables().find("ORDERBOOK");
        assertTrue(book.isOrderbook() && book.isClearOnUpdate() && book.isUpdateable() && book.isScaleNeeded());
        Meta.Message withdraw = market.transactions().find("WITHDRAW");
        // Masking with mffVarBlock checks that one flag bit, whatever other flags are set.
        assertEquals(Meta.mffVarBlock, withdraw.params().find("ORDERNO").flags() & Meta.mffVarBlock);

        Meta.EnumType side = market.tables().find("ORDERS").output().find("BUYSELL").enumeration();
        // The field's enumeration is the very object the market lists under TBuySell, and its
        // simple name drops the leading T.
        assertSame(market.enumerations().find("TBuySell"), side);
        assertEquals("BuySell", side.getSimpleName());
        assertEquals(Meta.EnumKind.Combo, side.kind);
        // Items keep the stream order B, S; resolve takes a char or a string and gives null for an
        // unknown id.
        assertEquals("[B, S]", side.items().keySet().toString());
        assertEquals("Продажа", side.resolve('S').get("ru"));
        assertEquals("Sell", side.resolve("S").get("en"));
        assertNull(side.resolve("X"));
        client.close();
    }

    @Test
    public void closeEndsTheConnection() throws Exception {
        Client client = Recorder.start();
        int handle = client.handle();
        client.close();
        // After close, the old handle reports NOTCONNECTED and each accessor throws
        // IllegalStateException.
        assertEquals(API.NOTCONNECTED, API.MTEConnectionStatus(handle));
        for (Runnable call : new Runnable[]{client::status, client::getUserID, client::getFirmID, client::handle, client::getMarketInfo}) {
            try {
                call.run();
                fail();
            } catch (IllegalStateException expected) {
            }
        }
        // A closed client can be started again.
        client.start(Recorder.login("TRADER1", "secret1", "English"));
        assertEquals(API.OK, client.status());
        client.close();
    }

}
