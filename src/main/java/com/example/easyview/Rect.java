/*
 * Float rectangle whose constructor takes x1, x2, y1, y2, not corner pairs.
 */
package com.example.easyview;

public class Rect 
{
	public float x1;
	public float x2;
	public float y1;
	public float y2;

	public Rect(float x1, float x2, float y1, float y2){
		this.x1 = x1;
		this.x2 = x2;
		this.y1 = y1;
		this.y2 = y2;
	}
	
}
