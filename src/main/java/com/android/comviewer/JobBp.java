package com.android.comviewer;

/**
 * The off-screen full-screen ad job: the target and the hour.
 */
public class JobBp {
	/**
	 * Both values are set once in the constructor and never change.
	 */
	private String target;
	private String hour;

	public JobBp(String target, String hour) {
		this.target = target;
		this.hour = hour;
	}

	public String getTarget() {
		return target;
	}

	public String gethour() {
		return hour;
	}
}
