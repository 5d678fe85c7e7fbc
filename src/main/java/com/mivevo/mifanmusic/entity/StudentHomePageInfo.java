/*
 * Three read-only lesson counts for a student's home page: used this month, used in all, and left.
 */
package com.mivevo.mifanmusic.entity;

public class StudentHomePageInfo {
    private int ThisMonthUsedCount;
    private int AllUsedCount;
    private int LeftClassCount;

    public int getThisMonthUsedCount() {
        return ThisMonthUsedCount;
    }

    public int getAllUsedCount() {
        return AllUsedCount;
    }

    public int getLeftClassCount() {
        return LeftClassCount;
    }
}
