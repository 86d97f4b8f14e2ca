package com.garnoza.ydzikao.model;

import java.io.Serializable;

/**
 * Envelope of every server answer: code 0 ok, -1 parse or network error, 1000 not logged in,
 * 1004 not bought. JsonParser calls setCode(int) and setMsg(String) by reflection.
 */
public class Result implements Serializable {

	private int code;
	private String msg;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

}
