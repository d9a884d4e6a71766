package com.philips.tasy.healthcheck.client.collector;

import com.philips.tasy.healthcheck.commons.localinfo.ServerInfoFactory;
import com.philips.tasy.healthcheck.commons.template.MonitorItem;
import com.philips.tasy.healthcheck.commons.template.MonitorTool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Controlling a historic registrations: the values of the historic items are collected in background after each
 * wait time and later stored into the tool.
 * <p>
 * This is abstract and most be extend to implement the getValue method.
 * 
 */
public abstract class HistoricCollectorThread extends Thread {

    /**
     * Set during a collection pass so popHistoryInfo can wait for the pass to finish before
     * reading items. Volatile, as both flags are read in loops on another thread.
     */
    private volatile boolean running;
    private volatile boolean close;
    private final String threadName;
    private final long historicWaitTime;
    /**
     * Synchronized: written by this thread and by loadCurrentInfo and popHistoryInfo on the
     * caller's thread, which lock it to go through it.
     */
    private final List<HistoricItem> items;

    private static final String THE_THREAD = "The thread ";

    private static final Logger LOG = Logger.getLogger(HistoricCollectorThread.class.getName());

    /**
     * Create a new instance setting a thread name.
     * 
     * @param name
     *            The name to use in the thread.
     * @param historicWaitTime
     *            The time to wait between each call.
     */
    protected HistoricCollectorThread(final String name, final long historicWaitTime) {
        this.threadName = "Tasy-healthcheck-" + name;

        LOG.fine("Create new instance: " + getClass().getName() + ", this is a thread, name: " + threadName + ", Daemon: " + true
                + ", Priority: MIN_PRIORITY" + ".");

        this.historicWaitTime = historicWaitTime;

        this.running = false;
        this.close = false;

        items = Collections.synchronizedList(new ArrayList<>());

        this.setName(threadName);
        this.setDaemon(true);
        this.setPriority(Thread.MIN_PRIORITY);
    }

    /**
     * Reads the current value for a key; called from both the background thread and the caller.
     */
    protected abstract String getValue(final String key);

    /**
     * The thread will be active only while the flag {@link #close} be false. This will get the values of the
     * controlled items after each wait time, adding them to the controlled variables.
     */
    @Override
    public final void run() {
        LOG.info(THE_THREAD + threadName + " was started.");

        while (!close) {
            try {

                this.running = true;

                // A copy, so the values are read without holding the list.
                for (final HistoricItem item : new ArrayList<>(items)) {
                    final String value = getValue(item.getKey());

                    final long currentTime = ServerInfoFactory.getInstance().currentTime();

                    addItem(item.getKey(), value, currentTime);
                }

                LOG.fine(THE_THREAD + threadName + " reached the end and will wait " + historicWaitTime
                        + " seconds. After this time, he will execute again.");

                this.running = false;

                // Wait time is in seconds.
                sleep(historicWaitTime * 1000);
            } catch (final InterruptedException e) {
                // the loop condition decides whether to go on
            } catch (final Exception e) {
                // A failed pass is over too, or popHistoryInfo would wait for it forever.
                this.running = false;
                LOG.info(THE_THREAD + threadName + " can not collect historic info");
                LOG.log(Level.FINEST, e.getMessage(), e);
            }
        }

        LOG.info(THE_THREAD + threadName + " is going down");
    }

    /**
     * Getting info from controlled variables to store the current values in the tool. If the thread not started, then
     * start now.
     * 
     * @param monitorTool
     *            The tool where we need to store the info.
     */
    public final void loadCurrentInfo(final MonitorTool monitorTool) {
        // An empty item list means collection has not started (or was popped), so the current
        // values seed the history.
        final boolean isStartCollect = items.isEmpty();

        for (final MonitorItem monitorItem : monitorTool.getItems()) {
            final String value = getValue(monitorItem.getKey());

            final long currentTime = ServerInfoFactory.getInstance().currentTime();

            monitorTool.addItem(monitorItem.getKey(), value, currentTime);

            if (isStartCollect && monitorItem.isHistoric()) {
                addItem(monitorItem.getKey(), value, currentTime);
            }
        }

        // A thread closed by popHistoryInfo but still running goes on collecting. A Thread can be
        // started only once, so one that has already ended is not started again.
        this.close = false;
        if (this.getState() == State.NEW) {
            start();
        }
    }

    /**
     * Getting all the history loaded by this thread and storing them into the tool.
     * 
     * @param monitorTool
     *            The tool where we need to store the info.
     */
    public final void popHistoryInfo(final MonitorTool monitorTool) {
        // Closing stops further passes; the thread is not interrupted, so it may still be sleeping
        // when this returns.
        close();

        while (running) {
            try {
                sleep(1000);
            } catch (final InterruptedException e) {
                LOG.warning("Some strange thing happended to stop a sleep process");
                LOG.log(Level.FINEST, e.getMessage(), e);
            }
        }

        synchronized (items) {
            for (final HistoricItem item : items) {
                // are the items changed (configured) in the web, we must ensure that we have this tool to put the
                // information in.
                if (monitorTool.getItem(item.getKey()) != null) {
                    for (final HistoricItemValue value : item.getValues()) {
                        monitorTool.addItem(item.getKey(), value.getValue(), value.getTime());
                    }
                }
            }

            // Clearing makes the next loadCurrentInfo seed the history again.
            items.clear();
        }
    }

    public final void close() {
        this.close = true;
    }

    private void addItem(final String key, final String value, final long currentTime) {
        HistoricItem historicItem = new HistoricItem(key);

        synchronized (items) {
            // Relies on HistoricItem equality by key to find an existing entry.
            final int indexOf = items.indexOf(historicItem);
            if (indexOf > -1) {
                historicItem = items.get(indexOf);
            } else {
                items.add(historicItem);
            }

            historicItem.add(value, currentTime);
        }
    }
}
