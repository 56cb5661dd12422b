package com.example.easyenvironment;

import java.util.HashMap;

//全局环境信息，由应用填入，如"screenwidth","screenheight"
public class Info {
	/**
	 * A single shared instance. A key that was never put reads as null, which throws when unboxed
	 * to int.
	 */
	public static Info info = new Info();
	public HashMap<String, Integer> _IntValues = new HashMap<String, Integer>();
}
