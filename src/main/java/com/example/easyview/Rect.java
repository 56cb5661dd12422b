package com.example.easyview;

public class Rect 
{
	public float x1;
	public float x2;
	public float y1;
	public float y2;

	public Rect(float n1, float n2, float n3, float n4){
		// The order is (x1, x2, y1, y2), not (x1, y1, x2, y2). Nothing checks that x1 < x2.
		x1 = n1;
		x2 = n2;
		y1 = n3;
		y2 = n4;
	}
	
}
