package com.melnono.melnono_shop.utils;

/**
 * 汉字转拼音首字母
 */
public class Initial {

	/**
	 * Each entry is an initial followed by the characters that start with it. The table holds the
	 * characters of the school names only.
	 */
	private static final String[] TABLE = { "a安", "b北贝", "c长春川重", "d大岛",
			"e尔", "f分福", "g甘广贵", "h徽海河黑呼和浩湖", "j京江济津疆", "l连龙伦", "m门",
			"n南宁", "q青庆", "s沙肃山陕上邵深沈四苏", "t特天", "w芜", "x校西夏厦新", "y阳云",
			"z州圳浙" };

	/**
	 * 返回小写的拼音首字母，如 安徽分校 -> ahfx。表中没有的字符转为小写后原样保留。
	 */
	public static String cn2py(String chinese) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < chinese.length(); i++) {
			char ch = chinese.charAt(i);
			char initial = Character.toLowerCase(ch);
			for (String row : TABLE) {
				if (row.indexOf(ch, 1) != -1) {
					initial = row.charAt(0);
					break;
				}
			}
			sb.append(initial);
		}
		return sb.toString();
	}
}
