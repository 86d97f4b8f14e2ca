/*
 * Builds one blocking HTTP call per server endpoint and parses each JSON reply into a model type
 * with JsonParser. Each method joins URL.HOME_URL with a path and passes HttpReq a parameter
 * string plus a mode number. The parameter string is either name=value pairs with the values
 * URL-encoded, or slash-joined segments from getParamsOfOther. Methods that build name=value pairs
 * pass mode 1, those that build path segments pass mode 2, and two fetches pass mode 0. The result
 * comes back directly from the method, so callers such as LoginBegin run these calls in
 * BaseAsyncTask background work. A lazily created shared instance holds one HttpReq built from the
 * application context.
 */
package com.garnoza.ydzikao.net;

import android.content.Context;

import com.garnoza.ydzikao.app.BaseApplication;
import com.garnoza.ydzikao.app.VersionManager;
import com.garnoza.ydzikao.model.Result;
import com.garnoza.ydzikao.model.emphasis.CourseEmphasisResult;
import com.garnoza.ydzikao.model.home.Comment;
import com.garnoza.ydzikao.model.home.CommentReply;
import com.garnoza.ydzikao.model.home.CommentReplyResult;
import com.garnoza.ydzikao.model.home.CommentResult;
import com.garnoza.ydzikao.model.home.LoginResult;
import com.garnoza.ydzikao.model.home.NewsConResult;
import com.garnoza.ydzikao.model.home.NewsResult;
import com.garnoza.ydzikao.model.home.QuestionPaperConResult;
import com.garnoza.ydzikao.model.home.QuestionPaperList;
import com.garnoza.ydzikao.model.home.WXOrderResult;
import com.garnoza.ydzikao.model.home.ZFBOrderResult;
import com.garnoza.ydzikao.model.me.CourseResult;
import com.garnoza.ydzikao.model.me.MajorResult;
import com.garnoza.ydzikao.model.me.ShoppingCarItem;
import com.garnoza.ydzikao.utils.AESUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class RequestAction {

	/**
	 * Holds the shared instance that getInstance creates on first use.
	 */
	private static RequestAction requestAction;
	/**
	 * Every request method in this class goes through this one HttpReq.
	 */
	private HttpReq mHttpReq;
	private Context mContext;

	/**
	 * The constructor is public, so code can still build separate instances, each with its own
	 * HttpReq. getInstance hands out the shared one.
	 */
	public RequestAction() {
		mContext = BaseApplication.getAppContext();
		mHttpReq = new HttpReq(mContext);
	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static RequestAction getInstance() {
		if (requestAction == null) {
			requestAction = new RequestAction();
		}
		return requestAction;
	}

	/**
	 * Joins alternating names and values. The first item gets no prefix, odd positions get "=",
	 * and later even positions get "&". For example, ("a","1","b","2") gives "a" then "a=1",
	 * "a=1&b" and "a=1&b=2". Nothing is URL-encoded. An odd count leaves the last name without a
	 * value, and no arguments give an empty string.
	 */
	public String getParams(String... params) {
		int index = 0;
		String rs = "";
		String split = null;
		for (String str : params) {
			if (index == 0) {
				split = "";
			} else if (index % 2 == 0) {
				split = "&";
			} else {
				split = "=";
			}
			rs = rs + split + str;
			index++;
		}
		return rs;
	}

	/**
	 * String.valueOf turns a null argument into the text "null", which is then encoded and sent.
	 * UTF-8 is a charset every Java runtime must support, so the raw-text fallback is not expected
	 * to run.
	 */
	private static String encode(String value) {
		String text = String.valueOf(value);
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}

	/**
	 * Builds a path suffix by putting "/" before each non-null item and dropping nulls. For
	 * example, ("12", null, "3") gives "/12/3", and no items give an empty string. Items are not
	 * URL-encoded, so callers pass ids and page numbers.
	 */
	public String getParamsOfOther(String... params) {
		String rs = "";
		for (String str : params) {
			if (str != null) {
				rs = rs + "/" + str;
			}
		}
		return rs;
	}

	/**
	 * Joins map entries as key=value pairs separated by "&", in the map's own iteration order.
	 * Values go through toString unencoded, so a null value throws NullPointerException, and an
	 * empty map gives an empty string. Each pair is also printed to standard output.
	 */
	public String getParams(Map params) {
		int index = 0;
		String rs = "";
		Iterator it = params.keySet().iterator();
		while (it.hasNext()) {
			Object key = it.next();
			String value = params.get(key).toString();
			System.out.println("key:" + key + " vlaue:" + value);
			if (index == 0) {
				rs = key + "=" + value;
			} else {
				rs = rs + "&" + key + "=" + value;
			}
			index++;
		}
		return rs;
	}

	/**
	 * Fetches any URL as raw text with mode 0 and no parameters; the reply is not parsed.
	 */
	public String getString(String url) {
		return mHttpReq.requesStringData(url, null, 0, false);
	}

	/**
	 * Builds the URL from URL.WX_API instead of HOME_URL. The caller builds the whole parameter
	 * string, and the raw reply is returned for the caller to parse.
	 */
	public String requestWXInfo(String param) {
		String url = URL.WX_API + "/sns/oauth2/access_token";
		return mHttpReq.requesStringData(url, param, 1, false);
	}

	/**
	 * 获取版本信息
	 * 
	 * @return
	 */
	public VersionManager.Data getVersion() {
		String url = URL.HOME_URL + "/app/getAppVersion";
		// Uses the three-argument requesStringData, unlike most methods here, which pass an extra
		// false.
		return JsonParser.parse(mHttpReq.requesStringData(url, null, 0), VersionManager.Data.class);
	}

	/**
	 * 登录
	 * 
	 * @param name
	 * @param pass
	 * @return
	 */
	public LoginResult login(String name, String pass) {
		String url = URL.HOME_URL + "/user/login";
		StringBuilder param = new StringBuilder();
		// Both values are URL-encoded, so an "&" or "=" inside a password cannot split the
		// parameter string.
		param.append("name=" + encode(name));
		param.append("&password=" + encode(pass));
		return JsonParser.parse(mHttpReq.requesStringData(url, param.toString(), 1), LoginResult.class);
	}
	
	

	/**
	 * 登录
	 * 
	 * @param accessToken
	 * @param openId
	 * @param courses
	 * @return
	 */
	public LoginResult loginByQQ(String accessToken, String openId, String courses) {
		String url = URL.HOME_URL + "/user/loginByQQ";
		StringBuilder param = new StringBuilder();
		// Same parameter layout as loginByWX; only the endpoint path differs. The courses string
		// travels with the token and openid, and each is encoded.
		param.append("access_token=" + encode(accessToken));
		param.append("&openid=" + encode(openId));
		param.append("&courses=" + encode(courses));
		return JsonParser.parse(mHttpReq.requesStringData(url, param.toString(), 1), LoginResult.class);
	}
	
	/**
	 * 
	 * @param accessToken
	 * @param openId
	 * @param courses
	 * @return
	 */
	public LoginResult loginByWX(String accessToken, String openId, String courses) {
		String url = URL.HOME_URL + "/user/loginByWX";
		StringBuilder param = new StringBuilder();
		param.append("access_token=" + encode(accessToken));
		param.append("&openid=" + encode(openId));
		param.append("&courses=" + encode(courses));
		return JsonParser.parse(mHttpReq.requesStringData(url, param.toString(), 1), LoginResult.class);
	}

	/**
	 * 获取临时用户
	 * 
	 * @return
	 */
	public LoginResult getTmpUser(String deviceId) {
		String url = URL.HOME_URL + "/user/tmpUser";
		StringBuilder param = new StringBuilder();
		// The device id is the only parameter and gets encoded like any other string.
		param.append("deviceId=" + encode(deviceId));
		return JsonParser.parse(mHttpReq.requesStringData(url, param.toString(), 1), LoginResult.class);
	}

	/**
	 * 登出
	 * 
	 * @return
	 */
	public Result logout() {
		String url = URL.HOME_URL + "/user/logout";
		// Sends no parameters and parses only the base Result code and message.
		return JsonParser.parse(mHttpReq.requesStringData(url, null, 1), Result.class);
	}

	/**
	 * 获取注册验证码
	 * 
	 * @param phone
	 * @return
	 */
	public Result getRegisterCode(String phone) {
		String url = URL.HOME_URL + "/user/getRegisterCode";
		StringBuilder param = new StringBuilder();
		// The phone number is encrypted with AESUtil first, and the cipher text is then
		// URL-encoded. register and resetPawByCode send the phone in plain form.
		param.append("phone=" + encode(AESUtil.encrypt(phone)));
		return JsonParser.parse(mHttpReq.requesStringData(url, param.toString(), 1), Result.class);
	}

	/**
	 * 注册
	 * 
	 * @param phone
	 * @param pass
	 * @param code
	 * @param courses
	 * @return
	 */
	public LoginResult register(String phone, String pass, String code, String courses) {
		String url = URL.HOME_URL + "/user/register";
		StringBuilder param = new StringBuilder();
		param.append("phone=" + encode(phone));
		// The password goes under the name "paw" here, while login sends it as "password".
		param.append("&paw=" + encode(pass));
		param.append("&code=" + encode(code));
		param.append("&courses=" + encode(courses));
		return JsonParser.parse(mHttpReq.requesStringData(url, param.toString(), 1), LoginResult.class);
	}

	/**
	 * 获取找回密码code
	 * 
	 * @param phone
	 * @return
	 */
	public Result getRetrieveCode(String phone) {
		String url = URL.HOME_URL + "/user/getRetrieveCode";
		StringBuilder param = new StringBuilder();
		// Same encrypted-phone parameter as getRegisterCode.
		param.append("phone=" + encode(AESUtil.encrypt(phone)));
		return JsonParser.parse(mHttpReq.requesStringData(url, param.toString(), 1), Result.class);
	}

	/**
	 * 重置密码：通过验证码
	 * 
	 * @param phone
	 * @param pass
	 * @param code
	 * @return
	 */
	public Result resetPawByCode(String phone, String pass, String code) {
		String url = URL.HOME_URL + "/user/resetPawByCode";
		StringBuilder param = new StringBuilder();
		// Phone, new password and code are each URL-encoded into the name=value string.
		param.append("phone=" + encode(phone));
		param.append("&paw=" + encode(pass));
		param.append("&code=" + encode(code));
		return JsonParser.parse(mHttpReq.requesStringData(url, param.toString(), 1), Result.class);
	}

	/**
	 * 重置密码：通过旧密码
	 * 
	 * @param oldPaw
	 * @param newPaw
	 * @return
	 */
	public Result resetPaw(String oldPaw, String newPaw) {
		// Lives under the /userInfo path like the other calls for a logged-in user, and sends both
		// passwords URL-encoded.
		String url = URL.HOME_URL + "/userInfo/resetPaw";
		StringBuilder param = new StringBuilder();
		param.append("oldPaw=" + encode(oldPaw));
		param.append("&newPaw=" + encode(newPaw));
		return JsonParser.parse(mHttpReq.requesStringData(url, param.toString(), 1), Result.class);
	}

	/**
	 * 获取试卷列表
	 * 
	 * @param page
	 * @return
	 */
	public QuestionPaperList getQuestionPaper(int page) {
		String url = URL.HOME_URL + "/app/examList";
		// The page number becomes a path segment with mode 2; for example, page 3 gives the suffix
		// "/3".
		return JsonParser.parse(mHttpReq.requesStringData(url, getParamsOfOther("" + page), 2, false),
				QuestionPaperList.class);
	}
	
	public QuestionPaperList getExamByCourseNo(String courseNo, int page) {
		String url = URL.HOME_URL + "/app/questionPaperListByCourseNo";
		// Segments follow argument order, course first and then page. For example, ("C01", 2)
		// gives "/C01/2", while a null courseNo is dropped and leaves just "/2".
		return JsonParser.parse(mHttpReq.requesStringData(url, getParamsOfOther(courseNo, "" + page), 2, false),
				QuestionPaperList.class);
	}

	/**
	 * 试卷详情
	 * 
	 * @param questionPaperId
	 * @return
	 */
	public QuestionPaperConResult getQuestionPaperConText(String questionPaperId) {
		String url = URL.HOME_URL + "/app/questionPaperContent";
		// The path is chosen on every call from BaseApplication.isLogin: /app for guests and
		// /userInfo for logged-in users.
		if (BaseApplication.isLogin()) {
			// 登录用户
			url = URL.HOME_URL + "/userInfo/questionPaperContent";
		}
		return JsonParser.parse(mHttpReq.requesStringData(url, getParamsOfOther(questionPaperId), 2, false),
				QuestionPaperConResult.class);
	}
	
	public QuestionPaperConResult getQuestionPaperConTextCharge(String questionPaperId, String courseNo) {
		String url = URL.HOME_URL + "/app/questionPaperContentCharge";
		// Sends the paper id and then the course number as path segments, in that order.
		return JsonParser.parse(mHttpReq.requesStringData(url, getParamsOfOther(questionPaperId, courseNo), 2, false),
				QuestionPaperConResult.class);
	}

	/**
	 * 登录用户的试卷详情
	 * 
	 * @param questionPaperId
	 * @return
	 */
	public QuestionPaperConResult getQuestionPaperConTextByLoginUser(String questionPaperId) {
		// Always uses the /userInfo path, the same one getQuestionPaperConText picks when the user
		// is logged in.
		String url = URL.HOME_URL + "/userInfo/questionPaperContent";
		return JsonParser.parse(mHttpReq.requesStringData(url, getParamsOfOther(questionPaperId), 2, false),
				QuestionPaperConResult.class);
	}

	/**
	 * 获取收藏试卷列表
	 * 
	 * @param page
	 * @return
	 */
	public QuestionPaperList getExamCollect(int page) {
		String url = URL.HOME_URL + "/userInfo/getExamCollect";
		// Same page-as-path-segment form as getQuestionPaper, but under /userInfo.
		return JsonParser.parse(mHttpReq.requesStringData(url, getParamsOfOther("" + page), 2, false),
				QuestionPaperList.class);
	}

	/**
	 * 更改收藏状态
	 * 
	 * @param examId
	 * @param isCollect
	 * @return
	 */
	public Result updateCollect(int examId, boolean isCollect) {
		String url = URL.HOME_URL + "/userInfo/updateExamCollect";
		StringBuilder param = new StringBuilder();
		// The int and boolean are appended as plain text, as in examId=7&isCollect=true, so no
		// encoding is needed.
		param.append("examId=" + examId);
		param.append("&isCollect=" + isCollect);
		return JsonParser.parse(mHttpReq.requesStringData(url, param.toString(), 1, false), Result.class);
	}

	/**
	 * 资讯列表
	 * 
	 * @param provinceName
	 * @param page
	 * @return
	 */
	public NewsResult getNews(String provinceName, int page) {
		String url = URL.HOME_URL + "/app/newsListByProvinceName";
		StringBuilder param = new StringBuilder();
		// The province name is URL-encoded, and the page is appended as a plain number.
		param.append("pName=" + encode(provinceName));
		param.append("&page=" + page);
		return JsonParser.parse(mHttpReq.requesStringData(url, param.toString(), 1, false), NewsResult.class);
	}

	/**
	 * 资讯内容
	 * 
	 * @param newsId
	 * @return
	 */
	public NewsConResult getNewsContent(int newsId) {
		String url = URL.HOME_URL + "/app/newsContent";
		// The numeric id becomes the only path segment, e.g. 42 gives "/42".
		return JsonParser.parse(mHttpReq.requesStringData(url, getParamsOfOther("" + newsId), 2, false),
				NewsConResult.class);
	}

	/**
	 * 意见提交
	 * 
	 * @param content
	 * @param mail
	 * @return
	 */
	public Result commitAdvice(String content, String mail) {
		String url = URL.HOME_URL + "/userInfo/advice";
		StringBuilder param = new StringBuilder();
		// Both free-text fields are URL-encoded, so spaces and "&" in the feedback cannot break
		// the parameters.
		param.append("content=" + encode(content));
		param.append("&mail=" + encode(mail));
		return JsonParser.parse(mHttpReq.requesStringData(url, param.toString(), 1, false), Result.class);
	}

	/**
	 * 专业列表
	 * 
	 * @return
	 */
	public MajorResult getMajors() {
		String url = URL.HOME_URL + "/user/majors";
		// Passes null parameters with mode 2, so only the path itself is requested.
		return JsonParser.parse(mHttpReq.requesStringData(url, null, 2, false), MajorResult.class);
	}

	/**
	 * 更改专业
	 * 
	 * @param majorCode
	 * @return
	 */
	public MajorResult updateMajor(String majorCode) {
		String url = URL.HOME_URL + "/userInfo/updateUserMajor";
		StringBuilder param = new StringBuilder();
		// The reply is parsed as a MajorResult, the same type getMajors returns.
		param.append("majorCode=" + encode(majorCode));
		return JsonParser.parse(mHttpReq.requesStringData(url, param.toString(), 1, false),
				MajorResult.class);
	}

	/**
	 * 课程选择列表
	 * 
	 * @param majorNo
	 * @return
	 */
	public CourseResult getCourse(String majorNo) {
		String url = URL.HOME_URL + "/user/course";
		// The major number becomes a single path segment; a null value is dropped, leaving no
		// suffix.
		return JsonParser.parse(mHttpReq.requesStringData(url, getParamsOfOther(majorNo), 2, false),
				CourseResult.class);
	}

	/**
	 * 更新专注课程
	 * 
	 * @param courses
	 * @return
	 */
	public CourseResult updateCourse(String courses) {
		String url = URL.HOME_URL + "/userInfo/saveFocusCourse";
		StringBuilder param = new StringBuilder();
		// The whole courses string is encoded as one value, whatever separators it holds.
		param.append("courses=" + encode(courses));
		return JsonParser.parse(mHttpReq.requesStringData(url, param.toString(), 1, false),
				CourseResult.class);
	}

	/**
	 * 更新临时专注课程
	 * 
	 * @param courses
	 * @return
	 */
	public CourseResult updateTmpCourse(String deviceId, String courses) {
		String url = URL.HOME_URL + "/user/saveTmpFocusCourse";
		StringBuilder param = new StringBuilder();
		// The deviceId argument is sent under the name tmpUserName.
		param.append("tmpUserName=" + encode(deviceId));
		param.append("&courses=" + encode(courses));
		return JsonParser.parse(mHttpReq.requesStringData(url, param.toString(), 1, false),
				CourseResult.class);
	}

	/**
	 * 获取专注课程
	 * 
	 * @return
	 */
	public CourseResult getMyCourse() {
		String url = URL.HOME_URL + "/userInfo/myCourse";
		// Passes null parameters with mode 2, like getMajors, under the /userInfo path.
		return JsonParser.parse(mHttpReq.requesStringData(url, null, 2, false), CourseResult.class);
	}

	/**
	 * Wraps the single file path in a list for HttpReq.upload, passing null for the other two
	 * arguments, and parses the reply as a base Result.
	 */
	public Result updateUserHead(String path) {
		String url = URL.HOME_URL + "/userInfo/updateUserHead";
		ArrayList<String> paths = new ArrayList<String>();
		paths.add(path);
		return JsonParser.parse(mHttpReq.upload(url, null, paths, null), Result.class);
	}

	/**
	 * 更新用户昵称
	 * 
	 * @param nickName
	 * @return
	 */
	public Result updateUserNickName(String nickName) {
		String url = URL.HOME_URL + "/userInfo/updateUserNickName";
		StringBuilder sb = new StringBuilder();
		sb.append("nickName=" + encode(nickName));
		// Uses the three-argument requesStringData, like login and logout.
		return JsonParser.parse(mHttpReq.requesStringData(url, sb.toString(), 1), Result.class);
	}

	public Result updateUserGender(byte gender) {
		String url = URL.HOME_URL + "/userInfo/updateUserGender";
		StringBuilder sb = new StringBuilder();
		// The byte is appended as its decimal text; for example, 1 gives gender=1.
		sb.append("gender=" + gender);
		return JsonParser.parse(mHttpReq.requesStringData(url, sb.toString(), 1), Result.class);
	}

	/**
	 * 评论列表
	 * 
	 * @param qpId
	 * @param pageNum
	 * @param firstId
	 * @return
	 */
	public CommentResult getCommentList(String qpId, int pageNum, int firstId) {
		String url = URL.HOME_URL + "/app/getCommentList";
		StringBuilder param = new StringBuilder();
		// The id is encoded as a string, and both numbers are appended as plain decimal text.
		param.append("qpId=" + encode(qpId));
		param.append("&pageNum=" + pageNum);
		param.append("&firstId=" + firstId);
		return JsonParser.parse(mHttpReq.requesStringData(url, param.toString(), 1, false),
				CommentResult.class);
	}

	/**
	 * 评论的回复列表
	 * 
	 * @param commentId
	 * @param pageNum
	 * @param firstId
	 * @return
	 */
	public CommentReplyResult getCommentReplyList(String commentId, int pageNum, int firstId) {
		String url = URL.HOME_URL + "/app/getCommentReply";
		StringBuilder param = new StringBuilder();
		// The comment id goes under the short name cId, with the same paging pair as
		// getCommentList.
		param.append("cId=" + encode(commentId));
		param.append("&pageNum=" + pageNum);
		param.append("&firstId=" + firstId);
		return JsonParser.parse(mHttpReq.requesStringData(url, param.toString(), 1, false),
				CommentReplyResult.class);
	}

	/**
	 * 评论提交
	 * 
	 * @param rUserId
	 * @param qpId
	 * @param content
	 * @return
	 */
	public Comment.Result commentCommit(String rUserId, String qpId, String content) {
		String url = URL.HOME_URL + "/userInfo/commitComment";
		StringBuilder param = new StringBuilder();
		// Both ids and the text are encoded, and the reply parses into the nested Comment.Result
		// type.
		param.append("rUserId=" + encode(rUserId));
		param.append("&qpId=" + encode(qpId));
		param.append("&content=" + encode(content));
		return JsonParser.parse(mHttpReq.requesStringData(url, param.toString(), 1, false),
				Comment.Result.class);
	}

	/**
	 * 评论的回复提交
	 * 
	 * @param rUserId
	 * @param commentId
	 * @param content
	 * @return
	 */
	public CommentReply.Result commitCommentS(String rUserId, String commentId, String content) {
		String url = URL.HOME_URL + "/userInfo/commitCommentS";
		StringBuilder param = new StringBuilder();
		// Same layout as commentCommit, but with commentId in place of qpId and a
		// CommentReply.Result reply.
		param.append("rUserId=" + encode(rUserId));
		param.append("&commentId=" + encode(commentId));
		param.append("&content=" + encode(content));
		return JsonParser.parse(mHttpReq.requesStringData(url, param.toString(), 1, false),
				CommentReply.Result.class);
	}

	public WXOrderResult getWxOrder(String courseNo, int price) {
		String url = URL.HOME_URL + "/pay/wxPrePay";
		StringBuilder param = new StringBuilder();
		// The course number is encoded, and the int price is appended as plain decimal text.
		param.append("courseNo=" + encode(courseNo));
		param.append("&price=" + price);
		return JsonParser.parse(mHttpReq.requesStringData(url, param.toString(), 1, false),
				WXOrderResult.class);
	}

	public ZFBOrderResult getZfbOrder(String courseNo, int price) {
		String url = URL.HOME_URL + "/pay/zfbPrePay";
		StringBuilder param = new StringBuilder();
		// Same parameters as getWxOrder; only the path and the reply type differ.
		param.append("courseNo=" + encode(courseNo));
		param.append("&price=" + price);
		return JsonParser.parse(mHttpReq.requesStringData(url, param.toString(), 1, false),
				ZFBOrderResult.class);
	}

	/**
	 * 支付宝支付成功反馈
	 * 
	 * @param courseNo
	 * @param respon
	 * @param signType
	 * @param sign
	 * @return
	 */
	public Result zfbPaySuccess(String courseNo, String respon, String signType, String sign) {
		String url = URL.HOME_URL + "/pay/zfbPaySuccess";
		StringBuilder param = new StringBuilder();
		param.append("courseNo=" + encode(courseNo));
		// Each value is URL-encoded, so separators inside the payment reply or signature cannot
		// break the parameter string.
		param.append("&alipay_trade_app_pay_response=" + encode(respon));
		param.append("&sign_type=" + encode(signType));
		param.append("&sign=" + encode(sign));
		return JsonParser.parse(mHttpReq.requesStringData(url, param.toString(), 1, false), Result.class);
	}

	/**
	 * 微信支付成功后端反馈
	 * 
	 * @param outTradeNo
	 * @param noncestr
	 * @return
	 */
	public Result wxPaySuccess(String outTradeNo, String noncestr) {
		String url = URL.HOME_URL + "/pay/wxPaySuccess";
		StringBuilder param = new StringBuilder();
		// Both values are encoded under the out_trade_no and noncestr names.
		param.append("out_trade_no=" + encode(outTradeNo));
		param.append("&noncestr=" + encode(noncestr));
		return JsonParser.parse(mHttpReq.requesStringData(url, param.toString(), 1, false), Result.class);
	}

	/**
	 * 重点内容
	 * 
	 * @param id
	 * @return
	 */
	public CourseEmphasisResult coureseEmphasisContent(String id) {
		String url = URL.HOME_URL + "/app/coureseEmphasisContent";
		StringBuilder param = new StringBuilder();
		// Unlike most id lookups here, the id is sent as an encoded name=value pair rather than a
		// path segment.
		param.append("id=" + encode(id));
		return JsonParser.parse(mHttpReq.requesStringData(url, param.toString(), 1, false),
				CourseEmphasisResult.class);
	}

	/**
	 * 获取购买记录
	 * 
	 * @return
	 */
	public ShoppingCarItem.ShoppingCarResult getQuestionPaper() {
		// This no-argument overload fetches purchase records from getBuyHistory with mode 0. It
		// shares its name with the paged exam-list method getQuestionPaper(int).
		String url = URL.HOME_URL + "/userInfo/getBuyHistory";
		return JsonParser.parse(mHttpReq.requesStringData(url, null, 0, false),
				ShoppingCarItem.ShoppingCarResult.class);
	}

}
