/*
 * Builds form-encoded POST bodies for the server calls and returns each raw response body as
 * bytes. Most endpoints take their URL from string resources through the Context, and every public
 * method funnels into post, which sends the body as UTF-8, requires HTTP 200 and reads the whole
 * reply. form encodes only values; a few methods append extra text after it, and getLoginByte and
 * addOrder pass their text unchanged. Every call blocks and throws on failure, so it belongs off
 * the Android main thread inside a catch.
 */
package com.melnono.melnono_shop.engine;

import android.content.Context;

import com.melnono.melnono_shop.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class SendRequest {

	public static final String AD_LIST_URL = "http://shop.example/api/adlist.php";

	public static byte[] getHead(Context context) throws Exception {
		return post(context.getString(R.string.head_url), "");
	}

	public static byte[] getADList(String area) throws Exception {
		return post(AD_LIST_URL, form("area", area));
	}

	public static byte[] getCount(Context context, String username) throws Exception {
		return post(context.getString(R.string.count_url), form("username", username));
	}

	public static byte[] getSchoolInfos(Context context, String version) throws Exception {
		return post(context.getString(R.string.schoolInfos_url), form("version", version));
	}

	/**
	 * flag is appended unencoded, so it must already be form text: school "A" and flag "&t=1" give
	 * "fx=A&t=1", while a flag with no leading & runs into the fx value.
	 */
	public static byte[] getClassInfo(Context context, String school, String flag) throws Exception {
		return post(context.getString(R.string.classInfos_url), form("fx", school) + flag);
	}

	public static byte[] getExamClass(Context context) throws Exception {
		return post(context.getString(R.string.exam_class_url), "");
	}

	public static byte[] getCourseByCondition(Context context, String fx, String skdd, String bb, String bx,
			String km, String stime, String etime, int startIndex, int maxNumber, String orderby,
			String orderway) throws Exception {
		// startIndex and maxNumber are sent as decimal text; a null String argument becomes an
		// empty field such as "km=".
		return post(context.getString(R.string.course_by_condition_url), form("fx", fx, "skdd", skdd, "bb", bb,
				"bx", bx, "km", km, "stime", stime, "etime", etime, "startIndex", startIndex + "",
				"maxNumber", maxNumber + "", "orderby", orderby, "orderway", orderway));
	}

	public static byte[] getCourseByKeyword(Context context, String keyword) throws Exception {
		return post(context.getString(R.string.course_by_keyword_url), form("keyword", keyword));
	}

	public static byte[] getCourseDetails(Context context, String username, String aid) throws Exception {
		return post(context.getString(R.string.courseDetails_url), form("username", username, "aid", aid));
	}

	public static byte[] addCollect(Context context, String username, String aid, String bc) throws Exception {
		return post(context.getString(R.string.collect_url), form("act", "add", "username", username, "aid", aid, "bc", bc));
	}

	public static byte[] delCollect(Context context, String username, String aid) throws Exception {
		return post(context.getString(R.string.collect_url), form("act", "del", "username", username, "aid", aid));
	}

	public static byte[] getCollect(Context context, String username) throws Exception {
		return post(context.getString(R.string.collect_url), form("act", "list", "username", username));
	}

	public static byte[] shoppingCart(Context context, String act, String username, String aid) throws Exception {
		return post(context.getString(R.string.shoppingCart_url), form("act", act, "username", username, "aid", aid));
	}

	public static byte[] getMyCourses(Context context, String username) throws Exception {
		return post(context.getString(R.string.mycourses_url), form("username", username));
	}

	public static byte[] SendOpinion(Context context, String username, String opinion) throws Exception {
		return post(context.getString(R.string.opinion_url), form("username", username, "opinion", opinion));
	}

	/**
	 * hexParams is posted exactly as given, with no encoding, to whatever address the caller
	 * passes.
	 */
	public static byte[] getLoginByte(String address, String hexParams) throws Exception {
		return post(address, hexParams);
	}

	public static byte[] getOrder(Context context, String act, String username, String aidPairs) throws Exception {
		// aidPairs is appended as is after act and username, so it must already be encoded and
		// start with &.
		return post(context.getString(R.string.makeOrder_url), form("act", act, "username", username) + aidPairs);
	}

	public static byte[] addOrder(Context context, String parameter) throws Exception {
		// parameter follows "act=" unencoded and must carry any further fields itself.
		return post(context.getString(R.string.makeOrder_url), "act=" + parameter);
	}

	public static byte[] getOrderList(Context context, String username, String state, int startIndex,
			int maxNumber) throws Exception {
		return post(context.getString(R.string.makeOrder_url), form("act", "orderlist", "username", username,
				"state", state, "startIndex", startIndex + "", "maxNumber", maxNumber + ""));
	}

	public static byte[] getOrderDetails(Context context, String oid) throws Exception {
		return post(context.getString(R.string.makeOrder_url), form("act", "orderdetails", "oid", oid));
	}

	public static byte[] delOrder(Context context, String oid) throws Exception {
		return post(context.getString(R.string.makeOrder_url), form("act", "delorder", "oid", oid));
	}

	// name/value pairs; a null value is sent as an empty one
	private static String form(String... pairs) throws Exception {
		// For example ("act", "add", "aid", "7") gives "act=add&aid=7"; pairs must come in name,
		// value order, and an odd count throws ArrayIndexOutOfBoundsException at pairs[i + 1].
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			if (i > 0) {
				sb.append('&');
			}
			// Names are appended raw, so they must not contain & or =; only values go through
			// URLEncoder, which turns a space into +.
			sb.append(pairs[i]).append('=');
			if (pairs[i + 1] != null) {
				sb.append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
			}
		}
		return sb.toString();
	}

	/**
	 * Blocks until the reply is read; throws on connection failure, timeout or any status other
	 * than 200.
	 */
	private static byte[] post(String url, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Waits at most 5 seconds to connect and 10 seconds for each read.
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream os = conn.getOutputStream();
		os.write(body.getBytes("UTF-8"));
		os.close();
		if (conn.getResponseCode() != 200) {
			// The message carries the status and URL, such as "HTTP 404 <url>".
			throw new Exception("HTTP " + conn.getResponseCode() + " " + url);
		}
		InputStream is = conn.getInputStream();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		// Copies the stream in 1024-byte chunks until read returns -1, so a reply of any length is
		// returned whole.
		while ((len = is.read(buffer)) != -1) {
			baos.write(buffer, 0, len);
		}
		is.close();
		conn.disconnect();
		return baos.toByteArray();
	}
}
