/*
 * Response wrapper that adds a list of Major items to the shared Result fields.
 */
package com.garnoza.ydzikao.model.me;

import com.garnoza.ydzikao.model.Result;

import java.util.ArrayList;

public class MajorResult extends Result {

	private ArrayList<Major> data;

	public ArrayList<Major> getData() {
		return data;
	}

	public void setData(ArrayList<Major> data) {
		this.data = data;
	}

}
