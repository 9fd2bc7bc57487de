/*
 * Turns text into an uppercase acronym by passing each character through pinyin4j. A character
 * with a reading adds the first letter of its first toneless uppercase reading. Any other
 * character is kept as it is and uppercased.
 */
package com.welnerio.cl.yj.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字拼音工具类
 */
public class ChineseUtil {

	/**
	 * 取每个汉字拼音的首字母（大写），非汉字字符原样转为大写，如 "北京a" 得到 "BJA"
	 */
	public static String toPinyinAcronymy(String text) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			String[] pinyins = null;
			try {
				// pinyin4j returns null for characters with no Hanyu reading, such as Latin
				// letters or digits, and those go to the else branch.
				pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				// The format above is a valid combination.
			}
			if (pinyins != null && pinyins.length > 0 && pinyins[0].length() > 0) {
				// Only the first reading is used, so a character with several readings always
				// gives the letter of the first reading in pinyin4j's list.
				sb.append(pinyins[0].charAt(0));
			} else {
				sb.append(Character.toUpperCase(c));
			}
		}
		return sb.toString();
	}
}
