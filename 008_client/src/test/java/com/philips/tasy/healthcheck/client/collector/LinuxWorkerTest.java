/*
 * Expects LinuxWorker.executeWork to give an empty string when a 30-second sleep outlives its
 * limit of 1; the 10-second timeout catches a hang.
 */
package com.philips.tasy.healthcheck.client.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class LinuxWorkerTest {

    @Test
    @Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void commandStillRunningAfterTheTime() throws Exception {
        assertEquals("", LinuxWorker.executeWork(new ProcessBuilder("sleep", "30").start(), 1));
    }
}
