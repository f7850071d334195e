/*
 * Holds three integer codes naming a locating, failed or successful state.
 */
package com.jalrevex.bean;

public class LocateState {

    public static final int LOCATING = 111;
    public static final int FAILED = 666;
    public static final int SUCCESS = 888;

}
