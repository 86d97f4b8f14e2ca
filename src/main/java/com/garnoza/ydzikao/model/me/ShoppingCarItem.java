/*
 * Purchase record of a course, with a nested answer type for the buy history; every field is a
 * read-only string, so the dates stay text and any parsing happens in callers.
 */
package com.garnoza.ydzikao.model.me;

import com.garnoza.ydzikao.model.Result;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A purchase of a course; buyTime and endTime are "yyyy-MM-dd HH:mm:ss".
 */
public class ShoppingCarItem implements Serializable {

	private String courseNo;
	private String title;
	private String buyTime;
	private String endTime;
	private String tradeNo;

	public String getCourseNo() {
		return courseNo;
	}

	public String getTitle() {
		return title;
	}

	public String getBuyTime() {
		return buyTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public String getTradeNo() {
		return tradeNo;
	}

	/** Answer of /userInfo/getBuyHistory. */
	public static class ShoppingCarResult extends Result {

		private ArrayList<ShoppingCarItem> data;

		/**
		 * Returns null when the answer has no data, since no empty list is created here.
		 */
		public ArrayList<ShoppingCarItem> getData() {
			return data;
		}
	}

}
