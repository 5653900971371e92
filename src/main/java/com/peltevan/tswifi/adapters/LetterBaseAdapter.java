/*
 * Abstract base for letter-indexed adapters. Subclasses map an index character, including the '+'
 * header and '#' footer markers, to a list position, and decide whether unmatched letters are
 * hidden.
 */
package com.peltevan.tswifi.adapters;

import android.widget.BaseAdapter;

public abstract class LetterBaseAdapter extends BaseAdapter {

	/**
	 * 头部栏的标记字符
	 */
	protected static final char HEADER = '+';
	/**
	 * 脚部栏的标记字符
	 */
	protected static final char FOOTER = '#';

	/**
	 * 根据字母，即字典的key值,获取数组中的位置.以方便实现快速跳转功能<br/>
	 * 这里必须对HEADER,FOOTER进行适当处理.<br/>
	 * <p/>
	 */
	public abstract int getIndex(char c);

	/**
	 * 
	 * 是否隐藏不匹配栏
	 * <p/>
	 * 没有匹配到的字母是否要隐藏
	 * 
	 */
	public abstract boolean hideLetterNotMatch();

}
