/*
 * Sprite that also lays text out as a stack of LineTextElement rows. preDraw must run before any
 * text appears. It splits the string with getLine into rows no wider than maxDraw and fixes each
 * row's position from the current _fX, _fY. draw paints the base bitmap, if any, then the rows,
 * and move shifts only the rows.
 */
package com.example.easyview;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Vector;

public class TextElement extends MyViewElement {
	private int _nTextSize;
	private float _fLineEmptyScale = 0.3f;
	private Vector<LineTextElement> _LineTextElements;
	
	/**
	 * Hides the parent's static Paint; preDraw sets its text size, and every row gets this same
	 * instance.
	 */
	private Paint _Paint = new Paint();
	
	public TextElement(ElementStatus status, String name) {
		super(status, name);
		
	}
	
	public void setLineEmptyScale(float scale){
		_fLineEmptyScale = scale;
	}
	
	public void setPaint(Paint paint){
		_Paint = paint;
	}
	/**
	 * 把文本按行宽切分成若干行元素
	 * @param contend
	 * @param textSize
	 * @param main 相对元素位置的偏移
	 * @param maxDraw 最大的行宽
	 */

	public void preDraw(String contend,int textSize,Point main, int maxDraw){
		// Integer division: maxDraw 300 with textSize 32 allows 9 text-size units per row.
		int maxNum = maxDraw / textSize;
		_nTextSize = textSize;
		_LineTextElements = new Vector<LineTextElement>();
		_Paint.setTextSize(textSize);
		// The first baseline sits one text size below the origin, and each later row adds textSize
		// times (1 + _fLineEmptyScale), e.g. 32, 73.6, 115.2 at size 32 with the default 0.3.
		float LineThisY = textSize;
		
		// 换行符可用\r\n,\n两种方式表示
		Str holder = new Str();
		String text = contend;// 遗留内容
		if (text != null && text.length() > 0) {
			// The first character is always dropped.
			text = text.substring(1);// 过滤第一个字符
			while (true) {
				text = getLine(holder, text, maxNum);
				String linestr = holder.str;
				if (linestr != null) {
					ElementStatus status = ElementStatus.CommonStatus();

					status._fTX = _fX + main.x;
					status._fTY = _fY + main.y + LineThisY;
					LineThisY += textSize * (1 + _fLineEmptyScale);
					
					LineTextElement lineTextElement = new LineTextElement(
							status,"");
					lineTextElement.init(linestr, new Point(), _Paint);
					_LineTextElements.add(lineTextElement);
				}
				// 没有剩余内容时结束
				if (text == null)
				{
					break;
				}
			}
		}
	}
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (_LineTextElements != null) {
			for (int i = 0; i < _LineTextElements.size(); i++) {
				_LineTextElements.get(i).draw(canvas);
			}
		}
	}
	@Override
	public void move(Point point) {
		if(_LineTextElements !=null){
			for(int i = 0 ; i < _LineTextElements.size(); i++){
				_LineTextElements.get(i).move(point);
			}
		}
	}
	/**
	 * 取出一行放入str，返回剩下的字符串，没有剩余时返回null
	 * @param str
	 * @return
	 */
	private String getLine(Str str, String content,int num) {
		
		if (content != null) {
			float count = 0;
			for (int i = 0; i < content.length(); i++) {
				char linechar[] = { content.charAt(i) };
				
				// Each character counts its measured width in units of the text size, so narrow
				// glyphs count for less than one.
				count += _Paint.measureText(linechar, 0, 1) / this._nTextSize;
				// A line holds at least one character, even one wider than the line.
				if(count>num && i>0){
					str.str = content.substring(0, i);
					//优先在换行符处截断
					int newLine = str.str.indexOf("\r\n");
					if(newLine != -1){
						str.str = content.substring(0, newLine);
						return content.substring(newLine + 2);
					}
					
					newLine = str.str.indexOf("\n");
					if(newLine != -1){
						str.str = content.substring(0, newLine);
						return content.substring(newLine + 1);
					}
					
					return content.substring(i);
				}
			}
			// The whole remainder fits: it still breaks at its first newline.
			int newLine = content.indexOf("\n");
			if(newLine != -1){
				str.str = content.substring(0, newLine > 0 && content.charAt(newLine - 1) == '\r' ? newLine - 1 : newLine);
				return content.substring(newLine + 1);
			}
			// Nothing is left, so null is returned to end preDraw's loop.
			str.str = content;
		}

		return null;
	}
}
