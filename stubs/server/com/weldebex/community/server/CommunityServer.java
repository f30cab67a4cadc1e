/*
 * Stand-in for the community server the app talks to (JDK HttpServer + Gson), for tests and for
 * running the app by hand. State lives in memory, seeded from stubs/server/seed.json on every
 * start(); everything else is computed from that state and the request.
 *
 * Start it alone, from the project root (listens where request_server_site in
 * src/main/res/values/strings.xml points, 127.0.0.1:18080, until stopped):
 *   mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt \
 *     && java -cp target/test-classes:$(cat target/cp.txt) com.weldebex.community.server.CommunityServer
 *
 * Seed facts (ids are the seed's):
 *  - accounts (password 123456 for all, stored as MD5 e10adc3949ba59abbe56e057f20f883e):
 *    1 zhangsan (张三, checked in to community 1, owns merchant 1 老王饺子馆, no real-name record),
 *    2 lisi (李四, real-name approved so VerifyState "1", owns merchant 2), 3 wangwu (王五).
 *    AuthCodes are made at start: read them from a login or from users.
 *  - cities: "1" 广州市, "2" 深圳市; communities: 1 阳光花园 and 2 翠湖苑 (广州市), 3 海景湾 (深圳市).
 *  - channels: 1 美食, 2 超市, 3 家政, 4 维修. merchants: 1 老王饺子馆 (美食, community 1, zhangsan),
 *    2 好又多超市 (超市, community 1, lisi), 3 阿姨家政 (家政, community 1, no coordinates),
 *    4 湘味小厨 (美食, community 2).
 *  - promotions of merchant 1: 1 周末饺子八折 (approved), 2 新品试吃 (pending); merchant 2: 3 满百减十.
 *  - comments of merchant 1: 1 lisi 5分 (with a picture and a merchant reply), 2 wangwu 3分,
 *    3 wangwu 1分; merchant 2: 4 zhangsan 4分. Comment types: 0 all, 1 good (>=4), 2 middling
 *    (>=2 and <4), 3 bad (<2).
 *  - phone numbers of community 1: 1 物业服务中心 (zhangsan, approved), 2 小区保安室 (zhangsan,
 *    pending), 3 社区医院 (lisi, approved); community 2: 4 翠湖苑物业.
 *  - carousel: 社区春节联欢会 (links to Page/Spring.html on this server), 物业缴费通知 (no link, detail text).
 *  - post classes: 1 二手闲置, 2 邻里互助, 3 宠物天地. Post types: 1 forum, 2 notice (公告),
 *    4 work permit (办事办证), 5 news (首页资讯). Community 1 posts: news 1,2; notices 3, 4 (State "0");
 *    work permit 5,6; forum 7 (zhangsan, class 1, two replies), 8 (class 2), 9 (class 3);
 *    community 2: news 10. Reply 3 (zhangsan) is on notice 3.
 *  - version: VersionNumber "1.1" (the app is 1.0); its Url Download/Community.apk is a small file in pages.
 *    With no version recorded, CheckVersion answers with empty data.
 * Paging: pageIndex starts at 1. Refusals: status 1 with a message.
 */
