package com.android.comviewer;

/**
 * The out-of-app full-screen ad job: the target, the hour and the kind of ad.
 */
public class JobOf {
	/**
	 * All three values are set once in the constructor, with no setters.
	 */
	private String target;
	private String hour;
	private String kind;

	public JobOf(String target, String hour, String kind) {
		this.target = target;
		this.hour = hour;
		this.kind = kind;
	}

	public String getTarget() {
		return target;
	}

	public String gethour() {
		return hour;
	}

	public String getKind() {
		return kind;
	}
}
