/*
 * The Result envelope plus, in data, a prepaid WeChat order. Every order field is a String that
 * can only be read through its getter, and data has no setter, so it is filled from outside this
 * API.
 */
package com.garnoza.ydzikao.model.home;

import com.garnoza.ydzikao.model.Result;

import java.io.Serializable;

public class WXOrderResult extends Result {

	private WXOrder data;

	public WXOrder getData() {
		return data;
	}

	/** The prepaid WeChat order, handed to WXPayEntryActivity as a PayReq. */
	public static class WXOrder implements Serializable {

		private String appid;
		private String partnerid;
		private String prepayid;
		private String noncestr;
		/**
		 * Kept as a String like the other fields, not as a number.
		 */
		private String timestamp;
		private String packageValue;
		private String sign;
		/**
		 * The only field with an underscored name. Its getter, getOut_trade_no, keeps that name.
		 */
		private String out_trade_no;

		public String getAppid() {
			return appid;
		}

		public String getPartnerid() {
			return partnerid;
		}

		public String getPrepayid() {
			return prepayid;
		}

		public String getNoncestr() {
			return noncestr;
		}

		public String getTimestamp() {
			return timestamp;
		}

		public String getPackageValue() {
			return packageValue;
		}

		public String getSign() {
			return sign;
		}

		public String getOut_trade_no() {
			return out_trade_no;
		}
	}

}
