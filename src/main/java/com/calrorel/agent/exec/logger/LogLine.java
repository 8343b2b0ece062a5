/*
 * Carries one console line, its ConsoleLog level and an integer line level to a LoggerService; the
 * fields are set only by the constructor and read through getters.
 */
package com.calrorel.agent.exec.logger;

import com.calrorel.client.entity.process.ConsoleLog;

public class LogLine {

    private String line;

    private ConsoleLog.Level level;

    private int lineLevel;

    public LogLine(String line, ConsoleLog.Level level, int lineLevel) {
        this.line = line;
        this.level = level;
        this.lineLevel = lineLevel;
    }

    public ConsoleLog.Level getLevel() {
        return level;
    }

    public int getLineLevel() {
        return lineLevel;
    }

    public String getLine() {
        return line;
    }
}
