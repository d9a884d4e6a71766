package com.philips.tasy.healthcheck.client.collector.weblogic;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * The page posts each item by its text and finds it again with geEnWeblogicItem; datasource items
 * come as "<datasource>@<item>".
 */
class EnWeblogicItemTest {

    @Test
    void everyItemIsFoundByItsOwnText() {
        for (EnWeblogicItem item : EnWeblogicItem.values()) {
            assertSame(item, EnWeblogicItem.geEnWeblogicItem(item.getItem()));
            // No item text holds "@", so "<datasource>@<item>" splits in only one way.
            assertFalse(item.getItem().contains("@"), item.name());
        }
    }

    @Test
    void unknownTextIsRefused() {
        // A datasource-qualified text is no item on its own and is refused.
        assertThrows(IllegalArgumentException.class, () -> EnWeblogicItem.geEnWeblogicItem("TASY@MaxCapacity"));
    }
}
