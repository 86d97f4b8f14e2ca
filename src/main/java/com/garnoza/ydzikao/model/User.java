/*
 * Holds the user's profile, session and course lists, and is Serializable so it can be stored and
 * passed whole. Both lists are created on first read, so their getters never return null, and
 * changes made to a returned list change the user itself. sessionId, name, id and loginType have
 * getters only, so they are filled from outside this API.
 */
package com.garnoza.ydzikao.model;

import com.garnoza.ydzikao.model.me.Course;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in (or temporary device) user. loginType: -1 none yet, 0 temporary device user,
 * 1 phone, 2 QQ, 3 WeChat. gender: 0 female, 1 male.
 */
public class User implements Serializable {

	/**
	 * Has no setter here. BaseApplication treats a non-empty value as logged in.
	 */
	private String sessionId;
	private String password;
	/**
	 * Starts at -1 until a login sets another type.
	 */
	private int loginType = -1;
	private boolean teacher;
	private String name;
	private int id;
	private String nickName;
	private String head;
	private int gender;
	private String majorCode;
	private String majorName;
	/**
	 * May arrive as null. getArrFocusCourse then replaces it with an empty list.
	 */
	private ArrayList<Course> arrFocusCourse;
	private List<String> buyCourseNos;

	public String getSessionId() {
		return sessionId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getLoginType() {
		return loginType;
	}

	public boolean isTeacher() {
		return teacher;
	}

	public void setTeacher(boolean teacher) {
		this.teacher = teacher;
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getMajorCode() {
		return majorCode;
	}

	public void setMajorCode(String majorCode) {
		this.majorCode = majorCode;
	}

	public String getMajorName() {
		return majorName;
	}

	public void setMajorName(String majorName) {
		this.majorName = majorName;
	}

	public ArrayList<Course> getArrFocusCourse() {
		if (arrFocusCourse == null)
			arrFocusCourse = new ArrayList<>();
		return arrFocusCourse;
	}

	public void setArrFocusCourse(ArrayList<Course> arrFocusCourse) {
		this.arrFocusCourse = arrFocusCourse;
	}

	/**
	 * Returns the stored list, so callers add to the user's own record.
	 */
	public List<String> getBuyCourseNos() {
		if (buyCourseNos == null)
			buyCourseNos = new ArrayList<>();
		return buyCourseNos;
	}

	/**
	 * Skips a course number that is already listed, so each number appears once.
	 */
	public void addBuyCourseNos(String courseNo) {
		if (!getBuyCourseNos().contains(courseNo))
			getBuyCourseNos().add(courseNo);
	}

}
