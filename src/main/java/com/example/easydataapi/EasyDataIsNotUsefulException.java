/*
 * Checked exception for data that is incomplete or of an unwanted type.
 */
package com.example.easydataapi;

//数据无用异常
//当数据不完整、或者不是想要的类型时抛出
public class EasyDataIsNotUsefulException extends Exception {

	private static final long serialVersionUID = 1L;

	public EasyDataIsNotUsefulException(){
		
	}

}
