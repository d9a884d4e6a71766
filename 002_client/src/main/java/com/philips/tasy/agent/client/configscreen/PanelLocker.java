/*
 * Counts running background tasks and disables a panel while any exist. Each getLock adds a fresh
 * token, and its Lock removes it again. The panel is only touched when the set flips between empty
 * and non-empty, so with two overlapping tasks it locks on the first getLock and unlocks only on
 * the second release.
 */
package com.philips.tasy.agent.client.configscreen;

import java.awt.Component;
import java.awt.Cursor;
import java.lang.reflect.InvocationTargetException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PanelLocker {
    private static final Logger LOGGER = LoggerFactory.getLogger(PanelLocker.class);
    /**
     * Tokens are new Objects, so identity keeps every lock distinct.
     */
    private final Set<Object> backgroundLocks = ConcurrentHashMap.newKeySet();
    private final JPanel lockedComponent;

    public PanelLocker(JPanel lockedComponent) {
        this.lockedComponent = lockedComponent;
    }

    public Lock getLock() {
        Object lock = new Object();
        boolean wasEmpty = backgroundLocks.isEmpty();
        backgroundLocks.add(lock);
        handlePanelLock(wasEmpty != backgroundLocks.isEmpty());
        // Releasing twice does nothing more: the second remove finds no token, emptiness doesn't
        // flip and the panel is left alone.
        return () -> releaseLock(lock);
    }

    private void releaseLock(Object lock) {
        boolean wasEmpty = backgroundLocks.isEmpty();
        backgroundLocks.remove(lock);
        handlePanelLock(wasEmpty != backgroundLocks.isEmpty());
    }

    private void handlePanelLock(boolean updated) {
        if (updated) {
            if (SwingUtilities.isEventDispatchThread()) {
                updateLockState();
            } else {
                try {
                    // Off the event thread the caller blocks until the panel is updated, keeping
                    // the Swing calls on the event thread.
                    SwingUtilities.invokeAndWait(this::updateLockState);
                } catch (InterruptedException | InvocationTargetException e) {
                    LOGGER.info("Ignored exception", e);
                }
            }
        }
    }

    private void updateLockState() {
        boolean isEmpty = backgroundLocks.isEmpty();
        Component cp = lockedComponent;
        // Without a root pane only the panel itself is disabled and takes the cursor.
        if (lockedComponent.getRootPane() != null) {
            // the visible glass pane blocks input and carries the wait cursor while locked
            cp = lockedComponent.getRootPane().getGlassPane();
            cp.setVisible(!isEmpty);
        }
        lockedComponent.setEnabled(isEmpty);
        if (isEmpty) {
            cp.setCursor(Cursor.getDefaultCursor());
        } else {
            cp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
    }

    @FunctionalInterface
    public interface Lock {
        void release();
    }
}
