package com.garnoza.ydzikao.model.home;

import com.garnoza.ydzikao.model.Result;

import java.io.Serializable;

public class ZFBOrderResult extends Result {

	private ZFBOrder data;

	public ZFBOrder getData() {
		return data;
	}

	/** The Alipay order; body is the signed order string given to PayTask.payV2. */
	public static class ZFBOrder implements Serializable {

		private String body;

		public String getBody() {
			return body;
		}
	}

}
