/*
 * Tests HistoricCollectorThread through subclasses whose getValue either counts calls or fails
 * after a set number. loadCurrentInfo fills every item of a freshly parsed tool and starts the
 * background collection, which rereads only the historic items. popHistoryInfo fills another tool
 * with the values gathered so far. The tests cover the order of reads and values, a pop after
 * failing reads, and loading again both while the thread sleeps and after it has ended.
 */
package com.philips.tasy.healthcheck.client.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.philips.tasy.healthcheck.commons.localinfo.ServerInfoFactory;
import com.philips.tasy.healthcheck.commons.template.MonitorItem;
import com.philips.tasy.healthcheck.commons.template.MonitorTool;
import com.philips.tasy.healthcheck.commons.template.TemplateController;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class HistoricCollectorThreadTest {

    /**
     * One tool with two historic items and one that is not historic, so the tests can see which
     * items the thread rereads.
     */
    private static final String TEMPLATE = "{\"config\":{},\"tools\":[{\"id\":2,\"name\":\"jvm\",\"items\":["
            + "{\"key\":\"historic\",\"historic\":true},{\"key\":\"other\",\"historic\":true},"
            + "{\"key\":\"current\",\"historic\":false}]}]}";

    @BeforeAll
    static void server() {
        System.setProperty("jetty.server.version", "test");
    }

    @AfterAll
    static void noServer() {
        System.clearProperty("jetty.server.version");
        // The property is removed and the factory closed so later test classes start without them.
        ServerInfoFactory.close();
    }

    @Test
    @Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void historyOfAHistoricItem() throws Exception {
        final AtomicInteger reads = new AtomicInteger();
        HistoricCollectorThread thread = counting("test", reads);

        MonitorTool first = tool();
        thread.loadCurrentInfo(first);
        // The load reads the items in template order, so the counter gives 1, 2 and 3.
        assertEquals("historic1", values(first, "historic").get(0).getValue());
        assertEquals("other2", values(first, "other").get(0).getValue());
        assertEquals("current3", values(first, "current").get(0).getValue());

        // The thread reads the historic items again after each wait time.
        for (int i = 0; i < 100 && reads.get() < 7; i++) {
            Thread.sleep(100);
        }
        MonitorTool second = tool();
        thread.popHistoryInfo(second);

        List<MonitorItem.Value> history = values(second, "historic");
        assertTrue(history.size() >= 3, history.toString());
        // Trace: the load read 1 to 3, the first pass read historic4 and other5, and the second
        // read historic6 and other7. The load value therefore heads the history.
        assertEquals("historic1", history.get(0).getValue());
        assertEquals("historic4", history.get(1).getValue());
        assertEquals("historic6", history.get(2).getValue());
        List<MonitorItem.Value> other = values(second, "other");
        assertTrue(other.size() >= 3, other.toString());
        assertEquals("other7", other.get(2).getValue());
        // The non-historic item gets no history.
        assertTrue(values(second, "current").isEmpty());
        thread.interrupt();
    }

    @Test
    @Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void popReturnsAfterAFailedPass() throws Exception {
        final AtomicInteger reads = new AtomicInteger();
        HistoricCollectorThread thread = new HistoricCollectorThread("failing", 1) {
            @Override
            protected String getValue(final String key) {
                // The load's three reads succeed, and every later read throws.
                if (reads.incrementAndGet() > 3) {
                    throw new IllegalStateException("no value");
                }
                return key;
            }
        };

        thread.loadCurrentInfo(tool());
        // Two failed reads mean the thread has hit the exception at least once before the pop.
        while (reads.get() < 5) {
            Thread.sleep(10);
        }
        MonitorTool popped = tool();
        thread.popHistoryInfo(popped);
        // Only the value from the load is in the history, and the pop still returns after the
        // failed passes.
        assertEquals("historic", values(popped, "historic").get(0).getValue());
    }

    @Test
    @Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void loadAgainAfterAPop() throws Exception {
        final AtomicInteger reads = new AtomicInteger();
        HistoricCollectorThread thread = counting("again", reads);

        thread.loadCurrentInfo(tool());
        while (reads.get() < 5) {
            Thread.sleep(10);
        }
        thread.popHistoryInfo(tool());
        // Loaded again while the popped thread sleeps after its pass: it goes on collecting.
        thread.loadCurrentInfo(tool());
        // Counts from here, so the wait asks for two more passes of two reads each.
        final int seeded = reads.get();
        for (int i = 0; i < 50 && reads.get() < seeded + 4; i++) {
            Thread.sleep(100);
        }
        MonitorTool popped = tool();
        thread.popHistoryInfo(popped);
        assertTrue(values(popped, "historic").size() >= 2, values(popped, "historic").toString());

        // Loaded again once the thread has ended: no second start, the current values still come.
        thread.join();
        MonitorTool last = tool();
        thread.loadCurrentInfo(last);
        // Exactly one value: a single read for the single current item.
        assertEquals(1, values(last, "current").size());
    }

    /** A thread whose values are the key and the number of reads so far. */
    private static HistoricCollectorThread counting(final String name, final AtomicInteger reads) {
        return new HistoricCollectorThread(name, 1) {
            @Override
            protected String getValue(final String key) {
                return key + reads.incrementAndGet();
            }
        };
    }

    private static MonitorTool tool() {
        // Each call parses the template anew, so tools never share items or values.
        return TemplateController.createMonitorTemplate(TEMPLATE).getTools().get(0);
    }

    private static List<MonitorItem.Value> values(final MonitorTool tool, final String key) {
        return tool.getItem(key).getValues();
    }
}
