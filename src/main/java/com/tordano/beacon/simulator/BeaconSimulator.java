package com.tordano.beacon.simulator;

import com.tordano.beacon.Beacon;

import java.util.List;

/**
 * BeaconSimulator is an interface that can be used to create code that 
 * can programatically simulate a stream of beacons.
 */
public interface BeaconSimulator {
	
	/**
	 * Returns the list of simulated beacons.
	 * @return A List of simulated beacons.
	 */
	public List<Beacon> getBeacons();
}
