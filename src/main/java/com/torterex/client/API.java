/*
 * Declares the result codes, structure-version flags and native entry points through which Java
 * reaches the mtejni library, plus the small holder classes that carry multi-value native results
 * back to Java. The static initializer loads the library when the class initializes. A connection
 * begins with MTEConnect or MTEConnectEx; the handle it yields is the first argument of the other
 * native calls except MTEGetVersion. Structure versions pack a version number in the low byte and
 * option bits in the second byte.
 */
package com.torterex.client;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class API {

    // Error codes returned by MTEConnect function and a few others.
    public static final int OK = 0;
    public static final int CONFIG = -1;
    public static final int SRVUNAVAIL = -2;
    public static final int LOGERROR = -3;
    public static final int INVALIDCONNECT = -4;
    public static final int NOTCONNECTED = -5;
    public static final int WRITE = -6;
    public static final int READ = -7;
    public static final int TSMR = -8;
    public static final int NOMEMORY = -9;
    public static final int ZLIB = -10;
    public static final int PKTINPROGRESS = -11;
    public static final int PKTNOTSTARTED = -12;
    public static final int FATALERROR = -13;
    public static final int INVALIDHANDLE = -14;
    public static final int DSROFF = -15;
    public static final int UNKNOWN = -16;
    public static final int BADPTR = -17;
    /**
     * WRONGPARAM and WRONG_PARAM share -17 with BADPTR, so a returned -17 cannot tell them apart,
     * and a switch can use only one of these constants as a case label.
     */
    public static final int WRONGPARAM = -17;
    public static final int WRONG_PARAM = -17;
    /**
     * TRANSREJECTED and REJECTION are the same value, as are NOTIMPLEMENTED and NOT_IMPLEMENTED
     * below.
     */
    public static final int TRANSREJECTED = -18;
    public static final int REJECTION = -18;
    public static final int TEUNAVAIL = -19;
    public static final int NOTLOGGEDIN = -20;
    public static final int WRONGVERSION = -21;
    public static final int LOGON = -30;
    public static final int TOOSLOWCONNECT = -31;
    public static final int CRYPTO_ERROR = -32;
    public static final int THREAD_ERROR = -33;
    public static final int NOTIMPLEMENTED = -34;
    public static final int NOT_IMPLEMENTED = -34;
    public static final int ABANDONED = -35;

    /**
     * Mixed-case aliases equal to UNKNOWN, WRONGPARAM and NOTIMPLEMENTED.
     */
    @Deprecated public static final int Unknown = -16;
    @Deprecated public static final int WrongParam = -17;
    @Deprecated public static final int NotImplemented = -34;

    // Protocol versions which client understands.
    public final static int STRUCTURE_VERSION_MASK = 0xFF;
    /**
     * Bits 8 to 15 hold option flags such as STRUCTURE_LOCALIZATION; bits 0 to 7 hold the plain
     * version number.
     */
    public final static int STRUCTURE_OPTIONS_MASK = 0xFF00;

    // Version modificator which points to whether localization parsed.
    public final static int STRUCTURE_LOCALIZATION = 0x100;

    public final static int STRUCTURE_VERSION_1 = 1;
    public final static int STRUCTURE_VERSION_2 = 2;
    public final static int STRUCTURE_VERSION_3 = 3;
    public final static int STRUCTURE_VERSION_4 = 4;
    public final static int STRUCTURE_VERSION_5 = 5;

    /**
     * Tests the localization option bit; for 0x105 it returns true, for 5 it returns false.
     */
    public static boolean isLocalized(int version) {
        return (version & STRUCTURE_LOCALIZATION) != 0;
    }

    /**
     * Strips option bits, so 0x105 & 0xFF gives 5; Client requests STRUCTURE_LOCALIZATION |
     * STRUCTURE_VERSION_5, which is 0x105.
     */
    public static int justVersion(int version) {
        return version & STRUCTURE_VERSION_MASK;
    }

    /**
     * Holds the connection handle and the server's connection report, which Client scans for the
     * firm id and language.
     */
    static final class MTEConnectResult {
        final int    handle;
        final String report;
        MTEConnectResult(int handle, String report) {
            this.handle = handle;
            this.report = report;
        }
    }

    /**
     * Holds the version the server answered with and the raw structure bytes that Client passes to
     * the metadata parser.
     */
    static final class MTEStructureResult {
        final int     version;
        final byte[] buffer;
        MTEStructureResult(int version, byte[] buffer) {
            this.version = version;
            this.buffer = buffer;
        }
    }


    /**
     * Client's getByteBuffer accepts buffer as either a ByteBuffer or a byte[] and returns null
     * for anything else.
     */
    static final class MTEOpenTableResult {
        final int    handle;
        final Object buffer;
        MTEOpenTableResult(int handle, Object buffer) {
            this.handle = handle;
            this.buffer = buffer;
        }
    }

    /**
     * Describes one table request stored in a snapshot; Client rebuilds its request key as name +
     * '/' + params from it.
     */
    static final class MTESnapshotRequest {
        final int    handle;
        final String name;
        final String params;
        MTESnapshotRequest(int handle, String name, String params) {
            this.handle = handle;
            this.name = name;
            this.params = params;
        }
    }

    public static final class ServerInfo {
        public final int    sessionID;
        public final char   systemID;
        public final String userID;
        public ServerInfo(int sessionID, char systemID, String userID) {
            this.sessionID = sessionID;
            this.systemID = systemID;
            this.userID = userID;
        }
        /**
         * Mixes all three fields with multiplier 97 so the hash agrees with equals; a null userID
         * contributes 0.
         */
        @Override public int hashCode() {
            int hash = 7;
            hash = 97 * hash + this.sessionID;
            hash = 97 * hash + this.systemID;
            hash = 97 * hash + (this.userID != null ? this.userID.hashCode() : 0);
            return hash;
        }
        /**
         * Equal only when sessionID, systemID and userID all match; two null userIDs count as
         * equal.
         */
        @Override public boolean equals(Object obj) {
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            final ServerInfo other = (ServerInfo)obj;
            if (this.sessionID != other.sessionID) return false;
            if (this.systemID != other.systemID) return false;
            if ((this.userID == null) ? (other.userID != null) : !this.userID.equals(other.userID)) return false;
            return true;
        }
    }

    static class MTEExecTransResult {
        public final int    result;
        public final String report;
        MTEExecTransResult(int result, String report) {
            this.result = result;
            this.report = report;
        }
    }

    /**
     * Extends the plain transaction result with per-message replies; Client's connect reads params
     * from the first reply.
     */
    static final class MTEExecTransExResult extends MTEExecTransResult {
        final List<Reply> replies;
        static final class Reply {
            public final int                 errCode;
            public final int                 msgCode;
            public final String              msgText;
            public final Map<String, String> params;
            Reply(int errCode, int msgCode, String msgText, Map<String, String> params) {
                this.errCode = errCode;
                this.msgCode = msgCode;
                this.msgText = msgText;
                // Null params become an empty map, and non-null ones are exposed read-only, so
                // readers never need a null check.
                this.params = (params == null) ? Collections.<String, String>emptyMap() : Collections.unmodifiableMap(params);
            }
        }
        MTEExecTransExResult(int result, String report, List<Reply> replies) {
            super(result, report);
            // Null replies become an empty list, which lets connect call isEmpty directly.
            this.replies = (replies == null) ? Collections.<Reply>emptyList() : Collections.unmodifiableList(replies);
        }
    }

   static {
       // Loading runs unless the system property is set to something other than "true"; the
       // comparison is case-sensitive, so "TRUE" also skips the load.
       if ("true".equals(System.getProperty("com.moex.asts.mtejni.load", "true"))) {
           System.loadLibrary("mtejni");
       }
   }

    static native API.MTEConnectResult    MTEConnect(String params) throws ClientException;
    /**
     * The handle comes back in the result field, not in a separate handle field.
     */
    static native API.MTEExecTransExResult MTEConnectEx(String params) throws ClientException;
    static native void                    MTEDisconnect(int handle);
    static native API.MTEStructureResult  MTEStructure(int handle, int version) throws ClientException;
    /**
     * requestName holds the encoded filter bytes; the returned handle identifies the open table
     * for MTEAddTable and MTECloseTable.
     */
    static native API.MTEOpenTableResult  MTEOpenTable(int handle, String name, byte[] requestName, boolean streamed) throws ClientException;
    /**
     * Registers an open table under an index for the next MTERefresh; Client numbers these indexes
     * from 0 in the order it adds them.
     */
    static native void                    MTEAddTable(int handle, int table, int request) throws ClientException;
    /**
     * Returns one buffer covering every table added since the last refresh, as ByteBuffer or
     * byte[].
     */
    static native Object                  MTERefresh(int handle) throws ClientException;
    static native void                    MTECloseTable(int handle, int table) throws ClientException;
    /**
     * Same result shape as MTEOpenTable, but the table resumes from previously saved snapshot
     * bytes.
     */
    static native API.MTEOpenTableResult  MTEOpenTableFromSnapshot(int handle, String name, byte[] requestName, byte[] snapshot) throws ClientException;
    static native byte[]                  MTEGetSnapshot(int handle) throws ClientException;
    static native void                    MTESetSnapshot(int handle, byte[] snapshot) throws ClientException;
    static native List<API.MTESnapshotRequest> MTEGetSnapshotInfo(int handle, byte[] snapshot) throws ClientException;
    static native API.ServerInfo          MTEGetServInfo(int handle) throws ClientException;
    static native String                  MTESelectBoards(int handle, String boards) throws ClientException;
    static native int                     MTEConnectionStatus(int handle);
    static native String                  MTEGetVersion();
    static native API.MTEExecTransResult   MTEExecTrans(int handle, String transaction, byte[] request) throws ClientException;
    static native API.MTEExecTransExResult MTEExecTransEx(int handle, String transaction, byte[] request) throws ClientException;

}
