package com.brirolor.code.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One shared pool for background work (HTTP requests, ping timing).
 */
public class GlobalThreadManager {

    private static final GlobalThreadManager INSTANCE = new GlobalThreadManager();

    // Daemon threads, so idle workers never keep the process alive.
    private final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "GlobalThreadManager");
            t.setDaemon(true);
            return t;
        }
    });

    private GlobalThreadManager() {}

    public static GlobalThreadManager getInstance() {
        return INSTANCE;
    }

    public void addRun(Runnable runnable) {
        pool.execute(runnable);
    }
}
