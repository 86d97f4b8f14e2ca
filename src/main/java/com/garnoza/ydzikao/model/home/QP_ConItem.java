package com.garnoza.ydzikao.model.home;

import java.io.Serializable;

/**
 * One item of a JSON content: type 0 HTML text in con, type 1 an image name in con.
 */
public class QP_ConItem implements Serializable {

	private int type;
	private String con;

	public int getType() {
		return type;
	}

	public String getCon() {
		return con;
	}

}
