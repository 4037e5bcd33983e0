package com.torterex.client;

import com.torterex.client.Meta.Field;
import com.torterex.client.Meta.Message;
import com.torterex.client.Meta.Ticker;

/**
 * Interface for filling table rows
 *
 */
public interface Filler {
    /**
     * Starts data update for table
     *
     * @param table - FIX table definition
     * @return True/False if {@link TableParser} need to proceed/brake table parsing
     */
    boolean initTableUpdate(Message table);

    /**
     * Stops data update for table
     *
     * @param table - FIX table definition
     */
    void doneTableUpdate(Message table);

    /**
     * Starts data update for table row
     *
     * @param table - FIX table definition
     * @return True/False if {@link TableParser} need to proceed/brake row parsing
     */
    boolean initRecordUpdate(Message table);

    /**
     * Stops data update for table row
     *
     * @param table - FIX table definition
     */
    void doneRecordUpdate(Message table);

    /**
     * Returns number of decimals for floats/doubles
     *
     * @return Number of decimals
     */
    int getRecordDecimals();

    /**
     * Sets number of decimals for floats/doubles
     *
     * @param decimals Number of decimals
     */
    void setRecordDecimals(int decimals);

    /**
     * Updates key field value
     *
     * @param field - FIX field definition
     * @param value - Field value
     */
    void setKeyValue(Field field, Object value);

    /**
     * Updates field value
     *
     * @param field - FIX field definition
     * @param value - Field value
     */
    void setFieldValue(Field field, Object value);

    /**
     * Switches orderbook
     *
     * @param table  - FIX table definition
     * @param ticker - Ticker
     */
    void switchOrderbook(Message table, Ticker ticker);
}
