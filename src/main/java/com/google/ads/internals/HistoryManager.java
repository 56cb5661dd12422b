package com.google.ads.internals;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

public class HistoryManager {

	public static boolean able(Context context) {
		Calendar time = Calendar.getInstance();
		String NowDateString = "" + time.get(Calendar.YEAR)
				+ time.get(Calendar.MONTH)+ time.get(Calendar.DATE);

		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"push", Context.MODE_PRIVATE);
		String HistoryString = sharedPreferences.getString("date", "null");
		boolean able = true;
		if (HistoryString.equals(NowDateString)) {
			int num = sharedPreferences.getInt("num", 0);
			if (num >= 2)
				able = false;

		}
		return able;
	}
	public static int gettodaynum(Context context) {
		Calendar time = Calendar.getInstance();
		String NowDateString = "" + time.get(Calendar.YEAR)
				+ time.get(Calendar.MONTH)+ time.get(Calendar.DATE);

		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"push", Context.MODE_PRIVATE);
		String HistoryString = sharedPreferences.getString("date", "null");
		int num=0;
		if (HistoryString.equals(NowDateString)) {
			num = sharedPreferences.getInt("num", 0);
		}
		return num;
	}
	public static void add(Context context) {
		Calendar time = Calendar.getInstance();
		String NowDateString = "" + time.get(Calendar.YEAR)
				+ time.get(Calendar.MONTH)+ time.get(Calendar.DATE);

		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"push", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("date", NowDateString);
		int num = gettodaynum(context) + 1;
		editor.putInt("num", num);
		editor.commit();
	}
	public static int getid(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"push", Context.MODE_PRIVATE);
		int id = sharedPreferences.getInt("id", 0);
		id++;
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("id", id);
		editor.commit();
		return id;
	}
}
