package com.selverix.d2e.log;

/**
 * Receives the log messages of a component.
 */
public interface LogMessageHandler {
}
