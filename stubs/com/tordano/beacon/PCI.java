package com.tordano.beacon;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the beacon library's ping client (a device-side emitter, not rebuilt): it keeps
 * each start it is asked for, as "id:code", and emits nothing. The activity may be null.
 */
public class PCI {
    public static final List<String> starts = new CopyOnWriteArrayList<>();

    private PCI() {
    }

    public static PCI with(Activity activity) {
        return new PCI();
    }

    public void beaconStart(String id, String code) {
        starts.add(id + ":" + code);
    }
}
