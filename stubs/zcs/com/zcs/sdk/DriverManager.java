// Stand-in for the Z100 terminal's vendor SDK (a device that is not here): only the members the app calls.
package com.zcs.sdk;

public class DriverManager {
    private static final DriverManager INSTANCE = new DriverManager();
    private final Sys sys = new Sys();
    private final Printer printer = new Printer();

    public static DriverManager getInstance() {
        return INSTANCE;
    }

    public Sys getBaseSysDevice() {
        return sys;
    }

    public Printer getPrinter() {
        return printer;
    }
}
