/*
 * Stands in for the logic of the app's backend (ConstService.SER_URL, ServerConst.PUBLISH_URL/PORTRAIT_URL):
 * users and tokens, uploads, videos, comments, likes, favourites, relations, letters, notices and unread
 * counters, all in memory; what the operator curates comes from content.txt. Every reply is the app's
 * XML envelope, <value> and <des> first, compact, HTTP 200 also for errors.
 */
package stubs.server;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

class Backend {
	static final String NOT_LOGIN = "40024", BAD_PW = "40022", LIKED = "40065", NOT_READY = "40098", BAD = "40001",
			DENIED = "40003", TAKEN = "40010";
	/** Calls that ignore any token, and calls that need no user. */
	static final Set<String> LOGIN = Set.of("login", "registUser", "registSms");
	static final Set<String> OPEN = Set.of("applicationUpdate", "serverConst", "putEventLog", "loadAd", "loadSquare",
			"loadClassificationOptions", "loadVideoRank", "loadSearchHotKey", "loadTrendsKey", "loadSquareTrends",
			"loadClassificationVideos", "loadRankVideos", "loadTrendVideos", "loadRelatedVideos", "loadPublicVideos",
			"loadVideos", "loadVideoInfo", "loadVideoDynamic", "searchVideo", "searchUser", "loadComments", "loadUserInfo",
			"loadFollowings", "loadFollowers", "loadFriends", "loadPublicUser", "loadUserCactory", "checkNickExist",
			"checkEmailExist", "passwordFindByEmail", "passwordFindByTel", "deviceActive", "advise", "getUserPrivate",
			"VideoPostService");
	static final Pattern TOPIC = Pattern.compile("#([^#]{1,30})#");

	static class Fail extends RuntimeException {
		final String code;
		Fail(String code, String des) { super(des); this.code = code; }
	}
	static class User {
		long id, created = System.currentTimeMillis();
		String nick, pw = "", email = "", phone = "", imei = "", birthday = "", province = "", city = "", content = "",
				crop = "", school = "", tag = "", tels = "", pendingTel, pendingCode;
		String lockBlogComment = "all", lockMessage = "all", showFriend = "all";
		int sex = 1, verified = -1, headVer;
		boolean guest;
		byte[] head;
		int[] unread = new int[21];	// by the client's index: 1 comments, 2 fans, 5 letters, 9 new videos, 18 relays, 20 notices
		Set<Long> follows = new LinkedHashSet<>(), friends = new LinkedHashSet<>(), blocks = new LinkedHashSet<>();
		Map<Integer, String[]> binds = new TreeMap<>();	// platform id -> {name, credential}
	}
	static class Upload {
		String id, name;
		long owner;
		boolean done;
		byte[] data = new byte[0];
		int len, secs = 1;
		Video video;
	}
	static class Video {
		long id, owner, created = System.currentTimeMillis();
		Upload up;
		Video src;	// the original of a relay
		String content, toUserIds = "", clientDes = "", lbs = "";
		int vis, fav, com, trans, plays, praise;
		boolean deleted;
		Set<Long> likers = new HashSet<>(), favers = new HashSet<>();
	}
	static class Comment {
		int id, type;
		Video v;
		long author, created = System.currentTimeMillis();
		String text, src;
		Comment replied;
		boolean gone;
	}
	static class Msg {
		long id, from, to, created = System.currentTimeMillis();
		String text;
		Upload up;
		Set<Long> gone = new HashSet<>();
	}
	static class Notice {
		long id, to, actor, req, created = System.currentTimeMillis();
		int type;
		String des;
	}
	static class FriendReq {
		long id, from, to;
		boolean open = true;
	}
	/** Appends compact XML. */
	static class Xml {
		final StringBuilder b = new StringBuilder();
		Xml element(String n, Object v) { b.append('<').append(n).append('>').append(esc(String.valueOf(v))).append("</").append(n).append('>'); return this; }
		Xml open(String n) { b.append('<').append(n).append('>'); return this; }
		Xml close(String n) { b.append("</").append(n).append('>'); return this; }
	}

	final Map<String, List<String[]>> mContent = new HashMap<>();
	final String mBase;
	final List<User> mUsers = new ArrayList<>();
	final Map<String, User> mTokens = new HashMap<>();
	final Map<String, Long> mIdentities = new HashMap<>();	// "platform:name" or "platform:token" -> user id
	final Map<String, Upload> mUploads = new HashMap<>();
	final Map<String, byte[]> mHeads = new HashMap<>();
	final List<Video> mVideos = new ArrayList<>();
	final List<Comment> mComments = new ArrayList<>();
	final List<Msg> mMsgs = new ArrayList<>();
	final List<Notice> mNotices = new ArrayList<>();
	final List<FriendReq> mReqs = new ArrayList<>();
	final Map<String, Integer> mTopics = new LinkedHashMap<>();
	final Map<String, Long> mRecent = new HashMap<>();
	final List<String> mLog = new ArrayList<>();
	final SecureRandom mRandom = new SecureRandom();

