/*
 * Formats the time elapsed since construction as minutes, seconds and milliseconds.
 */
package com.solvodor.duview.task;

public class ElapsedTimer {
    private long startTime = System.currentTimeMillis();
    private long lastCheck;


    public String describeElapsed(){
        lastCheck = System.currentTimeMillis();
        long result = lastCheck - startTime;
        long seconds = result/1000;
        // Trace: 65250 ms gives "250ms", then 65 s and 1 m, so "1m 5s:250ms". When seconds is 0,
        // both branches give the same text.
        String message = seconds > 0 ? (result%1000)+"ms" : result+"ms";
        long minutes = seconds/60;
        message = seconds > 0 ? (seconds%60)+"s:"+message : seconds+"s:"+message;
        message = minutes +"m "+message;
        return message;
    }
}
