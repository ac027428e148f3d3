/*
 * Keeps a single static Bus, made when the class loads, which every poster and subscriber shares
 * through getInstance().
 */
package au.com.solretro.dlreader;

import com.squareup.otto.Bus;

/**
 * Holds the one event bus of the app. Events are posted and received on the main thread.
 */
public final class BusProvider {

    private static final Bus BUS = new Bus();

    private BusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }
}
