/*
 * Captures the current time once, at construction, and formats that same instant as a date or a
 * date-time string on every call.
 */
package com.example.ehomeandroid;

import java.text.SimpleDateFormat;
import java.util.Date;

//当前日期和时间
public class JspCalendar {
	private Date date = new Date();

	// 日期 yyyy-MM-dd
	public String getDate() {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	// 日期时间 yyyy-MM-dd HH:mm:ss
	public String getDateTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}
}
