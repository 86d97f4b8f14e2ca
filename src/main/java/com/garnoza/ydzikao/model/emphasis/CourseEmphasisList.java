/*
 * Response wrapper that adds a list of CourseEmphasis items to the shared Result fields.
 */
package com.garnoza.ydzikao.model.emphasis;

import com.garnoza.ydzikao.model.Result;

import java.util.ArrayList;

public class CourseEmphasisList extends Result {

	private ArrayList<CourseEmphasis> data;

	public ArrayList<CourseEmphasis> getData() {
		// When no list was set, each call returns a new empty list that is not stored in the
		// field.
		if (data == null)
			return new ArrayList<CourseEmphasis>();
		return data;
	}

	public void setData(ArrayList<CourseEmphasis> data) {
		this.data = data;
	}

}
