package com.plutinosoft.platinum;

import java.util.ArrayList;

/**
 * Stands in for the Platinum UPnP SDK's UPnP stack object (not served anywhere). It holds the
 * control points attached to it (the native handles LuminController gets from _init) and whether
 * the stack and its network are running; discovery itself is the native layer's.
 */
public class UPnP {
    private final ArrayList<Long> ctrlPoints = new ArrayList<>();
    private boolean started;
    private boolean networkUp;

    public void addCtrlPoint(long ctrlPoint) {
        ctrlPoints.add(ctrlPoint);
    }

    /**
     * Starts the stack with its control points; the network comes up with it.
     */
    public void start() {
        started = true;
        networkUp = true;
    }

    /**
     * Brings the network back up after stopNetwork; a stack that never started stays down.
     */
    public void startNetwork() {
        networkUp = started;
    }

    public void stopNetwork() {
        networkUp = false;
    }

    public boolean isRunning() {
        return started && networkUp;
    }
}