	Backend() throws IOException {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(Backend.class.getResourceAsStream("content.txt"), UTF_8))) {
			for (String l; (l = r.readLine()) != null;)
				if (!l.isBlank() && !l.startsWith("#")) {
					String[] f = l.split("\\|", -1);
					mContent.computeIfAbsent(f[0], k -> new ArrayList<>()).add(f);
				}
		}
		mBase = rows("base").get(0)[1];
		for (String[] t : rows("topic"))
			mTopics.put(t[2], Integer.parseInt(t[1]));
	}

	/** Answers one call of the API or the upload servlet; m is the method name, p the query and form fields. */
	synchronized String api(String m, Map<String, String> p, byte[] body) {
		Xml x = new Xml();
		String code = "ok", des = "";
		try {
			String tok = p.get("user_tocken");
			User me = tok == null ? null : mTokens.get(tok);
			if (!LOGIN.contains(m) && (tok != null ? me == null : !OPEN.contains(m)))
				throw new Fail(NOT_LOGIN, "请重新登录");
			call(m, p, body, me, x);
		} catch (Fail f) {
			code = f.code;
			des = f.getMessage();
			x.b.setLength(0);
		} catch (RuntimeException e) {
			e.printStackTrace();
			code = BAD;
			des = e.toString();
			x.b.setLength(0);
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><value>" + code + "</value><des>" + esc(des) + "</des>" + x.b + "</root>";
	}

	void call(String m, Map<String, String> p, byte[] body, User me, Xml x) {
		switch (m) {
		case "applicationUpdate" -> {
			String[] u = rows("update").get(0);
			x.open("update").element("update_ver", u[1]).element("update_url", mBase + "media/upgrade.apk");
			for (int i = 2; i < u.length; i++)
				x.element("des", u[i]);
			x.close("update");
		}
		case "serverConst" -> rows("const").forEach(c -> x.element(c[1], c[2]));
		case "putEventLog" -> log("event act=" + p.get("act") + " des=" + p.get("des"));
		case "loadAd" -> rows("ad").forEach(a -> x.open("ad").element("id", a[1]).element("title", a[2]).element("des", a[3]).element("logo_head", img(a[7]))
				.element("logo_body", img(a[7])).element("logo_mini", img(a[7])).element("url", mBase + "ad/" + a[1]).element("topic", a[4])
				.element("topic_id", a[5]).element("banner_show", a[6]).close("ad"));
		case "loadSquare" -> {
			x.element("cols", rows("squarecols").get(0)[1]);
			for (String[] c : rows("cell")) {
				List<Video> l = c[2].isEmpty() ? List.of() : c[1].equals("category") ? category(row("category", c[2]), "new")
						: c[1].equals("videos") ? rank(row("rank", c[2])) : List.of();
				x.open("item").element("type", c[1]).element("param", c[2]).element("logo", l.isEmpty() ? img(c[6]) : splashes(l)).element("title", c[3])
						.element("show", c[4]).element("postion", c[5]).close("item");
			}
		}
		case "loadClassificationOptions" -> icons(x, "class", "category");
		case "loadVideoRank" -> icons(x, "rank", "rank");
		case "loadUserCactory" -> icons(x, "category", "usercat");
		case "loadSearchHotKey" -> rows("hotkey").forEach(k -> x.element("key", k[1]));
		case "loadTrendsKey" -> mTopics.keySet().forEach(k -> x.element("key", k));
		case "loadSquareTrends" -> mTopics.forEach((k, id) -> x.open("trend").element("id", id).element("name", k).close("trend"));
		case "loadClassificationVideos" -> videos(x, p, category(row("category", p.get("classification")), p.getOrDefault("subType", "new")));
		case "loadRankVideos" -> videos(x, p, rank(row("rank", p.get("videoType"))));
		case "loadTrendVideos" -> {
			String t = p.get("topic");
			for (Map.Entry<String, Integer> e : mTopics.entrySet())
				if (e.getValue().toString().equals(p.get("topic_id")))
					t = e.getKey();
			String tag = "#" + t + "#";
			videos(x, p, list(v -> v.vis == 0 && v.content.contains(tag)));
		}
		case "loadRelatedVideos" -> {
			Video v = video(p, "blog_id", me);
			Set<String> t = topics(v.content);
			videos(x, Map.of(), list(w -> w != v && canSee(me, w) && (w.owner == v.owner || !Collections.disjoint(t, topics(w.content)))));
		}
		case "loadPublicVideos" -> videos(x, p, list(v -> v.vis == 0));
		case "loadAllVideos" -> videos(x, p, list(v -> canSee(me, v) && (v.owner == me.id || me.follows.contains(v.owner) || me.friends.contains(v.owner))));
		case "loadFriendVideos" -> videos(x, p, list(v -> canSee(me, v) && me.friends.contains(v.owner)));
		case "loadFollowingVideos" -> videos(x, p, list(v -> canSee(me, v) && me.follows.contains(v.owner)));
		case "loadMyVideos" -> videos(x, p, list(v -> v.owner == me.id));
		case "loadVideos" -> {
			long u = longParam(p, "user_id");
			videos(x, p, list(v -> v.owner == u && canSee(me, v)));
		}
		case "loadVideoInfo" -> {
			Video v = find(longParam(p, "videoblog_id"));
			if (!canSee(me, v))
				throw new Fail(DENIED, "该视频不对你公开");
			xVideo(x, v);
		}
		case "loadRelayVideos" -> videos(x, p, list(v -> v.src != null && v.src.owner == me.id));
		case "loadVideoDynamic" -> {
			Video v = video(p, "videoblog_id", me);
			x.element("favorites", v.fav).element("trans", v.trans).element("comment", v.com).element("playback", v.plays).element("praise", v.praise);
		}
		case "searchVideo" -> {
			String t = low(p.get("text"));
			videos(x, p, list(v -> v.vis == 0 && (low(v.content).contains(t) || low(user(v.owner).nick).contains(t))));
		}
		case "searchUser" -> {
			String t = low(p.get("text"));
			xUsers(x, me, p, match(u -> !u.guest && low(u.nick).contains(t)));
		}
		case "commentVideo" -> {
			Video v = video(p, "videoblog_id", me);
			User o = user(v.owner);
			if (o.blocks.contains(me.id) || !allowed(o.lockBlogComment, o, me))
				throw new Fail(DENIED, "作者不接受你的评论");
			String text = p.getOrDefault("text", "");
			if (again(me.id + "c" + v.id + text))
				return;
			Comment c = new Comment(), r = comment(longParam(p, "replyed_comment_id"));
			c.id = mComments.size() + 1;
			c.v = v;
			c.author = me.id;
			c.text = text;
			c.replied = r;
			c.type = r == null ? 0 : 1;
			c.src = r == null ? v.content : r.text;
			mComments.add(c);
			v.com++;
			bump(o, me, 1);
			if (r != null && r.author != o.id)
				bump(user(r.author), me, 1);
		}
		case "deleteComment" -> {
			Comment c = comment(longParam(p, "comment_id"));
			if (c == null || c.author != me.id && c.v.owner != me.id)
				throw new Fail(DENIED, "不能删除这条评论");
			c.gone = true;
			c.v.com--;
		}
		case "loadComments" -> {
			long b = longParam(p, "blog_id"), u = longParam(p, "user_id");
			if (b != -1)
				video(p, "blog_id", me);
			List<Comment> l = new ArrayList<>();
			for (int i = mComments.size() - 1; i >= 0; i--) {
				Comment c = mComments.get(i);
				if (!c.gone && !c.v.deleted && (b != -1 ? c.v.id == b
						: c.author != u && (c.v.owner == u || c.replied != null && c.replied.author == u)))
					l.add(c);
			}
			for (Comment c : page(l, p)) {
				User a = user(c.author);
				x.open("comment").element("blog_id", c.v.id).element("user_id", a.id).element("screen_name", a.nick).element("user_image", head(a))
						.element("created_at", c.created).element("comment_id", c.id).element("text", c.text).element("type", c.type).element("source_text", c.src).close("comment");
			}
		}
		case "relayVideo" -> {
			Video s = video(p, "videoblog_id", me), root = s.src != null ? s.src : s;
			if (root.deleted || root.vis != 0)
				throw new Fail(DENIED, "只能转发公开的视频");
			String text = p.getOrDefault("text", "");
			if (again(me.id + "r" + root.id + text))
				return;
			newVideo(me, null, text, p).src = root;
			root.trans++;
			bump(user(root.owner), me, 18);
		}
		case "shareTianyiFriend" -> log("sms share of video " + p.get("videoblog_id") + " to " + p.get("friends") + ": " + p.get("content"));
		case "emailShare" -> {
			Video v = video(p, "blog_id", me);
			for (String to : p.getOrDefault("email", "").split("[,;\\s]+"))
				if (to.contains("@"))
					mail(to, me.nick + " 分享给你一段视频", v.content + "\n" + url(v));
		}
		case "getVideoVisibility" -> x.element("toUserIds", own(p, me).toUserIds);
		case "modifyVideoVisibility" -> {
			Video v = own(p, me);
			v.vis = intParam(p, "visibility", v.vis);
			v.toUserIds = v.vis == 3 ? p.getOrDefault("toUserIds", "") : "";
		}
		case "videoDelete" -> own(p, me).deleted = true;
		case "reportVideo" -> log("report on video " + p.get("videoBlogId") + " by user " + me.id + ": " + p.get("text"));
		case "addPraise" -> {
			Video v = video(p, "videoblog_id", me);
			if (!v.likers.add(me.id))
				throw new Fail(LIKED, "已经赞过了");
			v.praise++;
			notice(user(v.owner), me, 4, v.id, me.nick + " 赞了你的视频");
		}
		case "favoritesAdd" -> {
			Video v = video(p, "videoblog_id", me);
			if (v.favers.add(me.id)) {
				v.fav++;
				notice(user(v.owner), me, 3, v.id, me.nick + " 收藏了你的视频");
			}
		}
		case "favoritesDelete" -> {
			Video v = find(longParam(p, "videoblog_id"));
			if (v.favers.remove(me.id))
				v.fav--;
		}
		case "favoritesList" -> videos(x, p, list(v -> v.favers.contains(me.id) && canSee(me, v)));
		case "VideoSetupService" -> {
			Upload u = new Upload();
			Matcher f = Pattern.compile("file><!\\[CDATA\\[(.*?)]]>").matcher(new String(body, UTF_8));
			u.id = token();
			u.owner = me.id;
			u.name = f.find() ? f.group(1) : "";
			mUploads.put(u.id, u);
			x.element("post_id", u.id).element("post_uri", mBase + "down/servlet/VideoPostService");
		}
		case "VideoPostService" -> {
			Upload u = upload(p, null);
			if (intParam(p, "startindex", -1) == u.len)
				write(u, u.len, body);
			x.element("startindex", u.len);
		}
		case "VideoTraceService" -> x.element("startindex", upload(p, me).len);
		case "VideoPauseService" -> {}
		case "VideoCancelService" -> mUploads.remove(upload(p, me).id);
		case "VideoFinishService" -> {
			Upload u = upload(p, me);
			write(u, 0, body);
			u.done = true;
			u.secs = duration(u.data, u.len);
		}
		case "videoPublish" -> {
			Upload u = upload(p, me);
			if (!u.done)
				throw new Fail(NOT_READY, "视频还没有上传完");
			if (u.video == null) {
				u.video = newVideo(me, u, p.getOrDefault("des", ""), p);
			}
		}
		case "HeadImageService" -> {
			String id = token();
			mHeads.put(id, body);
			x.element("headimage_id", id);
		}
		case "login" -> login(p, x);
		case "registUser", "registSms" -> {
			String e = p.getOrDefault("email", "");
			if (!e.isEmpty() && byEmail(e) != null)
				throw new Fail(TAKEN, "该邮箱已注册");
			User u = newUser(p.getOrDefault("screen_name", ""), p.get("password"));
			u.email = e;
			u.sex = intParam(p, "sex", 1);
			issue(u, x);
			if (m.equals("registSms")) {
				String n = rows("registsms").get(0)[1], t = "BIND " + u.id;
				x.element("sms_number", n).element("sms_text", t);
				log("sms asked of user " + u.id + " to " + n + ": " + t);
			}
		}
		case "checkNickExist" -> x.element("exist", byNick(p.get("screen_name")) != null ? 1 : 0);
		case "checkEmailExist" -> {
			if (byEmail(p.get("email")) != null)
				throw new Fail(TAKEN, "该邮箱已注册");
		}
		case "changePw" -> {
			if (!me.pw.isEmpty() && !me.pw.equals(p.get("old_password")))
				throw new Fail(BAD_PW, "原密码不对");
			me.pw = p.getOrDefault("new_password", "");
		}
		case "passwordFindByEmail" -> {
			User u = byEmail(p.get("email"));
			if (u == null)
				throw new Fail(BAD, "没有这个邮箱的用户");
			mail(u.email, "找回密码", u.nick + "，你的密码是 " + u.pw);
		}
		case "passwordFindByTel" -> {
			String tel = p.getOrDefault("tel", "");
			List<User> l = match(w -> !tel.isEmpty() && tel.equals(w.phone));
			if (l.isEmpty())
				throw new Fail(BAD, "没有绑定这个号码的用户");
			log("sms to " + tel + ": " + l.get(0).nick + "，你的密码是 " + l.get(0).pw);
		}
		case "loadAccountInfo" -> x.open("user").element("user_id", me.id).element("screen_name", me.nick).element("birthday", me.birthday).element("sex", me.sex)
				.element("province", me.province).element("city", me.city).element("province2", "").element("city2", "").element("content", me.content)
				.element("crop", me.crop).element("school", me.school).element("tag", me.tag).element("phone_number", me.phone).element("user_image", head(me)).close("user");
		case "updateAccountInfo" -> {
			String n = p.get("screen_name");
			if (n != null && !n.equals(me.nick)) {
				if (n.isBlank() || byNick(n) != null)
					throw new Fail(TAKEN, "该昵称已被使用");
				me.nick = n;
			}
			me.content = p.getOrDefault("content", me.content);
			me.tag = p.getOrDefault("tag", me.tag);
			me.crop = p.getOrDefault("crop", me.crop);
			me.school = p.getOrDefault("school", me.school);
			me.birthday = p.getOrDefault("birthday", me.birthday);
			me.province = p.getOrDefault("province", me.province);
			me.city = p.getOrDefault("city", me.city);
			me.sex = intParam(p, "sex", me.sex);
		}
		case "notifyProfileChanged" -> {
			byte[] h = mHeads.remove(p.get("headimage_id"));
			if (h == null)
				throw new Fail(BAD, "没有这张头像");
			me.head = h;
			me.headVer++;
		}
		case "loadUserInfo" -> {
			User u = longParam(p, "user_id") != -1 ? user(longParam(p, "user_id")) : byNick(p.get("screen_name"));
			if (u == null)
				throw new Fail(BAD, "没有这个用户");
			x.element("user_id", u.id).element("screen_name", u.nick).element("birthday", u.birthday).element("sex", u.sex).element("province", u.province)
					.element("city", u.city).element("content", u.content).element("crop", u.crop).element("school", u.school).element("tag", u.tag).element("phone_number", u.phone);
			if (u.verified >= 0)
				x.element("verified_type", u.verified);
			x.element("user_image", head(u)).element("video_count", count(u)).element("friend_count", u.friends.size()).element("fellow_count", u.follows.size())
					.element("fans_count", fans(u)).element("relation", rel(me, u));
		}
		case "loadFollowings" -> xUsers(x, me, p, ids(who(p, me).follows));
		case "loadFollowers" -> {
			User u = who(p, me);
			if (u == me)
				me.unread[2] = 0;
			xUsers(x, me, p, match(w -> w.follows.contains(u.id)));
		}
		case "loadFriends" -> {
			User u = who(p, me);
			xUsers(x, me, p, u != me && !allowed(u.showFriend, u, me) ? List.of() : ids(u.friends));
		}
		case "loadBlackList" -> xUsers(x, me, p, ids(me.blocks));
		case "followingAdd" -> {
			User u = other(p, me);
			if (u.blocks.contains(me.id) || me.blocks.contains(u.id))
				throw new Fail(DENIED, "黑名单中的用户不能关注");
			if (me.follows.add(u.id))
				u.unread[2]++;
		}
		case "followingCancel" -> me.follows.remove(other(p, me).id);
		case "followerCancel" -> other(p, me).follows.remove(me.id);
		case "friendCancel" -> {
			User u = other(p, me);
			me.friends.remove(u.id);
			u.friends.remove(me.id);
			if ("0".equals(p.get("following")))
				me.follows.remove(u.id);
		}
		case "blackListAdd" -> {
			User u = other(p, me);
			me.blocks.add(u.id);
			me.friends.remove(u.id);
			u.friends.remove(me.id);
			me.follows.remove(u.id);
			u.follows.remove(me.id);
		}
		case "blackListDel" -> me.blocks.remove(other(p, me).id);
		case "friendRequest" -> {
			User u = other(p, me);
			if (u.blocks.contains(me.id))
				throw new Fail(DENIED, "对方不接受你的请求");
			String text = p.getOrDefault("text", "");
			if (again(me.id + "f" + u.id + text))
				return;
			FriendReq r = new FriendReq();
			r.id = mReqs.size() + 1;
			r.from = me.id;
			r.to = u.id;
			mReqs.add(r);
			notice(u, me, 1, r.id, text.isEmpty() ? me.nick + " 想加你为好友" : text);
		}
		case "friendResppone" -> {
			long id = longParam(p, "request_id");
			FriendReq r = id < 1 || id > mReqs.size() ? null : mReqs.get((int) id - 1);
			if (r == null || r.to != me.id || !r.open)
				throw new Fail(BAD, "没有这个好友请求");
			r.open = false;
			if (intParam(p, "op", 0) == 1) {
				User f = user(r.from);
				me.friends.add(f.id);
				f.friends.add(me.id);
				me.follows.add(f.id);
				f.follows.add(me.id);
				notice(f, me, 5, r.id, me.nick + " 接受了你的好友请求");
			}
		}
		case "loadAccountRelation" -> {
			int a = intParam(p, "account_id", 0);
			xUsers(x, me, p, match(w -> w != me && w.binds.containsKey(a)));
		}
		case "putTels" -> me.tels = p.getOrDefault("tels", "");
		case "loadTelRelation" -> {
			Set<String> t = new HashSet<>(Arrays.asList(me.tels.split(",")));
			xUsers(x, me, p, match(w -> w != me && !w.phone.isEmpty() && t.contains(w.phone)));
		}
		case "loadPublicUser" -> {
			String[] c = row("usercat", p.get("type"));
			int sex = intParam(p, "sex", 0);
			List<User> l = match(u -> !u.guest && (sex == 0 || u.sex == sex) && (!c[4].equals("verified") || u.verified >= 0));
			l.sort(Comparator.comparingLong(u -> c[4].equals("fans") ? -fans(u) : c[4].equals("videos") ? -count(u) : -u.id));
			xUsers(x, me, p, l);
		}
		case "load189Friends" -> {
			for (String t : me.tels.split(","))
				if (!t.isEmpty())
					x.open("tianyi_friend").element("phone", t).element("name", t).close("tianyi_friend");
		}
		case "getLetterGroups" -> {
			Map<Long, Msg> last = new LinkedHashMap<>();
			Map<Long, Integer> n = new HashMap<>();
			for (int i = mMsgs.size() - 1; i >= 0; i--) {
				Msg g = mMsgs.get(i);
				if (!g.gone.contains(me.id) && (g.from == me.id || g.to == me.id)) {
					long o = g.from == me.id ? g.to : g.from;
					last.putIfAbsent(o, g);
					n.merge(o, 1, Integer::sum);
				}
			}
			for (Msg g : page(new ArrayList<>(last.values()), p))
				xMsg(x, g, me, n.get(g.from == me.id ? g.to : g.from));
		}
		case "getLetters" -> {
			long o = longParam(p, "user_id");
			List<Msg> l = new ArrayList<>();
			for (int i = mMsgs.size() - 1; i >= 0; i--) {
				Msg g = mMsgs.get(i);
				if (!g.gone.contains(me.id) && (g.from == me.id && g.to == o || g.to == me.id && g.from == o))
					l.add(g);
			}
			for (Msg g : page(l, p))
				xMsg(x, g, me, l.size());
		}
		case "delMessage" -> {
			long id = longParam(p, "message_id"), o = longParam(p, "user_id");
			for (Msg g : mMsgs)
				if (id > 0 ? g.id == id : g.from == me.id && g.to == o || g.to == me.id && g.from == o)
					g.gone.add(me.id);
		}
		case "sendLetter" -> {
			User u = other(p, me);
			if (u.blocks.contains(me.id) || !allowed(u.lockMessage, u, me))
				throw new Fail(DENIED, "对方不接受你的私信");
			Upload up = p.containsKey("post_id") ? upload(p, me) : null;
			String text = p.getOrDefault("text", "");
			Msg g = null;
			if (again(me.id + "m" + u.id + text + p.get("post_id")))
				for (Msg w : mMsgs)
					if (w.from == me.id && w.to == u.id && w.text.equals(text))
						g = w;
			if (g == null) {
				g = new Msg();
				g.id = mMsgs.size() + 1;
				g.from = me.id;
				g.to = u.id;
				g.text = text;
				g.up = up;
				mMsgs.add(g);
				u.unread[5]++;
			}
			x.element("message_id", g.id);
		}
		case "loadNotices" -> {
			List<Notice> l = new ArrayList<>();
			for (int i = mNotices.size() - 1; i >= 0; i--)
				if (mNotices.get(i).to == me.id)
					l.add(mNotices.get(i));
			for (Notice n : page(l, p)) {
				User a = user(n.actor);
				x.open("notice").element("type", n.type).element("notice_id", n.id).element("user_id", a.id).element("request_id", n.req).element("screen_name", a.nick)
						.element("notice_des", n.des).element("user_image", head(a)).element("create_at", n.created).element("url", "").element("topic", "").close("notice");
			}
		}
		case "delNotice" -> mNotices.removeIf(n -> n.to == me.id && String.valueOf(n.id).equals(p.get("notice_id")));
		case "loadDynamicInfo" -> x.open("unread").element("comment_me_count", me.unread[1]).element("message_to_me_count", me.unread[5])
				.element("following_count", me.unread[2]).element("follow_new_blog", me.unread[9]).element("transmit_my_blog_count", me.unread[18])
				.element("notice_count", me.unread[20]).close("unread");
		case "resetDynamicInfo" -> {
			int t = intParam(p, "type", 0);
			if (t > 0 && t < 21)
				me.unread[t] = 0;
		}
		case "getUserPrivate" -> {
			User u = who(p, me);
			x.element("lockBlogComment", u.lockBlogComment).element("lockMessage", u.lockMessage).element("showFriend", u.showFriend);
		}
		case "setUserPrivate" -> {
			me.lockBlogComment = p.getOrDefault("lockBlogComment", me.lockBlogComment);
			me.lockMessage = p.getOrDefault("lockMessage", me.lockMessage);
			me.showFriend = p.getOrDefault("showFriend", me.showFriend);
		}
		case "getUserOpRight" -> {
			User u = who(p, me);
			boolean b = u.blocks.contains(me.id);
			x.element("lockBlogComment", !b && allowed(u.lockBlogComment, u, me) ? 0 : 1).element("lockMessage", !b && allowed(u.lockMessage, u, me) ? 0 : 1);
		}
		case "loadBindableAccount" -> {
			for (String[] a : rows("account")) {
				int id = Integer.parseInt(a[1]);
				x.open("account").element("account_id", id).element("account_bind", me.binds.containsKey(id) ? 1 : 0).element("account_name", a[3])
						.element("account_flag", a[2]).element("account_friends", match(w -> w != me && w.binds.containsKey(id)).size()).close("account");
			}
		}
		case "addBindingAccount" -> {
			int a = intParam(p, "account_id", 0);
			String n = p.getOrDefault("name", ""), pw = p.getOrDefault("password", ""), key = a + ":" + ("OAth*User".equals(n) ? pw : n);
			boolean virgin = !mIdentities.containsKey(key);
			me.binds.put(a, new String[] { n, pw });
			if (virgin)
				mIdentities.put(key, me.id);
			x.element("virgin", virgin ? 1 : 0).element("nick", me.nick);
		}
		case "cancelBindedAccount" -> {
			int a = intParam(p, "account_id", 0);
			me.binds.remove(a);
			mIdentities.entrySet().removeIf(e -> e.getValue() == me.id && e.getKey().startsWith(a + ":"));
		}
		case "inviteByOtherAccount" -> log("invite on platform " + p.get("account_id") + " by user " + me.id + ": " + p.get("text"));
		case "checkInvitedInfo" -> {}
		case "deviceActive" -> log("device imei=" + p.get("imei") + " client=" + p.get("client") + " cpId=" + p.get("cpId"));
		case "advise" -> log("advice from user " + (me == null ? "-" : me.id) + ": " + p.get("text"));
		case "bindPhone" -> {
			me.pendingTel = p.getOrDefault("tel", "");
			me.pendingCode = String.valueOf(1000 + mRandom.nextInt(9000));
			log("sms to " + me.pendingTel + ": code " + me.pendingCode);
		}
		case "verifyPhone" -> {
			if (me.pendingCode == null || !me.pendingCode.equals(p.get("code")))
				throw new Fail(BAD, "验证码不对");
			me.phone = me.pendingTel;
			me.pendingCode = null;
			x.element("bind_number", me.phone);
		}
		case "cancelBindPhone" -> me.phone = "";
		case "loadATObject" -> {
			Set<Long> s = new LinkedHashSet<>(me.follows);
			s.addAll(me.friends);
			s.forEach(id -> x.element("key", user(id).nick));
		}
		default -> throw new Fail(BAD, "unknown call " + m);
		}
	}

	/** Normal users by e-mail, nick or phone; Visitor*User by imei; platform users by (platform, name or token). */
	void login(Map<String, String> p, Xml x) {
		String n = p.getOrDefault("name", ""), pw = p.getOrDefault("password", ""), acc = p.getOrDefault("account_id", "");
		User u;
		boolean fresh = false;
		if (n.equals("Visitor*User")) {
			String imei = p.getOrDefault("imei", "");
			List<User> l = match(w -> w.guest && w.imei.equals(imei));
			if (l.isEmpty()) {
				u = newUser(null, "");
				u.guest = true;
				u.imei = imei;
			} else
				u = l.get(0);
		} else if (!acc.isEmpty() || n.equals("OAth*User")) {
			boolean oauth = n.equals("OAth*User");
			String key = acc + ":" + (oauth ? pw : n);
			Long id = mIdentities.get(key);
			if (id == null) {
				u = newUser(null, "");
				u.binds.put(intParam(p, "account_id", 0), new String[] { n, pw });
				mIdentities.put(key, u.id);
				fresh = true;
			} else {
				u = user(id);
				String[] b = u.binds.get(intParam(p, "account_id", 0));
				if (!oauth && b != null && !pw.equals(b[1]))
					throw new Fail(BAD_PW, "用户名或密码错误");
			}
		} else {
			List<User> l = match(w -> !w.guest && !n.isEmpty() && (n.equals(w.nick) || n.equalsIgnoreCase(w.email) || n.equals(w.phone)));
			if (l.isEmpty() || !l.get(0).pw.equals(pw))
				throw new Fail(BAD_PW, "用户名或密码错误");
			u = l.get(0);
		}
		issue(u, x);
		if (fresh)
			x.element("invite", 1);
	}

	void issue(User u, Xml x) {
		String t = token();
		mTokens.put(t, u);
		x.element("user_tocken", t).element("user_id", u.id).element("screen_name", u.nick).element("user_image", head(u));
	}

	User newUser(String nick, String pw) {
		if (nick != null && (nick.isBlank() || byNick(nick) != null))
			throw new Fail(TAKEN, "该昵称已被使用");
		User u = new User();
		u.id = mUsers.size() + 1;
		u.nick = nick != null ? nick : "user" + u.id;
		u.pw = pw == null ? "" : pw;
		mUsers.add(u);
		return u;
	}

	/** A published video or a relay (up null); tells the owner's followers and friends. */
	Video newVideo(User me, Upload up, String content, Map<String, String> p) {
		Video v = new Video();
		v.id = mVideos.size() + 1;
		v.owner = me.id;
		v.up = up;
		v.content = content;
		String c = p.getOrDefault(up == null ? "client" : "clientType", "");
		v.clientDes = c.contains("_") ? c.substring(0, c.indexOf('_')) : c;
		v.lbs = p.getOrDefault("position", "");
		v.vis = intParam(p, "visibility", 0);
		v.toUserIds = v.vis == 3 ? p.getOrDefault("toUserIds", "") : "";
		mVideos.add(v);
		int n = 1000 + mTopics.size();
		for (String t : topics(content))
			mTopics.putIfAbsent(t, n++);
		for (User u : match(w -> w != me && (w.follows.contains(me.id) || w.friends.contains(me.id))))
			u.unread[9]++;
		if (p.containsKey("account_id"))
			log("user " + me.id + " shares video " + v.id + " to platforms " + p.get("account_id") + " mobiles " + p.get("mobiles"));
		return v;
	}

	void notice(User to, User actor, int type, long req, String des) {
		if (to == actor)
			return;
		Notice n = new Notice();
		n.id = mNotices.size() + 1;
		n.to = to.id;
		n.actor = actor.id;
		n.type = type;
		n.req = req;
		n.des = des;
		mNotices.add(n);
		to.unread[20]++;
	}

	void xVideo(Xml x, Video v) {
		x.open("video");
		fields(x, v, v.src != null ? v.src : v);
		if (v.src != null) {
			x.open("video_source");
			fields(x, v.src, v.src);
			x.close("video_source");
		}
		x.close("video");
	}

	/** m holds the media: a relay shows its original's url, splash and length. */
	void fields(Xml x, Video v, Video m) {
		User u = user(v.owner);
		x.element("user_id", u.id).element("screen_name", u.nick).element("user_image", head(u));
		if (u.verified >= 0)
			x.element("verified_type", u.verified);
		x.element("videoblog_id", v.id).element("videoblog_url", m.deleted ? "" : media(m.up)).element("content", v.content).element("visibility", v.deleted ? 4 : v.vis)
				.element("audit", v.deleted ? 4 : 2).element("client_type", 1).element("client_des", v.clientDes).element("created_at", v.created)
				.element("videoblog_len", m.up.secs).element("splash", splash(m)).element("favorites", v.fav).element("comment", v.com).element("trans", v.trans)
				.element("playback", v.plays).element("rotation", 0).element("praise", v.praise).element("lbs_text", v.lbs);
	}

	/** A letter as seen by me: user_id, screen_name and user_image are the other party's. */
	void xMsg(Xml x, Msg g, User me, int count) {
		User u = user(g.from == me.id ? g.to : g.from);
		x.open("message").element("message_id", g.id).element("user_id", u.id).element("text", g.text).element("count", count).element("message_type", g.from == me.id ? 1 : 0)
				.element("create_at", g.created).element("user_image", head(u)).element("screen_name", u.nick)
				.element("splash", g.up == null ? "" : mBase + "img/v" + g.up.id + ".jpg;").element("videoblog_url", g.up == null ? "" : media(g.up)).close("message");
	}

	void videos(Xml x, Map<String, String> p, List<Video> l) {
		for (Video v : page(l, p))
			xVideo(x, v);
	}

	void xUsers(Xml x, User me, Map<String, String> p, List<User> l) {
		for (User u : page(l, p)) {
			x.open("user").element("user_id", u.id).element("screen_name", u.nick).element("sex", u.sex).element("user_image", head(u)).element("user_des", u.content)
					.element("relation", rel(me, u));
			if (u.verified >= 0)
				x.element("verified_type", u.verified);
			x.element("video_count", count(u)).element("friend_count", u.friends.size()).element("fellow_count", u.follows.size()).element("fans_count", fans(u)).close("user");
		}
	}

	void icons(Xml x, String el, String kind) {
		for (String[] c : rows(kind)) {
			List<Video> l = kind.equals("category") ? category(c, "new") : kind.equals("rank") ? rank(c) : List.of();
			x.open(el).element("id", c[1]).element("icon", l.isEmpty() ? img(c[3]) : splash(l.get(0))).element("text", c[2]).close(el);
		}
	}

	List<Video> category(String[] c, String sub) {
		List<String> w = c[4].isEmpty() ? List.of() : Arrays.asList(c[4].split(","));
		List<Video> l = list(v -> v.vis == 0 && v.src == null && (w.isEmpty() || w.stream().anyMatch(low(v.content)::contains)));
		if (sub.equals("elite"))
			l.removeIf(v -> v.praise == 0);
		if (!sub.equals("new"))
			l.sort(Comparator.comparingInt(v -> -v.praise - (sub.equals("hot") ? v.plays : 0)));
		return l;
	}

	List<Video> rank(String[] r) {
		long since = r[5].equals("0") ? 0 : System.currentTimeMillis() - Long.parseLong(r[5]) * 86400000L;
		List<Video> l = list(v -> v.vis == 0 && v.src == null && v.created >= since);
		l.sort(Comparator.comparingInt(v -> -switch (r[4]) {
		case "praise" -> v.praise;
		case "comment" -> v.com;
		case "trans" -> v.trans;
		case "favorites" -> v.fav;
		default -> v.plays;
		}));
		return l;
	}

	/** Stored videos, newest first, that are not deleted and pass f. */
	List<Video> list(Predicate<Video> f) {
		List<Video> l = new ArrayList<>();
		for (int i = mVideos.size() - 1; i >= 0; i--)
			if (!mVideos.get(i).deleted && f.test(mVideos.get(i)))
				l.add(mVideos.get(i));
		return l;
	}

	List<User> match(Predicate<User> f) {
		List<User> l = new ArrayList<>();
		for (User u : mUsers)
			if (f.test(u))
				l.add(u);
		return l;
	}

	List<User> ids(Collection<Long> ids) {
		List<User> l = new ArrayList<>();
		ids.forEach(id -> l.add(user(id)));
		return l;
	}

	static <T> List<T> page(List<T> l, Map<String, String> p) {
		int c = intParam(p, "count", l.size()), from = (intParam(p, "page", 1) - 1) * c;
		return from < 0 || from >= l.size() ? List.of() : l.subList(from, Math.min(l.size(), from + c));
	}

	boolean canSee(User me, Video v) {
		if (me != null && me.id == v.owner)
			return true;
		return switch (v.vis) {
		case 0 -> true;
		case 1 -> me != null && user(v.owner).friends.contains(me.id);
		case 3 -> me != null && ("," + v.toUserIds + ",").contains("," + me.id + ",");
		default -> false;
		};
	}

	/** The viewer's relation to u, as the client's Userinfo codes it. */
	static int rel(User me, User u) {
		if (me == null || me == u)
			return 0;
		boolean b1 = me.blocks.contains(u.id), b2 = u.blocks.contains(me.id), f1 = me.follows.contains(u.id), f2 = u.follows.contains(me.id);
		return b1 && b2 ? 7 : b1 ? 6 : b2 ? 5 : me.friends.contains(u.id) ? 4 : f1 && f2 ? 3 : f1 ? 1 : f2 ? 2 : 0;
	}

	/** Whether the owner's privacy scope (all, follow, fans, friend, none) lets the viewer in. */
	static boolean allowed(String scope, User o, User v) {
		return o == v || scope.equals("all") || v != null && switch (scope) {
		case "follow" -> o.follows.contains(v.id);
		case "fans" -> v.follows.contains(o.id);
		case "friend" -> o.friends.contains(v.id);
		default -> false;
		};
	}

	Video find(long id) {
		if (id < 1 || id > mVideos.size())
			throw new Fail(BAD, "没有这个视频");
		return mVideos.get((int) id - 1);
	}

	Video video(Map<String, String> p, String key, User me) {
		Video v = find(longParam(p, key));
		if (v.deleted || !canSee(me, v))
			throw new Fail(DENIED, "视频已删除或不对你公开");
		return v;
	}

	Video own(Map<String, String> p, User me) {
		Video v = find(longParam(p, "videoBlogId"));
		if (v.owner != me.id)
			throw new Fail(DENIED, "只能修改自己的视频");
		return v;
	}

	Upload upload(Map<String, String> p, User me) {
		Upload u = mUploads.get(p.get("post_id"));
		if (u == null || me != null && u.owner != me.id)
			throw new Fail(BAD, "没有这个上传");
		return u;
	}

	Comment comment(long id) {
		return id < 1 || id > mComments.size() || mComments.get((int) id - 1).gone ? null : mComments.get((int) id - 1);
	}

	User user(long id) {
		return id < 1 || id > mUsers.size() ? null : mUsers.get((int) id - 1);
	}

	User who(Map<String, String> p, User me) {
		User u = p.containsKey("user_id") ? user(longParam(p, "user_id")) : me;
		if (u == null)
			throw new Fail(p.containsKey("user_id") ? BAD : NOT_LOGIN, "没有这个用户");
		return u;
	}

	User other(Map<String, String> p, User me) {
		User u = who(p, me);
		if (u == me)
			throw new Fail(BAD, "不能对自己这样做");
		return u;
	}

	User byNick(String n) {
		List<User> l = match(u -> u.nick.equals(n));
		return l.isEmpty() ? null : l.get(0);
	}

	User byEmail(String e) {
		List<User> l = match(u -> !u.email.isEmpty() && u.email.equalsIgnoreCase(e));
		return l.isEmpty() ? null : l.get(0);
	}

	int count(User u) {
		return (int) mVideos.stream().filter(v -> v.owner == u.id && !v.deleted).count();
	}

	int fans(User u) {
		return match(w -> w.follows.contains(u.id)).size();
	}

	void bump(User u, User me, int i) {
		if (u != me)
			u.unread[i]++;
	}

	/** True when the same request came within 10 s: the client repeats a POST that timed out. */
	boolean again(String key) {
		Long last = mRecent.put(key, System.currentTimeMillis());
		return last != null && System.currentTimeMillis() - last < 10000;
	}

	String head(User u) {
		return mBase + "img/head?u=" + u.id + "v" + u.headVer;
	}

	String media(Upload u) {
		return mBase + "media/" + u.id + ".3gp";
	}

	String url(Video v) {
		return media((v.src != null ? v.src : v).up);
	}

	String splash(Video v) {
		return mBase + "img/v" + (v.src != null ? v.src : v).up.id + ".jpg";
	}

	/** The pictures of the newest of a tile's videos, up to four, for the square's rotation. */
	String splashes(List<Video> l) {
		return l.stream().sorted(Comparator.comparingLong(v -> -v.id)).limit(4).map(this::splash).collect(Collectors.joining(";"));
	}

	String img(String colour) {
		return mBase + "img/c" + colour + ".jpg";
	}

	String token() {
		return String.format("%016x%08x", mRandom.nextLong(), mRandom.nextInt());
	}

	List<String[]> rows(String kind) {
		return mContent.getOrDefault(kind, List.of());
	}

	String[] row(String kind, String id) {
		for (String[] r : rows(kind))
			if (r[1].equals(id))
				return r;
		throw new Fail(BAD, "没有这一项: " + kind + " " + id);
	}

	static Set<String> topics(String s) {
		Set<String> t = new HashSet<>();
		for (Matcher m = TOPIC.matcher(s); m.find();)
			t.add(m.group(1));
		return t;
	}

	/** Writes b at offset at, growing the stored file. */
	static void write(Upload u, int at, byte[] b) {
		if (at + b.length > u.data.length)
			u.data = Arrays.copyOf(u.data, Math.max(at + b.length, u.data.length * 2));
		System.arraycopy(b, 0, u.data, at, b.length);
		u.len = Math.max(u.len, at + b.length);
	}

	/** Seconds from the mp4/3gp movie header (mvhd), 1 when there is none. */
	static int duration(byte[] d, int n) {
		for (int i = 4; i + 36 < n; i++)
			if (d[i] == 'm' && d[i + 1] == 'v' && d[i + 2] == 'h' && d[i + 3] == 'd') {
				int o = i + (d[i + 4] == 1 ? 24 : 16);
				long scale = num(d, o, 4), len = d[i + 4] == 1 ? num(d, o + 4, 8) : num(d, o + 4, 4);
				return scale > 0 ? (int) Math.max(1, (len + scale / 2) / scale) : 1;
			}
		return 1;
	}

	static long num(byte[] d, int o, int n) {
		long v = 0;
		for (int i = 0; i < n; i++)
			v = v << 8 | d[o + i] & 0xff;
		return v;
	}

	static int intParam(Map<String, String> p, String k, int def) {
		try {
			return Integer.parseInt(p.get(k).trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	static long longParam(Map<String, String> p, String k) {
		try {
			return Long.parseLong(p.get(k).trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	static String low(String s) {
		return s == null ? "" : s.toLowerCase();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	synchronized void log(String s) {
		mLog.add(new Date() + " " + s);
	}

	synchronized String showLog() {
		return String.join("\n\n", mLog) + "\n";
	}

	synchronized byte[] media(String postId, boolean play) {
		Upload u = mUploads.get(postId);
		if (u == null)
			return null;
		if (play && u.video != null)
			u.video.plays++;
		return Arrays.copyOf(u.data, u.len);
	}

	synchronized byte[] head(long uid) {
		User u = user(uid);
		return u == null ? null : u.head;
	}

	synchronized String adPage(String id) {
		String[] a = row("ad", id);
		return "<html><head><meta charset=\"utf-8\"></head><body><h3>" + esc(a[2]) + "</h3><p>" + esc(a[3])
				+ "</p><p><a href=\"?cmd=1\">拍一段</a> <a href=\"?cmd=2\">看视频</a></p></body></html>";
	}

	/** Keeps the mail in the log (GET /log) and hands it to the mail stand-in on smtp.mail.example:25 if one listens. */
	void mail(String to, String subject, String text) {
		log("mail to " + to + "\nSubject: " + subject + "\n\n" + text);
		Thread t = new Thread(() -> {
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress("smtp.mail.example", 25), 2000);
				s.setSoTimeout(5000);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8));
				Writer out = new OutputStreamWriter(s.getOutputStream(), UTF_8);
				String head = "From: service@service.example\r\nTo: " + to + "\r\nSubject: =?UTF-8?B?"
						+ Base64.getEncoder().encodeToString(subject.getBytes(UTF_8)) + "?=\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n";
				for (String c : new String[] { null, "HELO service.example", "MAIL FROM:<service@service.example>", "RCPT TO:<" + to + ">", "DATA",
						head + text.replace("\n", "\r\n").replace("\r\n.", "\r\n..") + "\r\n.", "QUIT" }) {
					if (c != null) {
						out.write(c + "\r\n");
						out.flush();
					}
					for (String l; (l = in.readLine()) != null && l.length() > 3 && l.charAt(3) == '-';);
				}
			} catch (IOException e) {
				// no mail stand-in: the log keeps the mail
			}
		});
		t.setDaemon(true);
		t.start();
	}
}
