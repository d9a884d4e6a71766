package com.philips.tasy.agent.commons;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;

import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
  Get checksums from files.
 */
public enum Hash {
    MD5("MD5"), SHA1("SHA1"), SHA256("SHA-256"), SHA512("SHA-512")
        ;

    private static final Logger LOGGER = LoggerFactory.getLogger(Hash.class);

    private String name;

    /**
     * The stored name is the algorithm name passed to MessageDigest.getInstance, which is why
     * SHA256 maps to "SHA-256" rather than its constant name.
     */
    Hash(String name) {
        this.name = name;
    }

    public static String toHex(byte[] bytes) {
        return bytes == null ? null : DatatypeConverter.printHexBinary(bytes);
    }

    /**
     * Passes the digest straight to toHex, so a failed checksum gives null here too.
     */
    public static String toHex(Hash hash, File input) {
        return toHex(hash.checksum(input));
    }

    private String getName() {
        return name;
    }

    /**
     * One time digesting an input file. Exception traces are logged, does not
     * throw up to caller.
     * @param input
     * @return digest the input
     */
    public byte[] checksum(File input) {
        // Stays null when opening, reading or digesting fails; callers must check for null instead
        // of catching an exception.
        byte[] result = null;

        try (InputStream in = Files.newInputStream(input.toPath())) {
            MessageDigest digest = MessageDigest.getInstance(getName());
            byte[] block = new byte[4096];

            int length;
            length = in.read(block);
            // A read of 0 bytes also ends the loop, though InputStream.read only returns 0 for a
            // zero-length buffer.
            while (length > 0) {
                digest.update(block, 0, length);
                length = in.read(block);
            }
            result = digest.digest();
        } catch(Exception e) {
            LOGGER.warn("Exception digesting file", e);
        }
        return result;
    }

}
