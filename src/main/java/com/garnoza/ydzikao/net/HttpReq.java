/*
 * Sends requests to the backend over HttpURLConnection and returns the raw response text, or the
 * fixed NET_ERROR text on any failure, so callers never get null. The map and key/value forms
 * build a URL-encoded string and pass it to the string form, and requestObjectData then hands the
 * text to JsonParser. Every connection comes from open, which sets the timeouts and adds the
 * shared session cookie. Every response, including error responses, is read through readBody,
 * except the successful download stream. The session id is static and volatile, so setSessionId
 * affects all later requests from any thread.
 */
package com.garnoza.ydzikao.net;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.garnoza.ydzikao.app.BaseApplication;
import com.garnoza.ydzikao.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Blocking HTTP calls to the backend over HttpURLConnection (download runs on its own thread).
 * Method codes: 0 = GET with the params as a query, 1 = POST form, 2 = GET with the params
 * ("/a/b") appended to the path.
 */
public class HttpReq {

	/**
	 * Stands in for the body whenever a request throws or the answer is missing or blank, and has
	 * the same code/msg shape as a server answer.
	 */
	public static final String NET_ERROR = "{\"code\":-1,\"msg\":\"网络连接失败\"}";
	/**
	 * Milliseconds, applied by open to both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 15000;

	private static HttpReq instance;
	/**
	 * Volatile because it may be set on a different thread than the one sending requests; open
	 * copies it into a local once per connection.
	 */
	private static volatile String sessionId;

	public interface ProgressListener {
		void onProgress(int progress);
	}

	public HttpReq(Context context) {
		// No per-instance state: the session id is shared by every instance.
	}

	/**
	 * Synchronized so that concurrent first calls still create a single shared instance.
	 */
	public static synchronized HttpReq getIncetence() {
		if (instance == null) {
			instance = new HttpReq(BaseApplication.getAppContext());
		}
		return instance;
	}

	/** The backend's session id, sent as the JSESSIONID cookie; null after logout. */
	public static void setSessionId(String id) {
		sessionId = id;
	}

