/*
 * Shows text in a new scrollable, multi-line PopupWindow of the given size at x,y.
 */
package com.example.easyview;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

public class PopuTextShow
{
	public void show(Context context,String content, View parent,int width, int height, int x, int y)
	{
		TextView text = new TextView(context);
		text.setText(content);
		text.setSingleLine(false);
		
		ScrollView view = new ScrollView(context);
		view.addView(text);
		
		PopupWindow win = new PopupWindow();
		win.setWidth(width);
		win.setHeight(height); 
		win.setContentView(view);
		
		// With NO_GRAVITY, x and y are offsets from the window's top-left; parent supplies the
		// window to attach to.
		win.showAtLocation(parent, Gravity.NO_GRAVITY, x, y);
	}


	public void show(Context context,String content,int width, int height, int x, int y)
	{
		TextView text = new TextView(context);
		text.setText(content);
		text.setSingleLine(false);
		
		ScrollView view = new ScrollView(context);
		view.addView(text);
		
		PopupWindow win = new PopupWindow();
		win.setWidth(width);
		win.setHeight(height); 
		win.setContentView(view);
		
		// This overload anchors to the popup's own new ScrollView instead of a caller's view.
		win.showAtLocation(view, Gravity.NO_GRAVITY, x, y);
		}
}
