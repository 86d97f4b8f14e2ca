/*
 * Minimal record of a teacher's video course, exposing only its id, with a nested answer type
 * wrapping the list.
 */
package com.garnoza.ydzikao.model.teacher;

import com.garnoza.ydzikao.model.Result;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A teacher's video course record.
 */
public class CourseVideoInfo implements Serializable {

	private int id;

	public int getId() {
		return id;
	}

	/** Answer of /teacher/getCoureseVideoInfo. */
	public static class CourseVideoInfoResult extends Result {

		private ArrayList<CourseVideoInfo> data;

		/**
		 * Returns null when the answer has no data; no empty list is created here.
		 */
		public ArrayList<CourseVideoInfo> getData() {
			return data;
		}
	}

}
