/*
 * Runs real Tailer threads over files in a temp directory and checks what TextAreaTailer shows in
 * a JTextArea. Starting a second tailer on the same listener must stop the first and clear the
 * area, and init(null) must stop the second.
 */
package com.philips.tasy.agent.client.configscreen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.commons.io.input.Tailer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextAreaTailerTest {

    @TempDir
    Path dir;

    /**
     * Reads the text on the Swing event thread, where the listener's invokeLater updates run, so
     * the read comes after any update already queued.
     */
    private static String textOf(JTextArea area) throws Exception {
        AtomicReference<String> text = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> text.set(area.getText()));
        return text.get();
    }

    /**
     * Polls every 50 ms for up to 10 seconds and then asserts, so a timeout fails with the last
     * text seen.
     */
    private static void awaitText(JTextArea area, String expected) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!textOf(area).equals(expected) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(expected, textOf(area));
    }

    private static void append(Path file, String text) throws Exception {
        Files.write(file, text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    @Test
    void followsGrowingFileAndSwitchesTailers() throws Exception {
        String nl = System.lineSeparator();
        Path first = dir.resolve("agent.log");
        append(first, "one\n");
        JTextArea area = new JTextArea();
        TextAreaTailer listener = new TextAreaTailer(area);

        // The Tailer constructor already calls init on the listener, which makes this tailer
        // current; it polls the file every 50 ms.
        Thread firstThread = new Thread(new Tailer(first.toFile(), listener, 50));
        firstThread.start();
        awaitText(area, "one" + nl);
        append(first, "two\nthree\n");
        awaitText(area, "one" + nl + "two" + nl + "three" + nl);

        // a new tailer stops the one before and shows its own file only
        Path second = dir.resolve("agent.1.log");
        append(second, "other\n");
        // Constructing the second Tailer calls init, which stops the first tailer and clears the
        // area before this thread starts.
        Thread secondThread = new Thread(new Tailer(second.toFile(), listener, 50));
        secondThread.start();
        // Joins with a time limit, so isAlive below shows whether the stop took effect.
        firstThread.join(5_000);
        assertFalse(firstThread.isAlive());
        awaitText(area, "other" + nl);

        // Stops the current tailer without naming a new one; the area keeps its text.
        listener.init(null);
        secondThread.join(5_000);
        assertFalse(secondThread.isAlive());
        append(second, "late\n");
        // Gives the stopped tailer time for several 50 ms polls in which no late line may appear.
        Thread.sleep(200);
        assertTrue(textOf(area).endsWith("other" + nl));
    }
}
