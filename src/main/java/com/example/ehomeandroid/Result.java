/*
 * Parses a string of key={value} pairs into display text, a status code, the success value and
 * whether a sign field is present. Call parseResult after construction; until then, or with null
 * input, every field keeps its default.
 */
package com.example.ehomeandroid;

//支付宝返回结果: resultStatus={..};memo={..};result={..}
public class Result {
	String strResult;
	public String resultStatus = "";     // 显示给用户的结果
	public String resultStatusCode = ""; // 结果码, 9000为成功
	public String success = "false";     // result中的success
	public boolean isSignOk = false;     // result带有签名

	public Result(String strResult) {
		this.strResult = strResult;
	}

	public void parseResult() {
		if (strResult == null) {
			return;
		}
		resultStatusCode = getValue("resultStatus");
		String strMemo = getValue("memo");
		resultStatus = strMemo.equals("") ? "支付结果:" + resultStatusCode : strMemo;
		String strContent = getValue("result");
		String strSuccess = getField(strContent, "success");
		if (!strSuccess.equals("")) {
			success = strSuccess;
		}
		isSignOk = !getField(strContent, "sign").equals("");
	}

	// 取 key={值}, result 取到最后一个 }
	private String getValue(String key) {
		int start = strResult.indexOf(key + "={");
		if (start < 0) {
			return "";
		}
		start += key.length() + 2;
		// Only result runs to the last }, so braces inside its content do not cut it short; a
		// missing } yields "".
		int end = key.equals("result") ? strResult.lastIndexOf("}") : strResult.indexOf("}", start);
		if (end < start) {
			return "";
		}
		return strResult.substring(start, end);
	}

	// 取 key="值"
	private String getField(String content, String key) {
		int start = content.indexOf(key + "=\"");
		// A key counts only at the start or right after &, and only its first occurrence is
		// checked: in a="1"&xsign="2", sign gives "".
		if (start < 0 || (start > 0 && content.charAt(start - 1) != '&')) {
			return "";
		}
		start += key.length() + 2;
		int end = content.indexOf("\"", start);
		if (end < start) {
			return "";
		}
		return content.substring(start, end);
	}
}
