/*
 * Static state shared across the process for touch icon ads: a boolean flag, three int fields and
 * one shared list of ad info objects.
 */
package com.torbebex.ad;

import java.util.ArrayList;
import java.util.List;

public class TorbebexTouchIconHelper {
	public static boolean isFirst = true;
	public static int adsCnt;
	public static int adsRolling = 0;
	public static int randomIcon = 0;

	public static List<TorbebexTouchIconAdInfo> torbebexTouchIconAdInfoList = new ArrayList<>();
}
