/*
 * Process-wide mutable static holders for countdown timers and their remaining times, the maps
 * keyed by string and open to any caller.
 */
package com.peltevan.tswifi.untils;

import android.os.CountDownTimer;

import java.util.HashMap;

public class DataSaver {
    public static CountDownTimer mCountDownTimer;
    public static long remain_time;
    public static HashMap<String, Long> mRemainTimeMap = new HashMap<String, Long>();
    public static HashMap<String, CountDownTimer> mCountDownTimerMap = new HashMap<String, CountDownTimer>();
}
