/*
 * Declares client start-up at a logging level, plus shutdown.
 */
package com.ralnoro.esp.api.server;

import java.util.logging.Level;

public interface library {
    public boolean clientInitialize(Level level);
    public void clientShutdown();
};
