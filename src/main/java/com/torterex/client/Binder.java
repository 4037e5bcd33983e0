/*
 * Maps each table definition to the Filler that receives its row and field values.
 */
package com.torterex.client;

import com.torterex.client.Meta.Message;

public interface Binder {
    Filler getFiller(Message table);
}
