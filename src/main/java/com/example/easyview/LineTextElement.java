package com.example.easyview;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 一行文本元素，(_fX,_fY)为基线起点
 */
public class LineTextElement extends MyViewElement {
	private String _sText;
	private Point _Offset;
	private Paint _TextPaint;
	
	public LineTextElement(ElementStatus status, String name) {
		super(status, name);
	}
	
	public void init(String text, Point offset, Paint paint){
		_sText = text;
		_Offset = offset;
		_TextPaint = paint;
	}
	
	@Override
	public void draw(Canvas canvas) {
		// Draws nothing until init supplies text. After that the offset and paint must be
		// non-null.
		if(_Visible && _sText != null){
			canvas.drawText(_sText, _fX + _Offset.x, _fY + _Offset.y, _TextPaint);
		}
	}
}
