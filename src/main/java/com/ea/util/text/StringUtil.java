package com.ea.util.text;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * 字符串工具类捕获
 */
public class StringUtil {
	
	/**
	 * 记录当前的时间
	 */
	public static final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
	/**
	 * 记录最后一次时间
	 */
	private static final Date lastDate = new Date();
	
	/**
	 * 格式化一个字符串
	 * @param format
	 * @param args
	 * @return
	 */
	public static String format(String format, Object[] args) {
		if (format == null)
			return null;
		StringBuffer sb = new StringBuffer();
		int length = format.length();
		int level = 0, start = -1, end = 0;

		for (int i = 0; i < length; i++) {
			if (format.charAt(i) == '{') {
				if (++level == 1) {
					start = i;

					sb.append(format.substring(end, i));
					end = i;
				}
			}

			if (format.charAt(i) == '}') {
				if (level == 1) {
					sb.append(resolveArg(format.substring(start + 1, i), args));

					start = -1;
					end = i + 1;
				}
				--level;
			}
		}

		if (level > 0)
			sb.append(resolveArg(format.substring(start + 1), args));
		else
			sb.append(format.substring(end));

		return sb.toString();
	}

	/**
	 * Converts an index (in String form such as "1") in an array {0, 1, 2}
	 * into its corresponding parameter.
	 * @param object The index in String form.
	 * @param args The array of values from which the resolution will be
	 * done.
	 * @return The toString() value of the object matching the index. If index is out of the range of
	 * args, the object is null or the index is not a whole number then "?" is returned.
	 */
	private static String resolveArg(String object, Object[] args) {
		try {
			int index = Integer.parseInt(object);
			if (args == null || index < 0 || index >= args.length || args[index] == null)
				return "?";
			return args[index].toString();
		} catch (NumberFormatException e) {
			return "?";
		}
	}

	/**
	 * 提取参数所构成的<<keyword>(param1,param2...)>
	 * @param keyword  关键字符串，
	 * @param param    一对keyword构成的(param1,param2...)
	 * @return
	 */
	public static String extractRawParams(String keyword, String param) {
		// e.g. ("max", "max(1,2)") gives "1,2". paramEnd is the first ')' anywhere, so
		// "max(f(1),2)" gives "f(1".
		if (param.startsWith(keyword)) {
			int paramBegin = param.indexOf(keyword + "(");
			int paramEnd = param.indexOf(")");

			if (paramBegin != -1 && paramEnd != -1 && paramBegin < paramEnd) {
				return param.substring(paramBegin + keyword.length() + 1, paramEnd);
			}
		}

		return null;
	}

	/**
	 * Extracts the parameter values contained withing a parameter element.
	 * @param line the parameter element.
	 * @param delimiter the delimiter to use to separate the line, must be a single character !!!
	 * @return the String[] containing the parameter values.
	 */
	public static String[] split(String line, char delimiter) {
		char chars[] = line.toCharArray();
		int pos = 0;
		Vector values = null;

		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if (c == delimiter) {
				if (values == null)
					values = new Vector();
				values.addElement(new String(chars, pos, i - pos));
				pos = i + 1;
			}
		}

		if (values == null)
			return new String[] { line };

		values.addElement(new String(chars, pos, chars.length - pos));