	/**
	 * Chooses where the params go from the method code: with 2 they are appended to the path
	 * as-is, so url ".../getX" and params "/3/7" give ".../getX/3/7". With 1 they become the POST
	 * body, and otherwise they become a query. Any exception, including a malformed URL, is logged
	 * and turned into NET_ERROR.
	 */
	public String requesStringData(String url, String params, int method) {
		HttpURLConnection conn = null;
		try {
			boolean hasParams = !TextUtils.isEmpty(params);
			String target = url;
			if (hasParams && method == 2) {
				target = url + params;
			} else if (hasParams && method != 1) {
				// Any code other than 1 and 2 also takes this route; url "a?x=1" with params "y=2"
				// gives "a?x=1&y=2".
				target = url + (url.indexOf('?') < 0 ? "?" : "&") + params;
			}
			conn = open(target);
			if (method == 1) {
				// A POST without params still sends a zero-length body, and the fixed length must
				// match the bytes written exactly.
				byte[] body = (hasParams ? params : "").getBytes("UTF-8");
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			// For GET, asking for the response code inside readBody is what sends the request.
			return readBody(conn);
		} catch (Exception e) {
			Logger.e("HttpReq", url + " " + e);
			return NET_ERROR;
		} finally {
			// Runs on success and failure alike, so no connection is left open.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** Same as the three-argument form; every caller passes false and the flag changes nothing. */
	public String requesStringData(String url, String params, int method, boolean flag) {
		return requesStringData(url, params, method);
	}

	/**
	 * Map form; the values are URL-encoded. The method is boxed so that calls passing a null
	 * params still resolve to the String form instead of being ambiguous.
	 */
	public String requesStringData(String url, Map<String, String> params, Integer method) {
		// Joins encoded pairs with "&" in the map's order; {a: "x y", b: null} gives "a=x+y&b=".
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
			}
		}
		// A null or empty map gives an empty string, which the string form treats as no params.
		return requesStringData(url, sb.toString(), method.intValue());
	}

	/** Alternating keys and values: getParams("k1", "v1", "k2", "v2"). */
	public Map<String, String> getParams(String... keyValuePairs) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		// A trailing key without a value is dropped, so ("a","1","b") gives {a=1}; a repeated key
		// keeps its last value at its first position.
		for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
			map.put(keyValuePairs[i], keyValuePairs[i + 1]);
		}
		return map;
	}

	public <T> T requestObjectData(String url, int method, Class<T> cls, String... keyValuePairs) {
		// On failure the parser receives the NET_ERROR text, never null.
		return JsonParser.parse(requesStringData(url, getParams(keyValuePairs), method), cls);
	}

	/** Multipart POST: each param a form field, each file a part named "file" in list order. */
	public String upload(String url, Map<String, String> params, List<String> filePaths, ProgressListener l) {
		String boundary = "----ydzikao" + System.currentTimeMillis();
		HttpURLConnection conn = null;
		try {
			// Text fields are built in memory first, so their size is known before the fixed
			// length is set.
			ByteArrayOutputStream fields = new ByteArrayOutputStream();
			if (params != null) {
				for (Map.Entry<String, String> e : params.entrySet()) {
					fields.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
							+ "\"\r\n\r\n" + (e.getValue() == null ? "" : e.getValue()) + "\r\n").getBytes("UTF-8"));
				}
			}
			List<File> files = new ArrayList<File>();
			List<byte[]> heads = new ArrayList<byte[]>();
			// total must equal every byte written below: fields, each part head, each file, the
			// CRLF after it and the closing line. For example, 200 field bytes, a 100-byte head, a
			// 5000-byte file and a 40-byte end give 5342.
			long total = fields.size();
			if (filePaths != null) {
				for (String path : filePaths) {
					File file = new File(path);
					String type = URLConnection.guessContentTypeFromName(file.getName());
					byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
							+ file.getName() + "\"\r\nContent-Type: " + (type == null ? "application/octet-stream" : type)
							+ "\r\n\r\n").getBytes("UTF-8");
					files.add(file);
					heads.add(head);
					// Sizes are taken now, so the files must stay unchanged until they are
					// streamed, or the written length no longer matches total.
					total += head.length + file.length() + 2;
				}
			}
			byte[] end = ("--" + boundary + "--\r\n").getBytes("UTF-8");
			total += end.length;

			conn = open(url);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			conn.setFixedLengthStreamingMode(total);
			OutputStream out = conn.getOutputStream();
			fields.writeTo(out);
			long written = fields.size();
			int percent = -1;
			byte[] buf = new byte[8192];
			for (int i = 0; i < files.size(); i++) {
				out.write(heads.get(i));
				written += heads.get(i).length;
				InputStream in = new FileInputStream(files.get(i));
				try {
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
						written += n;
						// Percent of all bytes, so 3000 of 6000 written reports 50; the listener
						// is called only when the value changes.
						int p = (int) (written * 100 / total);
						if (l != null && p != percent) {
							percent = p;
							l.onProgress(p);
						}
					}
				} finally {
					in.close();
				}
				out.write("\r\n".getBytes("UTF-8"));
				written += 2;
			}
			out.write(end);
			out.close();
			if (l != null) {
				// Sent after the closing line as well, so 100 also arrives when no file was sent.
				l.onProgress(100);
			}
			return readBody(conn);
		} catch (Exception e) {
			Logger.e("HttpReq", url + " " + e);
			return NET_ERROR;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Downloads url to localPath on its own thread, sending the percent (0..100) through
	 * h.sendEmptyMessage; 100 is sent only once the whole file is in place. A failed download
	 * leaves no file behind and sends -1.
	 */
	public void download(final String url, final String localPath, final Handler h) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				File target = new File(localPath);
				File part = new File(localPath + ".part");
				HttpURLConnection conn = null;
				try {
					conn = open(url);
					String type = conn.getContentType();
					// A non-200 status or a JSON content type counts as no file; readBody only
					// supplies the text for the exception message.
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK
							|| (type != null && type.startsWith("application/json"))) {
						throw new IOException("not a file: " + conn.getResponseCode() + " " + readBody(conn));
					}
					long length = conn.getContentLength();
					InputStream in = conn.getInputStream();
					// Writes to the ".part" file, so localPath only ever holds a finished
					// download.
					OutputStream out = new FileOutputStream(part);
					int percent = 0;
					h.sendEmptyMessage(0);
					try {
						byte[] buf = new byte[8192];
						long read = 0;
						int n;
						while ((n = in.read(buf)) != -1) {
							out.write(buf, 0, n);
							read += n;
							if (length > 0) {
								// Capped at 99 so that 100 comes only after the rename; 512 of
								// 1024 bytes sends 50. With an unknown length of -1, no
								// intermediate percents are sent.
								int p = (int) Math.min(99, read * 100 / length);
								if (p != percent) {
									percent = p;
									h.sendEmptyMessage(p);
								}
							}
						}
					} finally {
						out.close();
						in.close();
					}
					if (!part.renameTo(target)) {
						throw new IOException("cannot write " + localPath);
					}
					h.sendEmptyMessage(100);
				} catch (Exception e) {
					// Only the partial file is removed; a file already at localPath is left in
					// place.
					part.delete();
					Logger.e("HttpReq", "download " + url + " " + e);
					h.sendEmptyMessage(-1);
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}).start();
	}

	private HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new java.net.URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setUseCaches(false);
		// Read once, so the emptiness check and the cookie use the same value.
		String id = sessionId;
		// The cookie goes only to URLs under HOME_URL, never to other hosts, and it is not sent
		// while HOME_URL is null.
		if (!TextUtils.isEmpty(id) && URL.HOME_URL != null && url.startsWith(URL.HOME_URL)) {
			conn.setRequestProperty("Cookie", "JSESSIONID=" + id);
		}
		return conn;
	}

	/** The response body (or error body) as UTF-8; an empty answer counts as a failure. */
	private static String readBody(HttpURLConnection conn) throws IOException {
		// Status 400 or above reads the error stream, so server error bodies come back as text; a
		// missing stream gives NET_ERROR.
		InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		if (in == null) {
			return NET_ERROR;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		String body = bos.toString("UTF-8");
		// A blank body, such as an empty 200 answer, becomes NET_ERROR.
		return body.trim().isEmpty() ? NET_ERROR : body;
	}

	private static String encode(String value) {
		try {
			// Null becomes an empty value; form encoding turns spaces into "+".
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (IOException e) {
			return value;
		}
	}
}
