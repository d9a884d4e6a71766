/*
 * Checks that Hash.toHex gives the upper-case hex MD5 of a file's bytes ("abc" here), and null
 * instead of an exception when the file does not exist.
 */
package com.philips.tasy.agent.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HashTest {

    @Test
    void hexOfAFileOrNullWhenItCannotBeRead(@TempDir Path dir) throws Exception {
        Path file = Files.write(dir.resolve("abc.war"), "abc".getBytes("UTF-8"));
        assertEquals("900150983CD24FB0D6963F7D28E17F72", Hash.toHex(Hash.MD5, file.toFile()));
        assertNull(Hash.toHex(Hash.MD5, dir.resolve("missing.war").toFile()));
    }
}
