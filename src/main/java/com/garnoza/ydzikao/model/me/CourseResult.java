/*
 * Wraps a server course list; getList never returns null and creates an empty list when absent.
 */
package com.garnoza.ydzikao.model.me;

import com.garnoza.ydzikao.model.Result;

import java.util.ArrayList;

public class CourseResult extends Result {

	private ArrayList<Course> list;

	public ArrayList<Course> getList() {
		if (list == null)
			list = new ArrayList<>();
		return list;
	}

}
