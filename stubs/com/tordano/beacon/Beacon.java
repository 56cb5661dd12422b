package com.tordano.beacon;

/**
 * Stand-in for the beacon library's beacon (not rebuilt): the tree names it only as a type.
 */
public class Beacon {
}
