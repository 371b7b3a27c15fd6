package com.drataro.upnpcontroller.data;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class EBrowseSortTest {

    @Test
    public void fromValueFindsStoredSortAndGivesNullForUnknown() {
        assertSame(EBrowseSort.TIDAL, EBrowseSort.fromValue(EBrowseSort.TIDAL.getValue()));
        assertNull(EBrowseSort.fromValue(-1));
    }
}