		String array[] = new String[values.size()];
		values.copyInto(array);
		return array;
	}
	
	
	/**
	 * Splits a given string into an array using a set delimiter. The delimiter
	 * can be more than one character and must be non-null. The method does not
	 * support regular expression delimeters.
	 * 
	 * @param splitMe
	 *            the string to split up.
	 * @param delimiter
	 *            the delimiter.
	 * @return a string array.
	 */
	public static final String[] split(String splitMe, String delimiter) {
		Vector t = new Vector();
		int oldPos = 0;
		boolean finished = false;
		while (!finished) {
			int endPos;
			if ((endPos = splitMe.indexOf(delimiter, oldPos)) == -1) {
				endPos = splitMe.length();
				finished = true;
			}
			String nextValue;
			if ((nextValue = splitMe.substring(oldPos, endPos)).length() != 0) {
				t.addElement(nextValue);
			}
			oldPos = endPos + delimiter.length();
		}
		String[] result = new String[t.size()];
		t.copyInto(result);
		return result;
	}	
	
	/**
	 * Return a substring of a string. The substring is defined between two text markers.
	 *
	 * @param   str  the string to search.
	 * @param   markBegin  the text to search for as the start of the substring.
	 * @param   markEnd  the text to search for as the end of the substring.
	 * @return  a substring of the specification string, or empty string.
	 */
	public static final String subString(String str, String markBegin, String markEnd) {
		int startPos;
		if ((startPos = str.indexOf(markBegin)) != -1) {
			int endPos;
			if ((endPos = str.indexOf(markEnd, startPos + markBegin.length())) != -1) {
				return str.substring(startPos + markBegin.length(), endPos);
			} else {
				return str.substring(startPos + markBegin.length());
			}
		} else {
			return "";
		}
	}

	/**
	 * Replace occurances of a pattern in a string. This method is case sensitive
	 * and does not matched <code>word</code> type matching.
	 *
	 * @param   str   the source string to perform the replacements on.
	 * @param   oldStr  the string to replace.
	 * @param   newStr  the string pattern to replace the old string
	 */
	public static String replace(String str, String oldStr, String newStr) {
		StringBuffer buf = new StringBuffer();
		int i = str.indexOf(oldStr);
		int lastPos = 0;
		int oldSize = oldStr.length();
		while (i != -1) {
			buf.append(str.substring(lastPos, i)).append(newStr);
			lastPos = i + oldSize;
			i = str.indexOf(oldStr, lastPos);
		}
		buf.append(str.substring(lastPos, str.length()));
		return buf.toString();
	}	
	
	/**
	 * 简单这些一些变量
	 * @param pattern yyyy-MM-dd HH:mm:ss
	 * @param time
	 * @return
	 */
	public static synchronized String formatDate(String pattern,long time){
		// Reuses the shared static Date and Calendar. Fields are read in GMT+8 whatever the device
		// zone is.
		lastDate.setTime(time);
		calendar.setTime(lastDate);
		// 年
   		if (pattern.indexOf("yyyy") >= 0) {
   			pattern = replace(pattern, "yyyy", calendar.get(Calendar.YEAR) + "");
   		}
   		// Not padded: a year ending in 05 gives "5".
   		if (pattern.indexOf("yy") >= 0) {
   			pattern = replace(pattern, "yy", calendar.get(Calendar.YEAR) % 100 + "");
   		}
   		// 月份
   		if (pattern.indexOf("MM") >= 0) {
   			pattern = replace(pattern, "MM", formatNumber("02d", calendar.get(Calendar.MONTH) + 1));
   		}
   		if (pattern.indexOf("M") >= 0) {
   			pattern = replace(pattern, "M", (calendar.get(Calendar.MONTH) + 1) + "");
   		}
   		// 日期
   		if (pattern.indexOf("dd") >= 0) {
   			pattern = replace(pattern, "dd", formatNumber("02d", calendar.get(Calendar.DATE)));
   		}
   		if (pattern.indexOf("d") >= 0) {
   			pattern = replace(pattern, "d", calendar.get(Calendar.DATE) + "");
   		}
   		// 时
   		if (pattern.indexOf("HH") >= 0) {
   			pattern = replace(pattern, "HH", formatNumber("02d", calendar.get(Calendar.HOUR_OF_DAY)));
   		}
   		if (pattern.indexOf("H") >= 0) {
   			pattern = replace(pattern, "H", calendar.get(Calendar.HOUR_OF_DAY) + "");
   		}
   		
   		// 毫秒
   		if (pattern.indexOf("ms") >= 0) {
    			pattern = replace(pattern, "ms", formatNumber("03d", calendar.get(Calendar.MILLISECOND)));
    		}
    		// 分
    		if (pattern.indexOf("mm") >= 0) {
    			pattern = replace(pattern, "mm", formatNumber("02d", calendar.get(Calendar.MINUTE)));
    		}
    		if (pattern.indexOf("m") >= 0) {
    			pattern = replace(pattern, "m", calendar.get(Calendar.MINUTE) + "");
    		}
    		// 秒
    		if (pattern.indexOf("ss") >= 0) {
    			pattern = replace(pattern, "ss", formatNumber("02d", calendar.get(Calendar.SECOND)));
    		}
		return pattern;
	}
	
	/**
	 * format格式
	 *    first flag:'0' 左边填充0 ' ' 左边填充空格 '#' 左边填充空格并加进制前缀 '-' 右边填充空格
	 *    second char:宽度
	 *    last flag:d整型数　o8进制数 x16进制数
	 * @return
	 */
	public static String formatNumber(String format,int value){
		StringBuffer sb = new StringBuffer();
		char flag = format.charAt(0);
		// Only one character is read, so width is 0 to 9. A non-digit throws
		// NumberFormatException.
		int width = Integer.parseInt(String.valueOf(format.charAt(1)));
		
		char fmt = format.charAt(format.length()-1);
		switch (fmt){
			case 'd':
				sb.append(Integer.toString(value,10));
			break;
			case 'x':
				if ('#' == flag){
					sb.append("0x");
				}
				sb.append(Integer.toString(value,16));
			break;
			case 'o':
				if ('#' == flag){
					sb.append("0");
				}
				sb.append(Integer.toString(value,8));
			break;
		}
		int diffLength = width - sb.length();
		// Values already at or over the width are returned whole, never truncated.
		if (diffLength <= 0){
			return sb.toString();
		}
		
		switch (flag){
			case ' ':
			case '0':
			case '#':
				// Padding goes after a leading minus so zeros sit between the sign and the digits.
				if (sb.charAt(0) == '-'){
					sb.insert(1,repeatChar((flag == '#')?' ':flag,diffLength));
				}else{
					sb.insert(0,repeatChar((flag == '#')?' ':flag,diffLength));
				}
			break;
			case '-':
				sb.append(repeatChar(' ',diffLength));
			break;
		}
		return sb.toString();
	}
	
	private static String repeatChar(char chr,int length){
		
		char[] res = new char[length];
		for (int i=length-1;i>=0;i--){
			res[i] =  chr;
		}
		return String.valueOf(res);
	}
	
	/**
	 * 将数组形式的参数转化为字符串
	 * @param vals
	 * @return
	 */
	public final static String convertString(Object vals){
		StringBuffer sb = new StringBuffer("[");
		sb.append(combin(vals,","));
		sb.append("]");
		return sb.toString();
	}
	
	/**
	 * 获得数组的的值
	 * @param array
	 * @param separate
	 * @return
	 */
	public static String combin(Object array,String separate){
		StringBuffer sb = new StringBuffer("");
		if (array == null){
			return sb.toString();
		}
		if (array instanceof byte[]){
			byte[] custom = (byte[])array;
			int length = custom.length;
			for(int i=0;i<length;i++){
				sb.append(custom[i]).append((i == (length -1))?"":separate);
			}
		}else if (array instanceof int[]){
			int[] custom = (int[])array;
			int length = custom.length;
			for(int i=0;i<length;i++){
				sb.append(custom[i]).append((i == (length -1))?"":separate);
			}
		}else if (array instanceof short[]){
			short[] custom = (short[])array;
			int length = custom.length;
			for(int i=0;i<length;i++){
				sb.append(custom[i]).append((i == (length -1))?"":separate);
			}
		}else if (array instanceof long[]){
			long[] custom = (long[])array;
			int length = custom.length;
			for(int i=0;i<length;i++){
				sb.append(custom[i]).append((i == (length -1))?"":separate);
			}
		}else if (array instanceof String[]){
			String[] custom = (String[])array;
			int length = custom.length;
			for(int i=0;i<length;i++){
				sb.append(custom[i]).append((i == (length -1))?"":separate);
			}
		}else if (array instanceof Object[]){
			Object[] custom = (Object[])array;
			int length = custom.length;
			for(int i=0;i<length;i++){
				sb.append(custom[i]).append((i == (length -1))?"":separate);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Returns a String for a XML node.
	 *
	 */
	public static String combineXml(String body, String node, String[] attributes) {
		if (node == null) {
			return body; // no node name, just return the body.
		}
		StringBuffer buf = new StringBuffer("<").append(node);

		// No body so create an elementary node
		if (body == null) {
			if (attributes != null) {
				int lsize = attributes.length >> 1;
				for (int i=0; i<lsize; i++) {
					buf.append(" ").append(attributes[i<<1]).append("=");
					buf.append("\"").append(attributes[(i<<1)+1]).append("\"");
				}
			}
			buf.append("/>");
		} else {
			if (attributes != null) {
				int lsize = attributes.length >> 1;
				for (int i=0; i<lsize; i++) {
					buf.append(" ").append(attributes[i<<1]).append("=");
					buf.append("\"").append(attributes[(i<<1)+1]).append("\"");
				}
			}
			buf.append(">").append(body).append("</").append(node).append(">");
		}
		return buf.toString();
	}
}
