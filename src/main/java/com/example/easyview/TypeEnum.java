/*
 * Shared constants: the two next() results, the JSON keys that NextablebyJson matches exactly and
 * case-sensitively, and short codes for bitmap sources, a message and scaling modes.
 */
package com.example.easyview;

public class TypeEnum {
	//______________________Nextable________________________
	/**
	 * next()的返回值：是否还可继续
	 */
	public static final boolean NEXT_RETURNTYPE_STOP = false;
	/**
	 * Nextable.post ignores these values; only next returns them.
	 */
	public static final boolean NEXT_RETURNTYPE_CONTINUE = true;
	//公共
	public static final String MYVIEWELEMENT_PROPERTYTYPE_ALPHA = "alpha";
	public static final String MYVIEWELEMENT_PROPERTYTYPE_COORDINATEX ="coordinatex";
	public static final String MYVIEWELEMENT_PROPERTYTYPE_COORDINATEY = "coordinatey";
	public static final String MYVIEWELEMENT_PROPERTYTYPE_SCALEX = "scalex";
	public static final String MYVIEWELEMENT_PROPERTYTYPE_SCALEY = "scaley";
	public static final String MYVIEWELEMENT_PROPERTYTYPE_ROTATE = "rotate";
	public static final String MYVIEWELEMENT_PROPERTYTYPE_BITMAP = "bitmap";
	
	//默认资源定位转化类型
	public static final short BITMAP_SRCTYPE_ASSET = 0;
	public static final short BITMAP_SRCTYPE_DRAWABLE = 1;
	public static final short BITMAP_SRCTYPE_FILE = 2;
	public static final short BITMAP_SRCTYPE_INITER = 3;
	//消息类型
	public static final short MESSAGE_WHAT_MUSICBUTTONENTER = 4;
	//缩放方式
	public static final short BITMAP_SCALEBY_WIDTH = 5;
	/**
	 * The short codes run 0 through 9 across all groups, so no two short constants here share a
	 * value.
	 */
	public static final short BITMAP_SCALEBY_HEIGHT = 6;
	public static final short BITMAP_SCALEBY_WIDTHANDHEIGHT = 7;
	public static final short BITMAP_SOURCETYPE_FILE = 8;
	public static final short BITMAP_SOURCETYPE_ASSET = 9;
}
