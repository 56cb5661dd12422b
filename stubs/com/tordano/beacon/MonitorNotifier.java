package com.tordano.beacon;

/**
 * Stand-in for the beacon library's monitor callbacks (not rebuilt): the tree only extends it.
 */
public interface MonitorNotifier {
}
