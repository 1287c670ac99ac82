// Stand-in replacement for the shop's web API (and its register/login service), used by the tests
// and the start command. The app reaches it as its HTTP proxy; data comes from data.json beside it.
package stubserver;

import com.melnono.melnono_shop.utils.TripleDES;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.*;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {
	static final byte[] KEY = "PLACEHOLDER_3DES_KEY_24B".getBytes();
	static JSONObject data, schools, ads;
	static final Map<String, JSONObject> courses = new LinkedHashMap<>(), users = new LinkedHashMap<>();
	static final Map<String, Set<String>> collects = new HashMap<>(), carts = new HashMap<>();
	static final List<JSONObject> orders = new ArrayList<>();
	static final List<JSONObject> opinions = new ArrayList<>();
	static HttpServer server;
	static int seq;

	public static synchronized void start(int port) throws Exception {
		if (server != null) return;
		InputStream in = StubServer.class.getResourceAsStream("data.json");
		if (in == null) in = new FileInputStream("stubs/server/stubserver/data.json");
		data = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		in.close();
		schools = data.getJSONObject("schools");
		ads = data.getJSONObject("ads");
		JSONArray fields = data.getJSONArray("fields"), rows = data.getJSONArray("courses");
		String today = now("yyyy-MM-dd");
		for (int i = 0; i < rows.length(); i++) {
			JSONArray r = rows.getJSONArray(i);
			JSONObject c = new JSONObject();
			for (int j = 0; j < fields.length(); j++) c.put(fields.getString(j), r.get(j));
			// start dates lie in the coming year, so they stay later than the date picker's minimum, today
			c.put("kksj", (Calendar.getInstance().get(Calendar.YEAR) + 1) + c.getString("kksj").substring(4));
			JSONArray s = schools.getJSONArray(c.getString("fx")), t = data.getJSONObject("bbinfo").getJSONArray(c.getString("bb"));
			c.put("fx_dizhi", s.get(0)).put("fx_dianhua", s.get(1)).put("fx_zuobiao", s.get(2)).put("sqfx", c.get("fx")).put("xf", c.get("feiyong"));
			c.put("kcts", t.get(0)).put("kcsm", t.get(1)).put("kbqk", c.getString("kksj").compareTo(today) > 0 ? "未开班" : "已开班");
			c.put("diy_shuoming", "<p><b>" + c.get("title") + "</b></p><p>" + c.get("fx") + "，" + c.get("kcdd") + "</p><p>开课时间："
					+ c.get("kksj") + "，共" + c.get("xs") + "学时，学费<font color=\"#cd2626\">¥" + c.get("feiyong") + "</font></p>");
			courses.put(c.getString("aid"), c);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", StubServer::handle);
		server.start();
	}

	static synchronized void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath(), name = path.substring(path.lastIndexOf('/') + 1);
			String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
			byte[] out = null;
			String type = "text/html; charset=utf-8";
			if (path.contains("/images/")) {
				out = image(name);
				type = "image/png";
			} else {
				String answer = answer(name, body);
				if (answer != null) out = answer.getBytes("UTF-8");
			}
			if (out == null) {
				ex.sendResponseHeaders(404, -1);
			} else {
				ex.getResponseHeaders().set("Content-Type", type);
				ex.sendResponseHeaders(200, out.length);
				ex.getResponseBody().write(out);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try { ex.sendResponseHeaders(500, -1); } catch (Exception ignored) { }
		}
		ex.close();
	}

	static String answer(String name, String body) throws Exception {
		Map<String, String> f = form(body);
		String user = param(f, "username"), aid = param(f, "aid"), act = param(f, "act");
		switch (name) {
		case "reg.php": case "login.php":
			Map<String, String> u = form(new String(TripleDES.decrypt(TripleDES.hex2byte(body.trim()), KEY), "UTF-8"));
			return enc(name.equals("reg.php") ? register(u) : login(u));
		case "head.php": {
			JSONObject d = new JSONObject();
			for (String area : keys(ads)) {
				JSONArray a = ads.getJSONArray(area);
				d.put(area, json("ad_title", a.get(0), "ad_image_url", a.get(1), "ad_bclist", a.get(3)));
			}
			return json("code", 1, "data", d).toString();
		}
		case "adlist.php": {
			JSONArray a = ads.optJSONArray(param(f, "area"));
			List<JSONObject> l = new ArrayList<>();
			if (a != null) for (String bc : a.getString(3).split(",")) for (JSONObject c : courses.values()) if (c.getString("bc").equals(bc)) l.add(c);
			return list(l);
		}
		case "count.php":
			return json("code", 1, "data", json("p_sum", set(carts, user).size() + "")).toString();
		case "schoolinfos.php": {
			JSONObject d = new JSONObject();
			for (String s : keys(schools)) {
				JSONArray a = schools.getJSONArray(s);
				d.put(s, json("skdd", a.get(3), "lxdz", json("fx_dizhi", a.get(0), "fx_dianhua", a.get(1), "fx_zuobiao", a.get(2))));
			}
			return json("version", data.getString("version"), "data", d).toString();
		}
		case "classinfos.php": {
			JSONArray s = schools.optJSONArray(param(f, "fx")), d = new JSONArray();
			JSONArray bb = s == null ? new JSONArray() : s.length() > 4 ? s.getJSONArray(4) : data.getJSONArray("bb");
			for (int i = 0; i < bb.length(); i++)
				if (!param(f, "flag").equals("hljs") || strs(data.getJSONArray("hljs")).contains(bb.getString(i))) d.put(bb.get(i));
			return json("code", 1, "data", d).toString();
		}
		case "examclass.php":
			return json("code", 1, "data", data.get("bx")).toString();
		case "coursebycondition.php": {
			List<JSONObject> l = new ArrayList<>();
			int from = day(param(f, "stime")), to = day(param(f, "etime"));
			for (JSONObject c : courses.values()) {
				boolean ok = (from < 0 || day(c.getString("kksj")) >= from) && (to < 0 || day(c.getString("kksj")) <= to);
				for (String k : new String[] { "fx", "skdd", "bb", "bx", "km" }) ok &= param(f, k).isEmpty() || param(f, k).equals(c.getString(k));
				if (ok) l.add(c);
			}
			String by = param(f, "orderby");
			Comparator<JSONObject> cmp = by.equals("xs") || by.equals("xf")
					? Comparator.comparingDouble(c -> c.optDouble(by.equals("xs") ? "xs" : "feiyong"))
					: Comparator.comparing(c -> c.optString(by.equals("kksj") ? "kksj" : "sxsj"));
			l.sort(param(f, "orderway").equals("desc") ? cmp.reversed() : cmp);
			return list(page(l, f));
		}
		case "coursebykeyword.php": {
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject c : courses.values()) if (!param(f, "keyword").isEmpty() && c.getString("title").contains(param(f, "keyword"))) l.add(c);
			return list(l);
		}
		case "coursedetails.php": {
			JSONObject c = courses.get(aid);
			if (c == null) return json("code", 0).toString();
			return json("code", 1, "data", out(c).put("is_shoucang", set(collects, user).contains(aid) ? 1 : 0)).toString();
		}
		case "collect.php": {
			Set<String> s = set(collects, user);
			if (act.equals("add")) return json("code", !courses.containsKey(aid) ? "0" : s.add(aid) ? "1" : "2").toString();
			if (act.equals("del")) return json("code", s.remove(aid) ? "1" : "0").toString();
			return list(courses(s));
		}
		case "shoppingcart.php": {
			Set<String> s = set(carts, user);
			if (act.equals("add")) {
				if (!courses.containsKey(aid)) return json("code", 0, "data", "课程不存在").toString();
				return json("code", 1, "data", s.add(aid) ? "已成功加入购物车！" : "该课程已在购物车中，无需重复添加！").toString();
			}
			if (act.equals("del")) return (s.remove(aid) ? json("code", 1, "data", "删除成功！") : json("code", 0, "data", "购物车中没有该课程")).toString();
			return list(courses(s));
		}
		case "order.php":
			return enc(order(act, f));
		case "mycourses.php": {
			Set<String> s = new LinkedHashSet<>();
			for (JSONObject od : orders) if (od.getString("username").equals(user) && od.getBoolean("submitted")) s.addAll(aids(od));
			return list(courses(s));
		}
		case "opinion.php":
			if (act.equals("list")) return json("code", 1, "data", new JSONArray(opinions)).toString();
			if (param(f, "opinion").isEmpty()) return json("code", 0, "data", "意见不能为空").toString();
			opinions.add(json("username", user, "opinion", param(f, "opinion"), "time", now("yyyy-MM-dd HH:mm:ss")));
			return json("code", 1, "data", "提交成功，感谢您的宝贵意见！").toString();
		}
		return null;
	}

	static JSONObject register(Map<String, String> u) throws Exception {
		String name = param(u, "username"), email = param(u, "useremail");
		String code = name.length() < 6 ? "-2" : !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? "-3"
				: !param(u, "password").equals(param(u, "repassword")) ? "-4" : users.containsKey(name) ? "-5" : null;
		for (JSONObject x : users.values()) if (code == null && x.getString("email").equalsIgnoreCase(email)) code = "-6";
		if (code != null) return json("error", json("returncode", code));
		users.put(name, json("userid", (10001 + users.size()) + "", "username", name, "password", param(u, "password"), "email", email));
		return login(u);
	}

	static JSONObject login(Map<String, String> u) throws Exception {
		JSONObject x = users.get(param(u, "username"));
		if (x == null || !x.getString("password").equals(param(u, "password"))) return json("error", json("returncode", "-1"));
		return json("user", json("userid", x.get("userid"), "username", x.get("username")));
	}

	static JSONObject order(String act, Map<String, String> f) throws Exception {
		String user = param(f, "username");
		JSONObject od = null;
		for (JSONObject x : orders) if (x.getString("oid").equals(param(f, "oid"))) od = x;
		if (act.equals("creatorder")) {
			List<String> a = new ArrayList<>();
			for (int i = 0; f.containsKey("aid[" + i + "]"); i++) a.add(param(f, "aid[" + i + "]"));
			if (user.isEmpty()) return json("code", 0, "data", "请先登录");
			if (a.isEmpty()) return json("code", 0, "data", "请选择要购买的课程");
			if (!courses.keySet().containsAll(a)) return json("code", 0, "data", "所选课程不存在或已下架");
			JSONObject info = json("truename", "", "sex", "", "idcard", "", "tel", "", "email", "");
			for (JSONObject x : orders) if (x.getString("username").equals(user) && x.getBoolean("submitted")) info = x;
			int sum = 0;
			JSONArray kc = new JSONArray();
			for (String id : a) {
				sum += courses.get(id).getInt("feiyong");
				kc.put(json("title", courses.get(id).get("title")));
			}
			od = json("oid", now("yyyyMMdd") + String.format("%04d", ++seq), "username", user, "aid", new JSONArray(a), "priceCount", sum + "",
					"stime", now("yyyy-MM-dd HH:mm:ss"), "state", "0", "submitted", false);
			orders.add(od);
			JSONObject ui = new JSONObject();
			for (String k : new String[] { "truename", "sex", "idcard", "tel", "email" }) ui.put(k, info.optString(k));
			return json("code", 1, "data", json("oid", od.get("oid"), "priceCount", od.get("priceCount"), "cartcount", a.size(),
					"psfangshi", data.get("psfangshi"), "kecheng", kc, "userinfo", ui));
		}
		if (act.equals("orderlist")) {
			List<JSONObject> l = new ArrayList<>();
			for (int i = orders.size() - 1; i >= 0; i--) {
				JSONObject x = orders.get(i);
				if (x.getString("username").equals(user) && x.getBoolean("submitted") && (param(f, "state").isEmpty() || param(f, "state").equals(x.getString("state"))))
					l.add(json("oid", x.get("oid"), "state", state(x), "priceCount", x.get("priceCount"), "stime", x.get("stime")));
			}
			l = page(l, f);
			return l.isEmpty() ? json("code", 0) : json("code", 1, "data", new JSONArray(l));
		}
		if (od == null) return json("code", 0, "data", "订单不存在");
		if (act.equals("addorder")) {
			if (!od.getString("username").equals(user)) return json("code", 0, "data", "订单不存在");
			if (od.getString("state").equals("1")) return json("code", 0, "data", "订单已付款");
			String v = f.get("truename");
			od.put("truename", v == null ? "" : URLDecoder.decode(v, "GBK")).put("tel", param(f, "tel")).put("email", param(f, "email"))
					.put("idcard", param(f, "idcard")).put("submitted", true);
			JSONArray kc = new JSONArray();
			for (JSONObject c : courses(aids(od))) kc.put(json("title", c.get("title"), "kcdd", c.get("kcdd"), "sksj", c.get("sksj")));
			set(carts, user).removeAll(aids(od));
			return json("code", 1, "data", json("oid", od.get("oid"), "priceCount", od.get("priceCount"), "psfangshi", data.get("psfangshi"), "kecheng", kc));
		}
		if (act.equals("orderdetails")) {
			JSONArray kc = new JSONArray();
			for (JSONObject c : courses(aids(od))) kc.put(json("aid", c.get("aid"), "title", c.get("title"), "sksj", c.get("sksj"), "bc", c.get("bc"), "kcdd", c.get("kcdd")));
			return json("code", 1, "data", json("oid", od.get("oid"), "state", state(od), "priceCount", od.get("priceCount"), "paytype", "在线支付",
					"consignee", od.optString("truename"), "tel", od.optString("tel"), "email", od.optString("email"), "stime", od.get("stime"), "kecheng", kc));
		}
		if (act.equals("delorder")) {
			if (od.getString("state").equals("1")) return json("data", "订单已付款，不能取消");
			orders.remove(od);
			return json("data", "取消成功");
		}
		if (act.equals("pay")) {
			od.put("state", "1");
			return json("code", 1, "data", "支付成功");
		}
		return json("code", 0, "data", "未知操作");
	}

	static String state(JSONObject od) throws Exception {
		return od.getString("state").equals("1") ? "已付款" : "待付款";
	}

	static JSONObject out(JSONObject c) throws Exception {
		int n = 0;
		for (JSONObject od : orders) if (od.getBoolean("submitted") && aids(od).contains(c.getString("aid"))) n++;
		return new JSONObject(c.toString()).put("zsqk", n >= c.getInt("zsrs") ? "已满员" : "剩余" + (c.getInt("zsrs") - n) + "席");
	}

	static String list(List<JSONObject> l) throws Exception {
		if (l.isEmpty()) return json("code", 0).toString();
		JSONArray a = new JSONArray();
		for (JSONObject c : l) a.put(out(c));
		return json("code", 1, "data", a).toString();
	}

	// the page that startIndex and maxNumber ask for
	static List<JSONObject> page(List<JSONObject> l, Map<String, String> f) throws Exception {
		int start = Integer.parseInt(param(f, "startIndex", "0")), max = Integer.parseInt(param(f, "maxNumber", "10"));
		return l.subList(Math.min(start, l.size()), Math.min(start + max, l.size()));
	}

	static List<JSONObject> courses(Collection<String> aids) {
		List<JSONObject> l = new ArrayList<>();
		for (String id : aids) if (courses.containsKey(id)) l.add(courses.get(id));
		return l;
	}

	static List<String> aids(JSONObject od) throws Exception {
		return strs(od.getJSONArray("aid"));
	}

	static List<String> strs(JSONArray a) throws Exception {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) l.add(a.getString(i));
		return l;
	}

	static Set<String> set(Map<String, Set<String>> m, String user) {
		if (!m.containsKey(user)) m.put(user, new LinkedHashSet<String>());
		return m.get(user);
	}

	static byte[] image(String name) throws Exception {
		for (String area : keys(ads)) {
			JSONArray a = ads.getJSONArray(area);
			if (!a.getString(1).endsWith("/" + name)) continue;
			BufferedImage img = new BufferedImage(480, 200, BufferedImage.TYPE_INT_RGB);
			Graphics g = img.getGraphics();
			g.setColor(new Color(Integer.parseInt(a.getString(2), 16)));
			g.fillRect(0, 0, 480, 200);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ImageIO.write(img, "png", bos);
			return bos.toByteArray();
		}
		return null;
	}

	static String enc(JSONObject json) throws Exception {
		return TripleDES.byte2hex(TripleDES.encrypt(URLEncoder.encode(json.toString(), "UTF-8").getBytes("UTF-8"), KEY));
	}

	static Map<String, String> form(String body) {
		Map<String, String> m = new HashMap<>();
		for (String pair : body.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) m.putIfAbsent(pair.substring(0, i), pair.substring(i + 1));// a repeated field keeps the sender's first value
		}
		return m;
	}

	static String param(Map<String, String> f, String k, String... def) throws Exception {
		String v = f.get(k);
		return v == null || v.isEmpty() ? (def.length > 0 ? def[0] : "") : URLDecoder.decode(v, "UTF-8");
	}

	// yyyy-M-d in any spelling (2027-3-01) as yyyyMMdd; -1 when empty
	static int day(String s) {
		String[] a = s.split("\\D+");
		return a.length < 3 ? -1 : Integer.parseInt(a[0]) * 10000 + Integer.parseInt(a[1]) * 100 + Integer.parseInt(a[2]);
	}

	static List<String> keys(JSONObject o) {
		List<String> l = new ArrayList<>();
		for (Iterator<String> it = o.keys(); it.hasNext();) l.add(it.next());
		return l;
	}

	static JSONObject json(Object... kv) throws Exception {
		JSONObject j = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
		return j;
	}

	static String now(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}
}
