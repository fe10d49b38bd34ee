// Stand-in for the RFID reader SDK's exception for a reader that can't be configured.
package com.rscja.deviceapi.exception;

public class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
        super(message);
    }
}
