/*
 * Pairs a date string with an integer count, both read-only.
 */
package com.mivevo.mifanmusic.entity;

public class MonthData {
    private String Date;
    private int Count;

    public String getDate() {
        return Date;
    }

    public int getCount() {
        return Count;
    }
}
