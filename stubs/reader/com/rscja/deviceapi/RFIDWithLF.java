// Stand-in for the SDK of the handheld's low-frequency RFID reader, which can't be had here. The
// tag held to the reader is the system property rfid.tag; none or empty means no tag. With the
// system property rfid.absent set to true, the handheld has no reader that the SDK can configure.
package com.rscja.deviceapi;

import com.rscja.deviceapi.exception.ConfigurationException;

public class RFIDWithLF {
    private static RFIDWithLF sInstance;

    private boolean mPowerOn = false;

    private RFIDWithLF() {
    }

    public static synchronized RFIDWithLF getInstance() throws ConfigurationException {
        if (Boolean.getBoolean("rfid.absent")) {
            throw new ConfigurationException("no reader to configure");
        }
        if (sInstance == null) {
            sInstance = new RFIDWithLF();
        }
        return sInstance;
    }

    public void initWithNeedleTag() {
        mPowerOn = true;
    }

    public void free() {
        mPowerOn = false;
    }

    public boolean isPowerOn() {
        return mPowerOn;
    }

    public String readWithNeedleTag() {
        final String tag = System.getProperty("rfid.tag");
        return tag == null ? "" : tag;
    }
}
