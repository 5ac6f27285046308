// Stand-in for the Z100 terminal's vendor SDK: the system device, always powered and ready (0 = success).
package com.zcs.sdk;

public class Sys {
    public int sdkInit() {
        return 0;
    }

    public int sysPowerOn() {
        return 0;
    }
}