package com.weldebex.community.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class CommunityServer {
	/** The site root the app is pointed at: the request_server_site setting in res/values/strings.xml. */
	public static final String SITE = siteSetting();
	public static final int PORT = java.net.URI.create(SITE).getPort();

	private static String siteSetting() {
		try {
			String xml = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), StandardCharsets.UTF_8);
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"request_server_site\">([^<]+)<").matcher(xml);
			if (!m.find()) {
				throw new IllegalStateException("no request_server_site in strings.xml");
			}
			return m.group(1);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static CommunityServer current;

	// ---- state (public so tests can look at what the server holds) ----
	public static class User {
		public int Id;
		public String Name, PassWord, RealName, GenderName, Birthday, MobileNumber, Email, QQEmail, SinaAccount,
				Nickname, State, RejectiveReason, UserIcon, AuthCode;
		public List<Integer> Communities = new ArrayList<>();
		/** third-party type ("qq", "sinaweibo") to uid */
		public Map<String, String> ThirdParty = new HashMap<>();
	}

	public static class Auth {
		public int VerifiedId, UserId, STATE;
		public String RealName, Mobile, IdCard, Address, RejectiveReason;
	}

	public static class City {
		public String CityId, CityName;
	}

	public static class Community {
		public int CommunityId;
		public String CityId, CommunityName;
		public double Longitude, Latitude;
	}

	public static class Channel {
		public int ChannelId;
		public String ChannelName, ImageURL;
	}

	public static class Merchant {
		public int MerchantId, OwnerId, CommunityId, ChannelId;
		public String MerchantName, Logo, Summary, Phone, Address, CreatedDate;
		public double Score, Longitude, Latitude;
	}

	/** State 1 approved, 0 pending. */
	public static class Promotion {
		public int Id, MerchantId, State;
		public String Name, Content, Image, CreatedDate, ModifiedDate;
	}

	public static class Comment {
		public int Id, MerchantId, UserId;
		public double Score;
		public String Content, IP, CreatedDate, ModifiedDate, MerchantReply;
		public List<String> Images = new ArrayList<>();
	}

	/** State "1" approved, "0" pending. */
	public static class Phone {
		public int PhoneId, CommunityId, UserId;
		public String PhoneName, ContactName, PhoneNumber, Address, Note, State;
	}

	public static class Carousel {
		public int CarouselType, CommunityId;
		public String Name, Address, PictureUrl, DetailInfo;
	}

	public static class PostClass {
		public int Id;
		public String ClassName;
	}

	/** PostType 1 forum, 2 notice, 4 work permit, 5 news; State "1" current, "0" expired. */
	public static class Post {
		public int PostsId, CommunityId, PostType, ClassId, UserId, ClickCount;
		public String PostsTitle, Content, CreatedDate, State, IP, Port;
	}

	public static class Reply {
		public int Id, PostsId, UserId;
		public String Content, RepDate, IP;
		public List<String> Images = new ArrayList<>();
	}

	public static class Seed {
		public List<User> users = new ArrayList<>();
		public List<Auth> auths = new ArrayList<>();
		public List<City> cities = new ArrayList<>();
		public List<Community> communities = new ArrayList<>();
		public List<Channel> channels = new ArrayList<>();
		public List<Merchant> merchants = new ArrayList<>();
		public List<Promotion> promotions = new ArrayList<>();
		public List<Comment> comments = new ArrayList<>();
		public List<Phone> phones = new ArrayList<>();
		public List<Carousel> carousels = new ArrayList<>();
		public List<PostClass> postClasses = new ArrayList<>();
		public List<Post> posts = new ArrayList<>();
		public List<Reply> replies = new ArrayList<>();
		public Map<String, String> pages = new HashMap<>();
		public Map<String, String> version = new HashMap<>();
	}

	/** Everything the server holds. */
	public final Seed state;
	/** Files served under the site root: seed placeholders, pages and uploads, by path. */
	public final Map<String, byte[]> files = new HashMap<>();
	/** The address (path and query) of each request received, in order. */
	public final List<String> requested = java.util.Collections.synchronizedList(new ArrayList<>());

	private final HttpServer http;
	private final Map<String, Handler> routes = new HashMap<>();

	interface Handler {
		Object handle(Req r);
	}

	static class Refused extends RuntimeException {
		Refused(String message) {
			super(message);
		}
	}

	/** Parameters from the query and the body (form or multipart); files from multipart parts. */
	static class Req {
		final Map<String, String> p = new HashMap<>();
		final Map<String, byte[]> files = new HashMap<>();
		final Map<String, String> fileNames = new HashMap<>();

		String s(String k) {
			String v = p.get(k);
			return v == null ? "" : v.trim();
		}

		int i(String k) {
			try {
				return Integer.parseInt(s(k));
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		double d(String k) {
			try {
				return Double.parseDouble(s(k).replace(',', '.'));
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		List<String> images() {
			List<String> l = new ArrayList<>();
			for (int n = 1; n <= 9; n++) {
				String v = s("Image" + n);
				if (v.length() > 0) {
					l.add(stripSite(v));
				}
			}
			return l;
		}
	}

	// ---- life cycle ----

	/** Starts a fresh server on the configured port, stopping the previous one. */
	public static synchronized CommunityServer start() {
		if (current != null) {
			current.stop();
		}
		try {
			current = new CommunityServer(System.getProperty("community.seed", "stubs/server/seed.json"));
		} catch (IOException e) {
			throw new IllegalStateException("community server stand-in did not start", e);
		}
		current.http.start();
		return current;
	}

	public void stop() {
		http.stop(0);
		synchronized (CommunityServer.class) {
			if (current == this) {
				current = null;
			}
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("community server stand-in on " + SITE);
		Thread.currentThread().join();
	}

	private CommunityServer(String seedPath) throws IOException {
		try (Reader in = Files.newBufferedReader(Paths.get(seedPath), StandardCharsets.UTF_8)) {
			state = GSON.fromJson(in, Seed.class);
		}
		for (User u : state.users) {
			u.AuthCode = newCode();
		}
		for (Channel c : state.channels) placeholder(c.ImageURL);
		for (Merchant m : state.merchants) placeholder(m.Logo);
		for (Promotion p : state.promotions) placeholder(p.Image);
		for (Carousel c : state.carousels) placeholder(c.Address);
		for (Comment c : state.comments) c.Images.forEach(this::placeholder);
		for (Reply r : state.replies) r.Images.forEach(this::placeholder);
		state.pages.forEach((k, v) -> files.put(k, v.getBytes(StandardCharsets.UTF_8)));
		routes();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		http.createContext("/", this::serve);
	}

	// ---- helpers ----

	static Map<String, Object> m(Object... kv) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put((String) kv[i], kv[i + 1]);
		}
		return map;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String newCode() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	static String abs(String path) {
		return path == null || path.isEmpty() || path.startsWith("http") ? (path == null ? "" : path) : SITE + path;
	}

	static String stripSite(String v) {
		return v.startsWith(SITE) ? v.substring(SITE.length()) : v;
	}

	static String score(double s) {
		return s == Math.floor(s) ? String.valueOf((int) s) : String.format("%.1f", s).replace(',', '.');
	}

	static <T> int next(List<T> l, ToIntFunction<T> id) {
		return l.stream().mapToInt(id).max().orElse(0) + 1;
	}

	static <T> T find(List<T> l, Predicate<T> p, String missing) {
		for (T t : l) {
			if (p.test(t)) {
				return t;
			}
		}
		throw new Refused(missing);
	}

	static <T> List<T> where(List<T> l, Predicate<T> p) {
		return l.stream().filter(p).collect(Collectors.toList());
	}

	/** One page of a list: pageIndex starts at 1. */
	static <T> List<T> page(List<T> l, Req r) {
		int size = r.i("pageSize") > 0 ? r.i("pageSize") : 20;
		int from = (Math.max(r.i("pageIndex"), 1) - 1) * size;
		return from >= l.size() ? new ArrayList<>() : new ArrayList<>(l.subList(from, Math.min(l.size(), from + size)));
	}

	static void need(boolean ok, String message) {
		if (!ok) {
			throw new Refused(message);
		}
	}

	static boolean has(String text, String keyword) {
		return keyword.isEmpty() || (text != null && text.contains(keyword));
	}

	static void putImages(Map<String, Object> map, List<String> images, boolean absolute) {
		for (int n = 1; n <= 9; n++) {
			String v = n <= images.size() ? images.get(n - 1) : "";
			map.put("Image" + n, absolute ? abs(v) : v);
		}
	}

	/** The account whose id (under idKey) and AuthCode the request carries; refuses otherwise. */
	User login(Req r, String idKey) {
		int id = r.i(idKey);
		String code = r.s("AuthCode");
		for (User u : state.users) {
			if (u.Id == id && u.AuthCode.equals(code)) {
				return u;
			}
		}
		throw new Refused("登录已失效，请重新登录");
	}

	User user(int id) {
		for (User u : state.users) {
			if (u.Id == id) {
				return u;
			}
		}
		return new User();
	}

	String shownName(int userId) {
		User u = user(userId);
		return u.Nickname != null && !u.Nickname.isEmpty() ? u.Nickname : u.Name;
	}

	String verifyState(int userId) {
		return state.auths.stream().anyMatch(a -> a.UserId == userId && a.STATE == 1) ? "1" : "0";
	}

	Merchant ownMerchant(int merchantId, User u) {
		Merchant m = find(state.merchants, x -> x.MerchantId == merchantId, "商户不存在");
		need(m.OwnerId == u.Id, "您不是该商户的管理者");
		return m;
	}

	String store(Req r, String field, String dir) {
		byte[] data = r.files.get(field);
		need(data != null && data.length > 0, "请选择要上传的图片");
		String name = r.fileNames.getOrDefault(field, "");
		String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')).toLowerCase() : ".jpg";
		String path = "Upload/" + dir + "/" + newCode().substring(0, 12) + ext;
		files.put(path, data);
		return path;
	}

	void placeholder(String path) {
		if (path == null || path.isEmpty() || files.containsKey(path)) {
			return;
		}
		BufferedImage img = new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB);
		int rgb = path.hashCode() & 0xffffff;
		for (int x = 0; x < 24; x++) for (int y = 0; y < 24; y++) img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		files.put(path, out.toByteArray());
	}

	// ---- views (field names are the app's serverModel / entity.LoginInfo names) ----

	Map<String, Object> account(User u) {
		return m("Id", u.Id, "Name", u.Name, "PassWord", u.PassWord, "RealName", u.RealName, "GenderName", u.GenderName,
				"Birthday", u.Birthday, "MobileNumber", u.MobileNumber, "Email", u.Email, "QQEmail", u.QQEmail,
				"SinaAccount", u.SinaAccount, "Nickname", u.Nickname, "State", u.State, "IsVerified", verifyState(u.Id),
				"RejectiveReason", u.RejectiveReason, "UserIcon", abs(u.UserIcon), "AuthCode", u.AuthCode);
	}

	Map<String, Object> community(Community c) {
		return m("CommunityId", c.CommunityId, "CommunityName", c.CommunityName, "CityId", c.CityId,
				"Longitude", c.Longitude, "Latitude", c.Latitude);
	}

	String className(Post p) {
		if (p.PostType != 1) {
			return p.PostType == 2 ? "社区公告" : p.PostType == 4 ? "办事办证" : "社区资讯";
		}
		return state.postClasses.stream().filter(c -> c.Id == p.ClassId).map(c -> c.ClassName).findFirst().orElse("");
	}

	Map<String, Object> post(Post p) {
		long replies = state.replies.stream().filter(x -> x.PostsId == p.PostsId).count();
		return m("PostsId", p.PostsId, "PostsTitle", p.PostsTitle, "Content", p.Content, "AuthorName", shownName(p.UserId),
				"CreatedDate", p.CreatedDate, "ReplyCount", String.valueOf(replies), "ClickCount", String.valueOf(p.ClickCount),
				"State", p.State, "VerifyState", verifyState(p.UserId), "PostType", className(p));
	}

	Map<String, Object> reply(Reply x) {
		Map<String, Object> map = m("ReplyId", x.Id, "PostsId", x.PostsId, "UserIcon", abs(user(x.UserId).UserIcon),
				"ReplyUserName", shownName(x.UserId), "Content", x.Content, "RepDate", x.RepDate,
				"VerifyState", verifyState(x.UserId));
		putImages(map, x.Images, false);
		return map;
	}

	Map<String, Object> myReply(Reply x) {
		Post p = find(state.posts, q -> q.PostsId == x.PostsId, "帖子不存在");
		Map<String, Object> map = m("ReplyId", x.Id, "PostsId", p.PostsId, "PostsTitle", p.PostsTitle, "Content", x.Content,
				"RepDate", x.RepDate, "PostType", className(p));
		putImages(map, x.Images, false);
		return map;
	}

	Map<String, Object> merchantItem(Merchant x) {
		return m("MerchantId", x.MerchantId, "MerchantName", x.MerchantName, "Logo", abs(x.Logo), "GroupTitile", x.Summary,
				"CreatedDate", x.CreatedDate, "Longitude", x.Longitude, "Latitude", x.Latitude);
	}

	Map<String, Object> myMerchant(Merchant x) {
		return m("MerchantId", x.MerchantId, "MerchantName", x.MerchantName, "MerchantAddress", x.Address,
				"MerchatPhone", x.Phone, "MerchatDescription", x.Summary, "LogoUrl", abs(x.Logo), "ChannelId", x.ChannelId,
				"CommunityId", x.CommunityId, "Longitude", x.Longitude, "Latitude", x.Latitude);
	}

	Map<String, Object> promotion(Promotion x) {
		return m("GroupPurchaseId", x.Id, "MerchantId", x.MerchantId, "GroupPurName", x.Name, "GroupPurDes", x.Content,
				"ImageURL", abs(x.Image), "State", x.State, "CreatedDate", x.CreatedDate, "ModifiedDate", x.ModifiedDate);
	}

	Map<String, Object> comment(Comment x) {
		Merchant mer = state.merchants.stream().filter(q -> q.MerchantId == x.MerchantId).findFirst().orElse(new Merchant());
		Map<String, Object> map = m("CommentId", x.Id, "MerchantId", x.MerchantId, "MerchantName", mer.MerchantName,
				"UserName", user(x.UserId).Name, "CommScore", score(x.Score), "CommContent", x.Content,
				"CommDateTime", x.CreatedDate, "ModifiedDate", x.ModifiedDate, "MerchantReply", x.MerchantReply,
				"VerifyState", verifyState(x.UserId));
		putImages(map, x.Images, false);
		return map;
	}

	Map<String, Object> phone(Phone x) {
		return m("PhoneId", x.PhoneId, "PhoneName", x.PhoneName, "ContactName", x.ContactName, "PhoneNumber", x.PhoneNumber,
				"Address", x.Address, "Note", x.Note, "State", x.State);
	}

	/** Comment type 1 good (score 4 and up), 2 middling (2 up to 4), 3 bad (under 2), else all. */
	static boolean ofType(Comment c, int type) {
		return type == 1 ? c.Score >= 4 : type == 2 ? c.Score >= 2 && c.Score < 4 : type != 3 || c.Score < 2;
	}

	List<Comment> commentsOf(int merchantId) {
		List<Comment> l = where(state.comments, c -> c.MerchantId == merchantId);
		l.sort(Comparator.comparing((Comment c) -> c.CreatedDate).reversed());
		return l;
	}

	static <T> List<T> newest(List<T> l, java.util.function.Function<T, String> date) {
		List<T> copy = new ArrayList<>(l);
		copy.sort(Comparator.comparing(date).reversed());
		return copy;
	}

	// ---- the requests ----

	private void api(String path, Handler h) {
		routes.put("/API/" + path, h);
	}

	private void routes() {
		// users
		api("PB_UserService.asmx/Register", r -> {
			need(r.s("LoginId").length() > 0 && r.s("Password").length() > 0 && r.s("Email").length() > 0, "请填写用户名、密码和邮箱");
			need(r.s("Password").equals(r.s("ConfirmPassword")), "确认密码与密码不一致");
			need(state.users.stream().noneMatch(u -> u.Name.equals(r.s("LoginId"))), "用户名已被注册");
			User u = new User();
			u.Id = next(state.users, x -> x.Id);
			u.Name = r.s("LoginId");
			u.PassWord = r.s("Password");
			u.Email = r.s("Email");
			u.State = "1";
			u.AuthCode = newCode();
			if (r.s("ThirdPartyUid").length() > 0) {
				bind(u, r.s("ThirdPartyType"), r.s("ThirdPartyUid"));
			}
			state.users.add(u);
			return account(u);
		});
		api("PB_UserService.asmx/Login", r -> account(find(state.users,
				u -> u.Name.equals(r.s("LoginId")) && u.PassWord.equals(r.s("Password")), "用户名或密码错误")));
		api("PB_UserService.asmx/ThirdPartyLogin", r -> account(find(state.users,
				u -> r.s("Uid").length() > 0 && r.s("Uid").equals(u.ThirdParty.get(r.s("ThirdPartyType"))), "该第三方账号还未关联账号")));
		api("PB_UserService.asmx/BindThirdPartyAccount", r -> {
			User u = find(state.users, x -> x.Name.equals(r.s("LoginId")) && x.PassWord.equals(r.s("Password")), "用户名或密码错误");
			need(r.s("ThirdPartyUid").length() > 0, "缺少第三方账号");
			bind(u, r.s("ThirdPartyType"), r.s("ThirdPartyUid"));
			return account(u);
		});
		api("PB_UserService.asmx/FindPassword", r -> {
			find(state.users, u -> r.s("Email").equalsIgnoreCase(u.Email), "该邮箱未注册");
			return r.s("Email");
		});
		api("PB_UserService.asmx/ChangePassword", r -> {
			User u = login(r, "UserId");
			need(u.PassWord.equals(r.s("OldPassword")), "旧密码不正确");
			need(r.s("NewPassword").length() > 0 && r.s("NewPassword").equals(r.s("ConfirmPassword")), "新密码和确认密码不一致");
			u.PassWord = r.s("NewPassword");
			return "";
		});
		api("PB_UserService.asmx/UpdateBasicInfo", r -> {
			User u = login(r, "UserId");
			need(r.s("Name").length() > 0, "请输入用户名");
			need(state.users.stream().noneMatch(x -> x != u && x.Name.equals(r.s("Name"))), "用户名已被注册");
			u.Name = r.s("Name");
			u.Nickname = r.s("Nickname");
			u.GenderName = "1".equals(r.s("Gender")) ? "男" : "女";
			u.Email = r.s("Email");
			u.Birthday = r.s("Birthday");
			return account(u);
		});
		api("PB_UserService.asmx/GetAuthentication", r -> newest(where(state.auths, a -> a.UserId == r.i("UserId")),
				a -> String.format("%09d", a.VerifiedId)));
		api("PB_UserService.asmx/AddAuthentication", r -> {
			User u = login(r, "UserId");
			need(state.auths.stream().noneMatch(a -> a.UserId == u.Id && (a.STATE == 0 || a.STATE == 1)), "您已提交了实名认证申请");
			Auth a = new Auth();
			a.VerifiedId = next(state.auths, x -> x.VerifiedId);
			a.UserId = u.Id;
			fill(a, r);
			state.auths.add(a);
			return a;
		});
		api("PB_UserService.asmx/UpdateAuthentication", r -> {
			User u = login(r, "UserId");
			Auth a = find(state.auths, x -> x.VerifiedId == r.i("VerifiedId") && x.UserId == u.Id, "认证申请不存在");
			need(a.STATE != 0 && a.STATE != 1, "认证申请正在审核或已通过，不能修改");
			fill(a, r);
			return a;
		});
		api("PB_UserService.asmx/UploadUserIcon", r -> {
			User u = login(r, "RegUserId");
			u.UserIcon = store(r, "imgByte", "UserIcon");
			return u.UserIcon;
		});
		api("PB_SystemService.asmx/CheckVersion", r -> state.version.isEmpty() ? null : m("VersionNumber", state.version.get("VersionNumber"),
				"Url", abs(state.version.get("Url"))));
		// places
		api("PB_CommunityService.asmx/GetCityList", r -> state.cities);
		api("PB_CommunityService.asmx/GetCommunityList", r -> page(where(state.communities,
				c -> ("0".equals(r.s("CityId")) || r.s("CityId").isEmpty() || r.s("CityId").equals(c.CityId))
						&& has(c.CommunityName, r.s("Keyword"))), r).stream().map(this::community).collect(Collectors.toList()));
		api("PB_CommunityService.asmx/GetMyCommunity", r -> where(state.communities,
				c -> user(r.i("UserId")).Communities.contains(c.CommunityId)).stream().map(this::community).collect(Collectors.toList()));
		api("PB_CommunityService.asmx/CheckInCommunity", r -> {
			User u = login(r, "UserId");
			Community c = find(state.communities, x -> x.CommunityId == r.i("CommunityId"), "小区不存在");
			if (!u.Communities.contains(c.CommunityId)) {
				u.Communities.add(c.CommunityId);
			}
			return community(c);
		});
		api("PB_CommunityService.asmx/CheckOutCommunity", r -> {
			User u = login(r, "UserId");
			u.Communities.remove(Integer.valueOf(r.i("CommunityId")));
			return r.i("CommunityId");
		});
		// posts
		api("PB_PostsService.asmx/GetCarouselFigure", r -> where(state.carousels, c -> c.CarouselType == r.i("CarouselType")
				&& (r.i("CommunityId") == 0 || c.CommunityId == 0 || c.CommunityId == r.i("CommunityId"))).stream()
				.map(c -> m("Name", c.Name, "Address", abs(c.Address), "PictureUrl", abs(c.PictureUrl), "DetailInfo", c.DetailInfo))
				.collect(Collectors.toList()));
		api("PB_PostsService.asmx/GetCommunityInformation", r -> page(newest(where(state.posts,
				p -> p.CommunityId == r.i("CommunityId") && p.PostType == r.i("PostType")), p -> p.CreatedDate), r)
				.stream().map(this::post).collect(Collectors.toList()));
		api("PB_PostsService.asmx/GetPostClass", r -> state.postClasses);
		api("PB_PostsService.asmx/GetForumList", r -> page(newest(where(state.posts, p -> p.PostType == 1
				&& p.CommunityId == r.i("CommunityId") && (r.i("ClassId") == 0 || p.ClassId == r.i("ClassId"))
				&& (has(p.PostsTitle, r.s("Keyword")) || has(p.Content, r.s("Keyword")))), p -> p.CreatedDate), r)
				.stream().map(this::post).collect(Collectors.toList()));
		api("PB_PostsService.asmx/GetPostDetail", r -> {
			Post p = find(state.posts, x -> x.PostsId == r.i("PostsId"), "帖子不存在");
			p.ClickCount++;
			List<Object> one = new ArrayList<>();
			one.add(post(p));
			return one;
		});
		api("PB_PostsService.asmx/GetPostReplyList", r -> page(where(state.replies, x -> x.PostsId == r.i("PostsId")), r)
				.stream().map(this::reply).collect(Collectors.toList()));
		api("PB_PostsService.asmx/SendPost", r -> {
			User u = login(r, "UserId");
			find(state.communities, c -> c.CommunityId == r.i("CommunityId"), "小区不存在");
			find(state.postClasses, c -> c.Id == r.i("ClassId"), "请选择帖子分类");
			need(r.s("PostsTitle").length() > 0 && r.s("Content").length() > 0, "请输入标题和内容");
			Post p = new Post();
			p.PostsId = next(state.posts, x -> x.PostsId);
			p.CommunityId = r.i("CommunityId");
			p.PostType = 1;
			p.ClassId = r.i("ClassId");
			p.UserId = u.Id;
			p.State = "1";
			p.CreatedDate = now();
			edit(p, r);
			state.posts.add(p);
			return post(p);
		});
		api("PB_PostsService.asmx/EditPost", r -> {
			User u = login(r, "UserId");
			Post p = find(state.posts, x -> x.PostsId == r.i("PostsId"), "帖子不存在");
			need(p.UserId == u.Id, "只能编辑自己的帖子");
			need(r.s("PostsTitle").length() > 0 && r.s("Content").length() > 0, "请输入标题和内容");
			edit(p, r);
			return post(p);
		});
		api("PB_PostsService.asmx/GetMyPost", r -> page(newest(where(state.posts, p -> p.UserId == r.i("UserId")
				&& (r.i("ClassId") == 0 || p.ClassId == r.i("ClassId"))
				&& (has(p.PostsTitle, r.s("Keyword")) || has(p.Content, r.s("Keyword")))), p -> p.CreatedDate), r)
				.stream().map(this::post).collect(Collectors.toList()));
		api("PB_PostsService.asmx/GetMyReply", r -> page(newest(where(state.replies, x -> x.UserId == r.i("UserId")),
				x -> x.RepDate), r).stream().map(this::myReply).collect(Collectors.toList()));
		api("PB_PostsService.asmx/AddPostsReply", r -> {
			User u = login(r, "UserId");
			find(state.posts, p -> p.PostsId == r.i("PostsId"), "帖子不存在");
			need(r.s("Content").length() > 0, "请输入回复内容");
			Reply x = new Reply();
			x.Id = next(state.replies, y -> y.Id);
			x.PostsId = r.i("PostsId");
			x.UserId = u.Id;
			x.Content = r.s("Content");
			x.RepDate = now();
			state.replies.add(x);
			return reply(x);
		});
		api("PB_PostsService.asmx/EditPostReply", r -> {
			User u = login(r, "UserId");
			Reply x = find(state.replies, y -> y.Id == r.i("ReplyId"), "回复不存在");
			need(x.UserId == u.Id, "只能编辑自己的回复");
			need(r.s("Content").length() > 0, "请输入回复内容");
			x.Content = r.s("Content");
			x.IP = r.s("IP");
			x.Images = r.images();
			return reply(x);
		});
		// phone numbers
		api("PB_PhoneService.asmx/GetPublicPhoneList", r -> page(where(state.phones,
				x -> x.CommunityId == r.i("CommunityId") && "1".equals(x.State)), r).stream().map(this::phone).collect(Collectors.toList()));
		api("PB_PhoneService.asmx/GetMyPhoneList", r -> page(where(state.phones, x -> x.UserId == r.i("UserId")), r)
				.stream().map(this::phone).collect(Collectors.toList()));
		api("PB_PhoneService.asmx/AddPublicPhone", r -> {
			User u = login(r, "UserId");
			find(state.communities, c -> c.CommunityId == r.i("CommunityId"), "小区不存在");
			Phone x = new Phone();
			x.PhoneId = next(state.phones, y -> y.PhoneId);
			x.CommunityId = r.i("CommunityId");
			x.UserId = u.Id;
			fill(x, r);
			state.phones.add(x);
			return phone(x);
		});
		api("PB_PhoneService.asmx/EditPublicPhone", r -> {
			User u = login(r, "UserId");
			Phone x = find(state.phones, y -> y.PhoneId == r.i("PhoneId"), "号码不存在");
			need(x.UserId == u.Id, "只能编辑自己提交的号码");
			fill(x, r);
			return phone(x);
		});
		// merchants
		// All channels, or one page of them when the request names a page (the found tab's list).
		api("PB_MerchantService.asmx/GetChannelList", r -> (r.s("pageIndex").isEmpty() ? state.channels : page(state.channels, r))
				.stream().map(c -> m("ChannelId", c.ChannelId,
				"ChannelName", c.ChannelName, "ImageURL", abs(c.ImageURL))).collect(Collectors.toList()));
		api("PB_MerchantService.asmx/GetMerchantList", r -> page(where(state.merchants, x -> x.ChannelId == r.i("ChannelId")
				&& x.CommunityId == r.i("CommunityId")), r).stream().map(this::merchantItem).collect(Collectors.toList()));
		api("PB_MerchantService.asmx/SearchMerchant", r -> page(where(state.merchants, x -> x.CommunityId == r.i("CommunityId")
				&& (has(x.MerchantName, r.s("Keyword")) || has(x.Summary, r.s("Keyword")))), r)
				.stream().map(this::merchantItem).collect(Collectors.toList()));
		api("PB_MerchantService.asmx/GetMerchantDetail", r -> {
			Merchant x = find(state.merchants, y -> y.MerchantId == r.i("MerchantId"), "商户不存在");
			List<Comment> cs = commentsOf(x.MerchantId);
			double avg = cs.isEmpty() ? x.Score : cs.stream().mapToDouble(c -> c.Score).average().orElse(0);
			List<Map<String, Object>> promos = newest(where(state.promotions, p -> p.MerchantId == x.MerchantId && p.State == 1),
					(Promotion p) -> p.ModifiedDate).stream().map(this::promotion).collect(Collectors.toList());
			List<Map<String, Object>> shown = new ArrayList<>();
			for (Comment c : cs.subList(0, Math.min(5, cs.size()))) {
				User u = user(c.UserId);
				Map<String, Object> map = m("CommUserIcon", abs(u.UserIcon), "CommUserName", shownName(c.UserId),
						"CommContent", c.Content, "ModifiedDate", c.ModifiedDate, "MerchantReply", c.MerchantReply,
						"VerifyState", verifyState(c.UserId));
				putImages(map, c.Images, true);
				shown.add(map);
			}
			return m("MerchantId", x.MerchantId, "MerchantName", x.MerchantName, "ImageURL", abs(x.Logo),
					"AvgScore", String.format("%.1f", avg).replace(',', '.'), "MobileNumber", x.Phone, "MerchantAddress", x.Address,
					"MerchantDes", x.Summary, "Longitude", x.Longitude, "Latitude", x.Latitude,
					"PurchaseInfo", promos.isEmpty() ? null : promos, "CommentInfo", shown);
		});
		api("PB_MerchantService.asmx/GetMyMerchantList", r -> page(where(state.merchants, x -> x.OwnerId == r.i("UserId")), r)
				.stream().map(this::myMerchant).collect(Collectors.toList()));
		api("PB_MerchantService.asmx/CreateMerchant", r -> {
			User u = login(r, "UserId");
			find(state.communities, c -> c.CommunityId == r.i("CommunityId"), "小区不存在");
			Merchant x = new Merchant();
			x.MerchantId = next(state.merchants, y -> y.MerchantId);
			x.OwnerId = u.Id;
			x.CommunityId = r.i("CommunityId");
			x.CreatedDate = now();
			fill(x, r);
			state.merchants.add(x);
			return myMerchant(x);
		});
		api("PB_MerchantService.asmx/SaveMerchantBasicInfo", r -> {
			Merchant x = ownMerchant(r.i("MerchantId"), login(r, "UserId"));
			fill(x, r);
			return myMerchant(x);
		});
		api("PB_MerchantService.asmx/UploadMerchantLogo", r -> {
			login(r, "RegUserId");
			return store(r, "imgByte", "Merchant");
		});
		api("PB_MerchantService.asmx/GetPromotionList", r -> page(newest(where(state.promotions,
				p -> p.MerchantId == r.i("MerchantId") && p.State == 1), p -> p.ModifiedDate), r)
				.stream().map(this::promotion).collect(Collectors.toList()));
		api("PB_MerchantService.asmx/GetMyMerchantPromotionList", r -> page(newest(where(state.promotions,
				p -> p.MerchantId == r.i("MerchantId")), p -> p.CreatedDate), r).stream().map(this::promotion).collect(Collectors.toList()));
		api("PB_MerchantService.asmx/CreatePromotion", r -> {
			Merchant x = ownMerchant(r.i("MerchantId"), login(r, "RegUserId"));
			Promotion p = new Promotion();
			p.Id = next(state.promotions, y -> y.Id);
			p.MerchantId = x.MerchantId;
			p.State = 0;
			p.CreatedDate = now();
			p.Image = "";
			edit(p, r);
			state.promotions.add(p);
			return promotion(p);
		});
		api("PB_MerchantService.asmx/EditPromotion", r -> {
			User u = login(r, "RegUserId");
			Promotion p = find(state.promotions, y -> y.Id == r.i("PromotionId"), "促销信息不存在");
			ownMerchant(p.MerchantId, u);
			edit(p, r);
			return promotion(p);
		});
		api("PB_MerchantService.asmx/DeletePromotion", r -> {
			User u = login(r, "UserId");
			Promotion p = find(state.promotions, y -> y.Id == r.i("PromotionId"), "促销信息不存在");
			ownMerchant(p.MerchantId, u);
			state.promotions.remove(p);
			return p.Id;
		});
		// comments
		api("PB_CommentsService.asmx/GetMerchantCommentList", r -> page(where(commentsOf(r.i("MerchantId")),
				c -> ofType(c, r.i("CommentType"))), r).stream().map(this::comment).collect(Collectors.toList()));
		api("PB_CommentsService.asmx/GetMerchantCommentInfo", r -> {
			List<Comment> cs = commentsOf(r.i("MerchantId"));
			return m("AllCount", cs.size(), "GoodCount", where(cs, c -> ofType(c, 1)).size(),
					"MiddleCount", where(cs, c -> ofType(c, 2)).size(), "BadCount", where(cs, c -> ofType(c, 3)).size());
		});
		api("PB_CommentsService.asmx/GetMyComment", r -> page(newest(where(state.comments, c -> c.UserId == r.i("UserId")),
				c -> c.CreatedDate), r).stream().map(this::comment).collect(Collectors.toList()));
		api("PB_CommentsService.asmx/AddComment", r -> {
			User u = login(r, "UserId");
			find(state.merchants, x -> x.MerchantId == r.i("MerchantId"), "商户不存在");
			Comment c = new Comment();
			c.Id = next(state.comments, x -> x.Id);
			c.MerchantId = r.i("MerchantId");
			c.UserId = u.Id;
			c.CreatedDate = now();
			edit(c, r);
			state.comments.add(c);
			return comment(c);
		});
		api("PB_CommentsService.asmx/EditComment", r -> {
			User u = login(r, "UserId");
			Comment c = find(state.comments, x -> x.Id == r.i("CommentId"), "点评不存在");
			need(c.UserId == u.Id, "只能编辑自己的点评");
			edit(c, r);
			return comment(c);
		});
		api("PB_CommentsService.asmx/ReplyComment", r -> {
			Merchant x = ownMerchant(r.i("MerchantId"), login(r, "UserId"));
			Comment c = find(state.comments, y -> y.Id == r.i("CommentId") && y.MerchantId == x.MerchantId, "点评不存在");
			need(r.s("Content").length() > 0, "请输入回复内容");
			c.MerchantReply = r.s("Content");
			return comment(c);
		});
		api("PB_CommentsService.asmx/UploadCommentPic", r -> {
			login(r, "RegUserId");
			return store(r, "imgByte", "Comment");
		});
	}

	/** A third-party uid belongs to one account: binding moves it. */
	void bind(User u, String type, String uid) {
		state.users.forEach(x -> x.ThirdParty.remove(type, uid));
		u.ThirdParty.put(type, uid);
	}

	void fill(Auth a, Req r) {
		need(r.s("RealName").length() > 0 && r.s("Mobile").length() > 0 && r.s("IdCard").length() > 0
				&& r.s("Address").length() > 0, "请填写完整的认证信息");
		a.RealName = r.s("RealName");
		a.Mobile = r.s("Mobile");
		a.IdCard = r.s("IdCard");
		a.Address = r.s("Address");
		a.STATE = 0;
		a.RejectiveReason = "";
	}

	void fill(Phone x, Req r) {
		need(r.s("PhoneName").length() > 0 && r.s("ContactName").length() > 0 && r.s("PhoneNumber").length() > 0,
				"请填写号码名称、联系人和号码");
		x.PhoneName = r.s("PhoneName");
		x.ContactName = r.s("ContactName");
		x.PhoneNumber = r.s("PhoneNumber");
		x.Address = r.s("Address");
		x.Note = r.s("Note");
		x.State = "0";
	}

	void fill(Merchant x, Req r) {
		// An edit that names no channel keeps the merchant's channel.
		if (r.i("ChannelId") != 0 || x.ChannelId == 0) {
			find(state.channels, c -> c.ChannelId == r.i("ChannelId"), "请选择商户类别");
			x.ChannelId = r.i("ChannelId");
		}
		need(r.s("MerchantName").length() > 0, "请输入商户名称");
		x.MerchantName = r.s("MerchantName");
		x.Address = r.s("Address");
		x.Phone = r.s("Phone");
		x.Summary = r.s("Summary");
		if (r.s("Logo").length() > 0 || x.Logo == null) {
			x.Logo = stripSite(r.s("Logo"));
		}
	}

	void edit(Post p, Req r) {
		p.PostsTitle = r.s("PostsTitle");
		p.Content = r.s("Content");
		p.IP = r.s("IP");
		p.Port = r.s("Port");
	}

	void edit(Promotion p, Req r) {
		need(r.s("PromotionName").length() > 0 && r.s("PromotionContent").length() > 0, "请输入促销标题和内容");
		p.Name = r.s("PromotionName");
		p.Content = r.s("PromotionContent");
		p.ModifiedDate = now();
		if (r.files.containsKey("img")) {
			p.Image = store(r, "img", "Promotion");
		}
	}

	void edit(Comment c, Req r) {
		need(r.s("Content").length() > 0, "请输入评论内容");
		need(r.d("Score") > 0 && r.d("Score") <= 5, "请给商户评分");
		c.Content = r.s("Content");
		c.Score = r.d("Score");
		c.IP = r.s("IP");
		c.Images = r.images();
		c.ModifiedDate = now();
	}

	// ---- site pages: the QQ sign-in stand-in ----

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	String qqLogin(Req r) {
		String openId = esc(r.s("openId").isEmpty() ? "QQ" + newCode().substring(0, 16).toUpperCase() : r.s("openId"));
		String token = esc(r.s("accessToken").isEmpty() ? newCode() : r.s("accessToken"));
		return "<html><head><meta charset=\"utf-8\"><title>QQ登录</title></head><body><h3>QQ登录（模拟授权页）</h3>"
				+ "<form action=\"SendUserInfoToClientApp\" method=\"get\">openId <input name=\"openId\" value=\"" + openId
				+ "\"><br>accessToken <input name=\"accessToken\" value=\"" + token + "\"><br><input type=\"submit\" value=\"授权并登录\">"
				+ "</form><p><a id=\"go\" href=\"SendUserInfoToClientApp?openId=" + openId + "&amp;accessToken=" + token
				+ "\">授权并登录</a></p></body></html>";
	}

	// ---- HTTP ----

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			requested.add(ex.getRequestURI().toString());
			Req r = parse(ex);
			Handler h = routes.get(path);
			if (h != null) {
				String json;
				synchronized (this) {
					try {
						Object data = h.handle(r);
						json = GSON.toJson(m("status", 0, "message", "成功", "data", data == null ? "" : data));
					} catch (Refused e) {
						json = GSON.toJson(m("status", 1, "message", e.getMessage(), "data", ""));
					}
				}
				send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/ThirdPartyLogin/QQLogin.aspx")) {
				send(ex, 200, "text/html; charset=utf-8", qqLogin(r).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/ThirdPartyLogin/SendUserInfoToClientApp")) {
				send(ex, 200, "text/html; charset=utf-8", ("<html><head><meta charset=\"utf-8\"></head><body>授权成功：" + esc(r.s("openId"))
						+ "</body></html>").getBytes(StandardCharsets.UTF_8));
			} else {
				byte[] file;
				synchronized (this) {
					file = files.get(path.substring(1));
				}
				if (file == null) {
					send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
				} else {
					String type = path.endsWith(".html") ? "text/html; charset=utf-8" : path.endsWith(".png") ? "image/png"
							: path.endsWith(".gif") ? "image/gif" : "image/jpeg";
					send(ex, 200, type, file);
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static Req parse(HttpExchange ex) throws IOException {
		Req r = new Req();
		form(ex.getRequestURI().getRawQuery(), r.p);
		byte[] body;
		try (InputStream in = ex.getRequestBody()) {
			body = in.readAllBytes();
		}
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("multipart/form-data") && type.contains("boundary=")) {
			multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim(), r);
		} else if (body.length > 0) {
			form(new String(body, StandardCharsets.UTF_8), r.p);
		}
		return r;
	}

	/** a=b&c=d, URL-decoded as UTF-8 (also when the client sent raw UTF-8 bytes). */
	private static void form(String raw, Map<String, String> into) {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		if (!StandardCharsets.US_ASCII.newEncoder().canEncode(raw)) {
			// the request line arrives as ISO-8859-1 characters: turn them back into UTF-8 text
			String back = new String(raw.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			raw = back.contains("\uFFFD") ? raw : back;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(decode(k), decode(v));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
			return s;
		}
	}

	private static void multipart(byte[] body, String boundary, Req r) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2; // CRLF after the delimiter
			int end = indexOf(body, delim, start);
			if (end < 0) {
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd > 0 && headEnd < end) {
				String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
				int dataEnd = Math.max(headEnd + 4, end - 2); // CRLF before the next delimiter
				byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, dataEnd);
				String name = attr(head, "name");
				String fileName = attr(head, "filename");
				if (name != null) {
					if (fileName != null) {
						r.files.put(name, data);
						r.fileNames.put(name, fileName);
					} else {
						r.p.put(name, new String(data, StandardCharsets.UTF_8));
					}
				}
			}
			pos = end;
		}
	}

	private static String attr(String head, String key) {
		java.util.regex.Matcher mt = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
		return mt.find() ? mt.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (data[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
