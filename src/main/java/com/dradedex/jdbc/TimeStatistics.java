/*
 * Measures elapsed wall-clock milliseconds and logs them at debug level with a fixed prefix.
 * logStepTime reports the time since the previous step or since construction and then resets that
 * mark, while the total-time methods measure from construction. close logs the total, so
 * try-with-resources prints it at the end.
 */
package com.dradedex.jdbc;

import java.io.Closeable;
import java.text.NumberFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeStatistics implements Closeable {

    private long startTime = System.currentTimeMillis();
    private long lastTime = System.currentTimeMillis();
    private NumberFormat numberFormat = NumberFormat.getInstance();
    private String messagePrefix;

    final Logger logger = LoggerFactory.getLogger(getClass());

    public TimeStatistics(String messagePrefix) {
        this.messagePrefix = messagePrefix;
    }

    public void logStepTime(String step) {
        long timeDiff = System.currentTimeMillis() - this.lastTime;
        logger.debug(messagePrefix + " " + step + " (" + numberFormat.format(timeDiff) + " ms)");
        // The mark is re-read after logging, so the time spent logging is left out of the next
        // step.
        this.lastTime = System.currentTimeMillis();
    }

    @Override
    public void close() {
        this.logTotalTime();

    }

    public void logTotalTime(String message) {
        long timeDiff = System.currentTimeMillis() - this.startTime;
        logger.debug(messagePrefix + " " + message + ": " + numberFormat.format(timeDiff) + " ms");
    }

    public void logTotalTime() {
        long timeDiff = System.currentTimeMillis() - this.startTime;
        logger.debug(messagePrefix + " (" + numberFormat.format(timeDiff) + " ms total)");

    }
}
