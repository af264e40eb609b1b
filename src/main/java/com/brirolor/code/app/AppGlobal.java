package com.brirolor.code.app;

import android.app.Application;
import android.content.Context;

/**
 * Process-wide settings, filled once from Application.onCreate through the Configurator.
 */
public final class AppGlobal {

    private static Application application;
    private static String apiHost;
    private static int themeColor;

    private AppGlobal() {}

    public static Configurator init(Context context) {
        if (context instanceof Application) {
            application = (Application) context;
        }
        return new Configurator();
    }

    public static Application getApplication() {
        return application;
    }

    public static String getApiHost() {
        return apiHost;
    }

    public static int getThemeColor() {
        return themeColor;
    }

    public static final class Configurator {

        private Configurator() {}

        /** The JVM property "wirelesstalk.apiHost" (e.g. a local test server) wins over the given host. */
        public Configurator withApiHost(String host) {
            apiHost = System.getProperty("wirelesstalk.apiHost", host);
            return this;
        }

        public Configurator withThemeColor(int color) {
            themeColor = color;
            return this;
        }

        public Configurator withApplication(Application app) {
            application = app;
            return this;
        }

        public void configure() {
            // Every setting is stored as soon as it is given; nothing is left to do here.
        }
    }
}
