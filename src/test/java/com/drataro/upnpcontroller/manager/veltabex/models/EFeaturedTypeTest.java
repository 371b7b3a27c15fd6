package com.drataro.upnpcontroller.manager.veltabex.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class EFeaturedTypeTest {

    @Test
    public void fromValueReadsBackAStoredValueAndRejectsOthers() {
        assertEquals(EFeaturedType.EDITOR_PICKS_PLAYLIST,
                EFeaturedType.fromValue(EFeaturedType.EDITOR_PICKS_PLAYLIST.getValue()));
        assertNull(EFeaturedType.fromValue("EDITOR_PICKS"));
    }
}
