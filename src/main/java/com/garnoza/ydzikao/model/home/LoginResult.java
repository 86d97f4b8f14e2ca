/*
 * The Result envelope plus the User from a login answer. user is null until set.
 */
package com.garnoza.ydzikao.model.home;

import com.garnoza.ydzikao.model.Result;
import com.garnoza.ydzikao.model.User;

public class LoginResult extends Result {

	private User user;

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

}
