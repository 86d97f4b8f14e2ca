/*
 * Response wrapper that adds one CourseEmphasis item to the shared Result fields.
 */
package com.garnoza.ydzikao.model.emphasis;

import com.garnoza.ydzikao.model.Result;

public class CourseEmphasisResult extends Result {

	private CourseEmphasis data;

	public CourseEmphasis getData() {
		return data;
	}

	public void setData(CourseEmphasis data) {
		this.data = data;
	}

}
