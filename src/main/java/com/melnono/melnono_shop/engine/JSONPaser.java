/*
 * Turns raw server response bytes into app objects: ad version numbers, ad headers, branch records
 * written to the local database, course lists and details, counts and status strings, and order
 * summaries and details. Each method decodes the bytes with the platform default charset, parses
 * them as JSON and reads a "code" and a "data" member. The order methods first treat the bytes as
 * hex text, decrypt it with TripleDES using a key held in the method, URL-decode the result and
 * only then parse it. The methods share no state and can be called in any order.
 */
package com.melnono.melnono_shop.engine;

import android.content.Context;

import com.melnono.melnono_shop.db.dao.SchoolDao;
import com.melnono.melnono_shop.domain.Course;
import com.melnono.melnono_shop.domain.Head;
import com.melnono.melnono_shop.domain.Order;
import com.melnono.melnono_shop.domain.Order2;
import com.melnono.melnono_shop.domain.OrderDetails;
import com.melnono.melnono_shop.utils.Initial;
import com.melnono.melnono_shop.utils.TripleDES;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONPaser {

	public static int paseADversion(byte[] data) throws Exception {
		String json = new String(data);
		JSONObject obj_all = new JSONObject(json);

		JSONObject obj_data = obj_all.optJSONObject("data");

		// optInt yields 0 when "ad_version" is absent or not numeric.
		int version = obj_data.optInt("ad_version");

		return version;
	}

	public static List<Head> parseHead(Context context,byte[] data) throws Exception {
		String json = new String(data);
		JSONObject obj_all = new JSONObject(json);

		// Unlike the order methods, a non-zero code counts as success here; a code of 0 returns
		// null.
		int code = obj_all.getInt("code");
		if (code != 0) {
			JSONObject objdata = obj_all.getJSONObject("data");
			// Every key of "data" is gathered before any value is read; each key becomes a Head's
			// name, and its value must be an object holding the ad fields.
			Iterator<String> iterator = objdata.keys();
			List<String> keys = new ArrayList<String>();
			while (iterator.hasNext()) {
				keys.add(iterator.next());
			}
			List<Head> heads = new ArrayList<Head>();
			for (String key : keys) {
				JSONObject ojb_head = (JSONObject) objdata.opt(key);
				Head head = new Head();
				head.setName(key);
				head.setAd_title(ojb_head.optString("ad_title"));
				head.setAd_image_url(ojb_head.optString("ad_image_url"));
				head.setAd_bclist(ojb_head.optString("ad_bclist"));
				heads.add(head);
			}
			return heads;

		}
		// Callers must handle null, which means the server reported code 0.
		return null;
	}

	public static String paseSchools2db(Context context, byte[] data, String version) throws Exception {
		// Fixed set of 37 keys; each one must be present in the response's "data", and each
		// becomes one database row.
		String[] arr_school = new String[] { "安徽分校", "北京分校", "长春分校", "长沙分校", "大连分校", "福州分校",
				"甘肃分校", "广西分校", "广州分校", "贵州分校", "海南分校", "河北分校", "河南分校", "黑龙江分校", "呼和浩特分校",
				"呼伦贝尔分校", "湖北分校", "济南分校", "江苏分校", "江西分校", "宁夏分校", "青岛分校", "青海分校", "山西分校",
				"陕西分校", "上海分校", "邵阳分校", "深圳分校", "沈阳分校", "四川分校", "天津分校", "芜湖分校", "厦门分校",
				"新疆分校", "云南分校", "浙江分校", "重庆分校" };

		String s_all = new String(data);
		JSONObject j_all = new JSONObject(s_all);

		String s_version = j_all.optString("version");
		// Both versions must be integer strings, or parseInt throws NumberFormatException. Rows
		// are written only when the server's version is strictly greater: server "5" against
		// stored "4" writes, "4" against "4" skips.
		if (Integer.parseInt(s_version) > Integer.parseInt(version)) {

			String s_data = j_all.optString("data");
			// "data" is read as text and parsed again, so it may arrive as a nested object or as a
			// JSON string.
			JSONObject j_data = new JSONObject(s_data);

			SchoolDao dao = new SchoolDao(context);
			for (int i = 0; i < arr_school.length; i++) {
				String s_school = j_data.optString(arr_school[i]);
				JSONObject j_school = new JSONObject(s_school);

				String s_palce = j_school.optString("skdd");
				String s_info = j_school.optString("lxdz");

				// "lxdz" must hold an object with the three fx_ keys, because getString below
				// throws when any of them is missing.
				JSONObject j_info = new JSONObject(s_info);

				JSONArray ja_place = new JSONArray(s_palce);
				StringBuffer stringBuffer = new StringBuffer();
				// Every place is followed by a comma, trailing one included: ["A","B"] gives
				// "A,B,".
				for (int j = 0; j < ja_place.length(); j++) {
					stringBuffer.append(ja_place.get(j)).append(",");
				}
				String palce = stringBuffer.toString();

				// The second value is the first character of the key's pinyin from Initial.cn2py.
				dao.add(arr_school[i], Initial.cn2py(arr_school[i]).charAt(0)
						+ "", j_info.getString("fx_dizhi"),
						j_info.getString("fx_dianhua"),
						j_info.getString("fx_zuobiao"), palce);
			}
			// The server's version is returned whether or not rows were written, so the caller can
			// store it as the new local version.
			return s_version;
		} else {
			return s_version;
		}
	}

	public static String[] paseClass(byte[] data) throws Exception {
		String json = new String(data);
		JSONObject obj_all = new JSONObject(json);
		JSONArray arr = obj_all.optJSONArray("data");

		// Copies the "data" array into a String array of the same length and order.
		String[] s = new String[arr.length()];
		for (int i = 0; i < arr.length(); i++) {
			s[i] = arr.getString(i);
		}
		return s;
	}

	public static List<Course> paseCourseList(byte[] data) throws Exception {
		String json = new String(data);
		JSONObject obj_all = new JSONObject(json);

		int code = obj_all.getInt("code");
		// Code 0 means no result and returns null; any other code is read as success.
		if (code == 0) {
			return null;
		} else {
			JSONArray arr = obj_all.optJSONArray("data");

			List<Course> list = new ArrayList<Course>();
			// Missing fields become empty strings through optString, so every Course field is
			// non-null.
			for (int i = 0; i < arr.length(); i++) {
				Course course = new Course();
				JSONObject jo_course = arr.getJSONObject(i);

				course.setAid(jo_course.optString("aid"));

				course.setTitle(jo_course.optString("title"));

				course.setBc(jo_course.optString("bc"));

				course.setBb(jo_course.optString("bb"));

				course.setBx(jo_course.optString("bx"));

				course.setKksj(jo_course.optString("kksj"));

				course.setSksj(jo_course.optString("sksj"));

				course.setKcdd(jo_course.optString("kcdd"));

				course.setZsrs(jo_course.optString("zsrs"));

				course.setXs(jo_course.optString("xs"));

				course.setKcts(jo_course.optString("kcts"));

				course.setKcsm(jo_course.optString("kcsm"));

				course.setSqfx(jo_course.optString("sqfx"));

				course.setFx_zuobiao(jo_course.optString("fx_zuobiao"));

				course.setFx_dizhi(jo_course.optString("fx_dizhi"));

				course.setFx_dianhua(jo_course.optString("fx_dianhua"));

				course.setFeiyong(jo_course.optString("feiyong"));

				course.setKbqk(jo_course.optString("kbqk"));
				
				course.setZsqk(jo_course.optString("zsqk"));
				
				list.add(course);
			}

			return list;
		}

	}

	public static Course paseCourseDetails(byte[] data) throws Exception {
		String json = new String(data);
		JSONObject obj_all = new JSONObject(json);

		// Like the list parser, code 0 gives null; "data" here is a single object rather than an
		// array.
		int code = obj_all.getInt("code");
		if (code == 0) {
			return null;
		} else {

			Course course = new Course();
			JSONObject jo_course = obj_all.getJSONObject("data");

			course.setAid(jo_course.optString("aid"));

			course.setTitle(jo_course.optString("title"));

			course.setBc(jo_course.optString("bc"));

			course.setBb(jo_course.optString("bb"));

			course.setBx(jo_course.optString("bx"));

			course.setKksj(jo_course.optString("kksj"));

			course.setSksj(jo_course.optString("sksj"));

			course.setKcdd(jo_course.optString("kcdd"));

			course.setZsrs(jo_course.optString("zsrs"));

			course.setXs(jo_course.optString("xs"));

			course.setKcts(jo_course.optString("kcts"));

			course.setKcsm(jo_course.optString("kcsm"));

			course.setSqfx(jo_course.optString("sqfx"));

			course.setFx_zuobiao(jo_course.optString("fx_zuobiao"));

			course.setFx_dizhi(jo_course.optString("fx_dizhi"));

			course.setFx_dianhua(jo_course.optString("fx_dianhua"));

			course.setFeiyong(jo_course.optString("feiyong"));

			course.setKbqk(jo_course.optString("kbqk"));
			
			course.setZsqk(jo_course.optString("zsqk"));
			
			// Two more fields than the list parser: the extra description goes into other.
			course.setOther(jo_course.optString("diy_shuoming"));
			
			// Collect flag as an int; absent or non-numeric values give 0.
			course.setIs_collect(jo_course.optInt("is_shoucang"));
			
			return course;
		}

	}

	public static String[] paseExamClass(byte[] data) throws Exception {
		String json = new String(data);
		JSONObject obj_all = new JSONObject(json);
		JSONArray arr = obj_all.optJSONArray("data");

		String[] s = new String[arr.length()];
		for (int i = 0; i < arr.length(); i++) {
			s[i] = arr.getString(i);
		}
		return s;
	}

	public static String paseCollect(byte[] data) throws Exception {
		String json = new String(data);

		JSONObject obj_all = new JSONObject(json);
		// The code is returned as text for the caller to compare; it is not checked here.
		String code = obj_all.getString("code");
		return code;
	}

	public static String paseShoppingCar(byte[] data) throws Exception {
		String json = new String(data);

		JSONObject obj_all = new JSONObject(json);

		// Returns "data" as text, whatever the code says.
		String return_data = obj_all.getString("data");
		return return_data;
	}

	public static String paseCount(byte[] data) throws Exception {
		String json = new String(data);
		JSONObject obj_all = new JSONObject(json);
		String return_data = obj_all.getString("data");

		// "data" is parsed again as JSON and must contain "p_sum", or getString throws.
		JSONObject obj_data = new JSONObject(return_data);
		String count = obj_data.getString("p_sum");
		return count;
	}

	public static String parseOpinion(byte[] data) throws Exception {

		String json = new String(data);
		JSONObject obj_all = new JSONObject(json);
		// Returns "data" as text with no check of the code.
		String return_data = obj_all.getString("data");

		return return_data;
	}

	public static List<Course> paseCollectList(byte[] data) throws Exception {
		String json = new String(data);
		JSONObject obj_all = new JSONObject(json);

		int code = obj_all.getInt("code");
		if (code == 0) {
			return null;
		} else {
			// Fills a smaller set of Course fields than paseCourseList and adds km.
			JSONArray arr = obj_all.optJSONArray("data");

			List<Course> list = new ArrayList<Course>();
			for (int i = 0; i < arr.length(); i++) {
				Course course = new Course();
				JSONObject jo_course = arr.getJSONObject(i);

				course.setAid(jo_course.optString("aid"));

				course.setTitle(jo_course.optString("title"));

				course.setBc(jo_course.optString("bc"));

				course.setBx(jo_course.optString("bx"));

				course.setSksj(jo_course.optString("sksj"));

				course.setKcdd(jo_course.optString("kcdd"));

				course.setXs(jo_course.optString("xs"));

				course.setFeiyong(jo_course.optString("feiyong"));

				course.setKbqk(jo_course.optString("kbqk"));
				
				course.setZsqk(jo_course.optString("zsqk"));
				
				course.setKm(jo_course.optString("km"));
				
				course.setKksj(jo_course.optString("kksj"));
				
				list.add(course);
			}

			return list;
		}

	}

	public static List<Course> paseCarList(byte[] data) throws Exception {
		String json = new String(data);
		JSONObject obj_all = new JSONObject(json);

		int code = obj_all.getInt("code");
		if (code == 0) {
			return null;
		} else {
			JSONArray arr = obj_all.optJSONArray("data");

			List<Course> list = new ArrayList<Course>();
			for (int i = 0; i < arr.length(); i++) {
				Course course = new Course();
				JSONObject jo_course = arr.getJSONObject(i);

				course.setAid(jo_course.optString("aid"));

				course.setTitle(jo_course.optString("title"));

				course.setBb(jo_course.optString("bb"));

				course.setBc(jo_course.optString("bc"));

				course.setSksj(jo_course.optString("sksj"));

				course.setKcdd(jo_course.optString("kcdd"));

				// The cart's "xf" value is stored in the feiyong field.
				course.setFeiyong(jo_course.optString("xf"));

				course.setKm(jo_course.optString("km"));

				list.add(course);
			}

			return list;
		}

	}
	
	public static Order paserOrder(byte[] data) throws Exception{
		String key = "PLACEHOLDER_3DES_KEY_24B";
		Order order = new Order();
		// The body is hex text: it is turned into bytes, decrypted with TripleDES, decoded as
		// URL-encoded text and only then parsed.
		byte[] c = TripleDES.hex2byte(new String(data));
		byte[] d = TripleDES.decrypt(c, key.getBytes());

		String s_all = URLDecoder.decode(new String(d));
		JSONObject obj_all = new JSONObject(s_all);
		int code = obj_all.getInt("code");
		// For order responses only code 1 means success; any other code puts the "data" text into
		// error and leaves the other fields unset.
		if(code==1)
		{
			JSONObject obj_data = obj_all.getJSONObject("data");
			String oid = obj_data.optString("oid");
			String priceCount = obj_data.optString("priceCount");
			int cartcount = obj_data.optInt("cartcount");
			String psfangshi = obj_data.optString("psfangshi");
			
			JSONArray arrKecheng = obj_data.getJSONArray("kecheng");
			// One title per entry of "kecheng", in array order; each entry must be a JSON object,
			// or the cast fails.
			String[] title = new String[arrKecheng.length()];
			for (int i = 0; i < arrKecheng.length(); i++) {
				JSONObject obj_kecheng = (JSONObject) arrKecheng
						.get(i);
				title[i] = obj_kecheng.optString("title");
			}
			
			JSONObject obj_userinfo = obj_data.getJSONObject("userinfo");
			String truename = obj_userinfo.optString("truename");
			String sex = obj_userinfo.optString("sex");
			String idcard = obj_userinfo.optString("idcard");
			String tel = obj_userinfo.optString("tel");
			String email = obj_userinfo.optString("email");
			
			
			// An empty error marks success, so callers can test error instead of the code.
			order.setError("");
			order.setOid(oid);
			order.setPriceCount(priceCount);
			order.setCartcount(cartcount);
			order.setTitle(title);
			order.setPsfangshi(psfangshi);
			order.setTruename(truename);
			order.setSex(sex);
			order.setIdcard(idcard);
			order.setTel(tel);
			order.setEmail(email);
			
		}else
		{
			String error = obj_all.optString("data");
			order.setError(error);
		}
		
		return order;
	}
	
	public static Order paserOrder2(byte[] data) throws Exception{
		String key = "PLACEHOLDER_3DES_KEY_24B";
		Order order = new Order();
		byte[] c = TripleDES.hex2byte(new String(data));
		byte[] d = TripleDES.decrypt(c, key.getBytes());

		String s_all = URLDecoder.decode(new String(d));
		JSONObject obj_all = new JSONObject(s_all);
		int code = obj_all.getInt("code");
		if(code==1)
		{
			JSONObject obj_data = obj_all.getJSONObject("data");
			String oid = obj_data.optString("oid");
			String priceCount = obj_data.optString("priceCount");
			
			String psfangshi = obj_data.optString("psfangshi");
			
			JSONArray arrKecheng = obj_data.getJSONArray("kecheng");
			// Three parallel arrays share one index per course: title[i], kcdd[i] and sksj[i]
			// describe the same entry.
			String[] title = new String[arrKecheng.length()];
			
			
			String[] kcdd=new String[arrKecheng.length()];
			String[] sksj=new String[arrKecheng.length()];
			
			for (int i = 0; i < arrKecheng.length(); i++) {
				JSONObject obj_kecheng = (JSONObject) arrKecheng
						.get(i);
				title[i] = obj_kecheng.optString("title");
				kcdd[i]=obj_kecheng.optString("kcdd");
				sksj[i]=obj_kecheng.optString("sksj");
			}
			
			
			order.setError("");
			order.setOid(oid);
			order.setPriceCount(priceCount);
			order.setTitle(title);
			order.setKcdd(kcdd);
			order.setSksj(sksj);
			order.setPsfangshi(psfangshi);
			
		}else
		{
			String error = obj_all.optString("data");
			order.setError(error);
		}
		
		return order;
	}
	
	public static List<Order2> paserOrderList(byte[] data) throws Exception{
		// The list is created before decryption, so a failure code returns it empty rather than
		// null.
		List<Order2> order2s=new ArrayList<Order2>();
		
		String key = "PLACEHOLDER_3DES_KEY_24B";
		byte[] c = TripleDES.hex2byte(new String(data));
		byte[] d = TripleDES.decrypt(c, key.getBytes());

		String s_all = URLDecoder.decode(new String(d));
		JSONObject obj_all = new JSONObject(s_all);
		int code = obj_all.getInt("code");
		if(code==1)
		{
			JSONArray arr = obj_all.getJSONArray("data");
			// Each array element becomes one Order2 with only id, state, total and time.
			for (int i = 0; i < arr.length(); i++) {
				Order2 order2=new Order2();
				JSONObject object=arr.getJSONObject(i);
				order2.setOid(object.optString("oid"));
				order2.setState(object.optString("state"));
				order2.setPriceCount(object.optString("priceCount"));
				order2.setStime(object.optString("stime"));
				order2s.add(order2);
			}
			return order2s;
		}else
		{
			return order2s;
		}
		
	}
	
	public static OrderDetails paserOrderDetails(byte[] data) throws Exception{
		OrderDetails orderDetails=new OrderDetails();
		String key = "PLACEHOLDER_3DES_KEY_24B";
		byte[] c = TripleDES.hex2byte(new String(data));
		byte[] d = TripleDES.decrypt(c, key.getBytes());

		String s_all = URLDecoder.decode(new String(d));
		JSONObject obj_all = new JSONObject(s_all);
		int code = obj_all.getInt("code");
		// Any code other than 1 stores the "data" text as the error and sets nothing else.
		if(code!=1)
		{
			orderDetails.setError(obj_all.optString("data"));
		}else
		{
			JSONObject obj_data = obj_all.getJSONObject("data");
			// An empty error marks success, as in paserOrder.
			orderDetails.setError("");
			orderDetails.setOid(obj_data.optString("oid"));
			orderDetails.setState(obj_data.optString("state"));
			orderDetails.setPriceCount(obj_data.optString("priceCount"));
			orderDetails.setPaytype(obj_data.optString("paytype"));
			orderDetails.setConsignee(obj_data.optString("consignee"));
			orderDetails.setTel(obj_data.optString("tel"));
			orderDetails.setEmail(obj_data.optString("email"));
			orderDetails.setStime(obj_data.optString("stime"));
			JSONArray array=obj_data.getJSONArray("kecheng");
			// Each course field lists all the order's courses in turn.
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj_kc=array.getJSONObject(i);
				orderDetails.setAid(join(orderDetails.getAid(), obj_kc.optString("aid")));
				orderDetails.setTitle(join(orderDetails.getTitle(), obj_kc.optString("title")));
				orderDetails.setSksj(join(orderDetails.getSksj(), obj_kc.optString("sksj")));
				orderDetails.setBc(join(orderDetails.getBc(), obj_kc.optString("bc")));
				// The course's "kcdd" value is stored through setKcbb.
				orderDetails.setKcbb(join(orderDetails.getKcbb(), obj_kc.optString("kcdd")));
			}
		}
		return orderDetails;
	}
	
	// the earlier courses' value, if any, then this course's, joined by "；"
	private static String join(String earlier, String value) {
		// A null earlier value means no course yet, so the first value stands alone; "A" then "B"
		// gives "A；B", and a third value "C" gives "A；B；C".
		return earlier == null ? value : earlier + "；" + value;
	}
	
	
	public static String paserDelOrder(byte[] data) throws Exception{
		String key = "PLACEHOLDER_3DES_KEY_24B";
		byte[] c = TripleDES.hex2byte(new String(data));
		byte[] d = TripleDES.decrypt(c, key.getBytes());

		String s_all = URLDecoder.decode(new String(d));
		JSONObject obj_all = new JSONObject(s_all);
		// Unlike the other order parsers, the code is never checked; "data" is returned as text,
		// or an empty string when absent.
		String values=obj_all.optString("data");
		return values;
	}
	
}
