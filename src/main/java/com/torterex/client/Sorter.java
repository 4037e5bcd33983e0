/*
 * Callback handed a list of client requests; it returns nothing.
 */
package com.torterex.client;

import java.util.List;

@FunctionalInterface
public interface Sorter  {
    void apply(List<Client.Request> requests);
}
