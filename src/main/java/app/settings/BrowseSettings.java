package app.settings;

import com.drataro.upnpcontroller.data.EBrowseSort;

import java.util.ArrayList;

/**
 * What the browse history asks of the browse state: the item list a sort shows and, for the
 * server's folders, the device a list belongs to.
 */
public interface BrowseSettings {
    boolean supportsList(EBrowseSort sort);

    /** The list sort shows now; cached is the list the history last kept for it. */
    ArrayList<Object> getList(EBrowseSort sort, ArrayList<Object> cached);

    int getCurrentPosition();

    boolean hasNoDevice();

    String getCurrentDeviceName();

    String getDeviceName(ArrayList<Object> items, int position);
}
