/*
 * Each public method builds an oUserAction!<method>.do? URL on ConstService.SER_URL and sends it
 * through a new GenericService kept in genericService. The result is either a success flag or a
 * parse of getXml() through a SAX handler. The reply, errors and rowStartIndex are instance state,
 * so read them right after the call they belong to and do not share an instance between threads.
 * Category, conversation and mention lists are also cached as XML files under
 * MyEnvironment.PATH_XML, and a file that fails to parse is deleted so the next call fetches
 * again.
 */
package com.bravatro.weibo.service;

import com.bravatro.weibo.SkinDef;
import com.bravatro.weibo.clientService.AsyncService;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.CheckService;
import com.bravatro.weibo.clientService.ServerConst;
import com.bravatro.weibo.common.FileIO;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.AccountInfo;
import com.bravatro.weibo.model.Category;
import com.bravatro.weibo.model.DynamicInfo;
import com.bravatro.weibo.model.Letter;
import com.bravatro.weibo.model.Notice;
import com.bravatro.weibo.model.SyncAccount;
import com.bravatro.weibo.model.UPrivate;
import com.bravatro.weibo.model.UserGeneral;
import com.bravatro.weibo.model.Userinfo;
import com.bravatro.weibo.parser.AccountInfoHandler;
import com.bravatro.weibo.parser.CategoryHandler;
import com.bravatro.weibo.parser.DynamicinfoHandler;
import com.bravatro.weibo.parser.Friends189Handler;
import com.bravatro.weibo.parser.LetterHandler;
import com.bravatro.weibo.parser.NoticeHandler;
import com.bravatro.weibo.parser.ParserFactory;
import com.bravatro.weibo.parser.StringArrayHandler;
import com.bravatro.weibo.parser.UPrivateHandler;
import com.bravatro.weibo.parser.UserGeneralHandler;
import com.bravatro.weibo.parser.UserinfoHandler;
import com.bravatro.weibo.store.LoginUser;

import java.io.File;
import java.net.URLEncoder;
import java.util.List;

/**
 * 账号、关系、私信、通知、隐私等用户类请求: 拼接URL,解析返回的XML.
 */
public class UserService extends AbstractService {
	static final String USER_URL = "oUserAction!";

	private static String enc(String s) {
		// Null becomes an empty value rather than "null". The charset-less encode uses the
		// platform default, which is UTF-8 on Android.
		return s == null ? "" : URLEncoder.encode(s);
	}

	private StringBuilder url(String method) {
		// Example: url("login") gives SER_URL + "oUserAction!login.do?", ready for query
		// parameters.
		return new StringBuilder(ConstService.SER_URL).append(USER_URL)
				.append(method).append(".do?");
	}

	// GET,只看是否ok
	private boolean get(StringBuilder sBuilder) {
		// A new GenericService for each request, kept in the field so the reply and error
		// accessors read this response.
		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null, null);
	}

	// POST表单,参数由调用者encode
	private boolean post(String method, String content) {
		genericService = new GenericService();
		// The content is sent as the form body unchanged, so callers must pass each value through
		// enc.
		return genericService.invoke(url(method).toString(), content);
	}

	// 登录与注册: 不带token,带imei; 不自动重登录
	private boolean postLogin(String method, String content) {
		// Device fields go in the query string, while the credentials travel in the body.
		StringBuilder sBuilder = url(method).append("imei=")
				.append(enc(SkinDef.IMEI)).append("&client=")
				.append(enc(SkinDef.CLIENT_IDENTIFIER)).append("&cpId=")
				.append(SkinDef.APP_CP);
		genericService = new GenericService();
		genericService.isLoginService = true;
		genericService.processAutoLogin = false;
		return genericService.invoke(sBuilder.toString(), content);
	}

	private List<UserGeneral> loadUsers(StringBuilder sBuilder) {
		if (!get(sBuilder))
			return null;
		UserGeneralHandler handler = new UserGeneralHandler();
		return ParserFactory.parse(genericService.getXml(), handler) ? handler
				.getValues() : null;
	}

	private List<UserGeneral> loadUsers(StringBuilder sBuilder, int startIndex_both) {
		// The start row is kept in rowStartIndex for the caller.
		rowStartIndex = GenericService.addPagination(sBuilder, startIndex_both);
		return loadUsers(sBuilder);
	}

	/**
	 * 登录,不缓存用户(由调用者cacheUser/loginPost). 用户名或密码错误时getErrCode()为"40022".
	 */
	public LoginUser login(String user, String pw, String accountId) {
		StringBuilder content = new StringBuilder("name=").append(enc(user))
				.append("&password=").append(enc(pw));
		// account_id is added only when one is given.
		if (!Helper.isNullEmpty(accountId))
			content.append("&account_id=").append(accountId);
		// A failed login returns null; the reason is left in getErrCode().
		if (!postLogin("login", content.toString()))
			return null;
		String xml = genericService.getXml();
		LoginUser loginUser = new LoginUser();
		loginUser.userTocken = Helper.getXmlContent(xml, ConstService.ELE_USER_TOKEN);
		// The id and token are read from the reply XML by element name.
		loginUser.uid = Helper.parseLong(Helper.getXmlContent(xml, ConstService.ELE_USER_ID));
		loginUser.nickName = Helper.getXmlContent(xml, ConstService.ELE_USER_NAME);
		loginUser.profile = Helper.getXmlContent(xml, ConstService.ELE_USER_PROFILE);
		// The invite element is true only when its text is exactly "1".
		loginUser.inviteToAccount = "1".equals(Helper.getXmlContent(xml, "invite"));
		loginUser.user = user;
		loginUser.pw = pw;
		loginUser.accountId = accountId;
		return loginUser;
	}

	// 注册成功后getXml()含user_tocken, user_id, user_image
	public boolean registUser(String email, String pw, String nick, int sex) {
		return postLogin("registUser", "email=" + enc(email) + "&password="
				+ enc(pw) + "&screen_name=" + enc(nick) + "&sex=" + sex);
	}

	public boolean registSms(String pw, AccountInfo info) {
		return postLogin("registSms", "password=" + enc(pw) + "&screen_name="
				+ enc(info.nickName) + "&sex=" + info.sex);
	}

	// true:昵称已被使用
	public boolean checkNickExist(String nick) {
		// A failed request also returns false.
		return get(url("checkNickExist").append("screen_name=").append(enc(nick)))
				&& "1".equals(Helper.getXmlContent(getXml(), "exist"));
	}

	// null:邮箱可用,否则为提示
	public String checkEmailExist(String email) {
		// Any failed request returns the server's description, not only an address already in use.
		return get(url("checkEmailExist").append("email=").append(enc(email))) ? null
				: getErrDes();
	}

	public boolean changePw(String oldPw, String newPw) {
		return post("changePw", "old_password=" + enc(oldPw) + "&new_password="
				+ enc(newPw));
	}

	public boolean passwordFindByEmail(String email) {
		return get(url("passwordFindByEmail").append("email=").append(enc(email)));
	}

	public boolean passwordFindByTel(String user, String tel) {
		return get(url("passwordFindByTel").append("name=").append(enc(user))
				.append("&tel=").append(enc(tel)));
	}

	public boolean bindPhone(String tel) {
		return get(url("bindPhone").append("tel=").append(enc(tel)));
	}

	// 成功时getXml()可含bind_number
	public boolean verifyPhone(String code) {
		return get(url("verifyPhone").append("code=").append(enc(code)));
	}

	public boolean cancelBindPhone(String tel) {
		return get(url("cancelBindPhone").append("tel=").append(enc(tel)));
	}

	public boolean advise(String text) {
		return post("advise", "text=" + enc(text));
	}

	// 设备激活,成功后不再请求
	public boolean deviceActive() {
		// Sends the same device fields as postLogin, this time in the query string.
		boolean ok = get(url("deviceActive").append("client=")
				.append(enc(SkinDef.CLIENT_IDENTIFIER)).append("&cpId=")
				.append(SkinDef.APP_CP).append("&imei=").append(enc(SkinDef.IMEI)));
		if (ok) {
			CacheService.DeviceActived = true;
			// Records activation both in memory and in preferences.
			Prefers.getPrefers().setValue(Prefers.KEY_ONCE_DEVICE_ACTIVE, 1);
		}
		return ok;
	}

	public boolean checkInvitedInfo() {
		return get(url("checkInvitedInfo"));
	}

	public boolean inviteByOtherAccount(int accountId, String text) {
		return post("inviteByOtherAccount", "account_id=" + accountId + "&text="
				+ enc(text));
	}

	// 成功时getXml()可含virgin, nick
	public boolean addBindingAccount(SyncAccount acc, String user, String pw) {
		return post("addBindingAccount", "account_id=" + acc.accoutId + "&name="
				+ enc(user) + "&password=" + enc(pw));
	}

	public boolean cancelBindedAccount(int accountId) {
		// account_id is numeric, so it needs no encoding.
		return get(url("cancelBindedAccount").append("account_id=").append(accountId));
	}

	// 返回原始XML,由SyncAccountHandler解析
	public String loadBindableAccount(boolean toFindRelation) {
		// relation is 1 to ask for relations and 0 otherwise.
		return get(url("loadBindableAccount").append("relation=").append(
				toFindRelation ? 1 : 0)) ? getXml() : null;
	}

	public AccountInfo loadAccountInfo() {
		if (!get(url("loadAccountInfo")))
			return null;
		AccountInfoHandler handler = new AccountInfoHandler();
		return ParserFactory.parse(getXml(), handler) ? handler.getUserProfile() : null;
	}

	public boolean updateAccountInfo(AccountInfo info) {
		return post("updateAccountInfo", "screen_name=" + enc(info.nickName)
				+ "&content=" + enc(info.content) + "&tag=" + enc(info.tag)
				+ "&crop=" + enc(info.corp) + "&school=" + enc(info.school)
				+ "&birthday=" + enc(info.birthDay) + "&province="
				+ enc(info.province) + "&city=" + enc(info.city) + "&sex="
				+ info.sex);
	}

	// 上传头像(jpeg),成功时getXml()含headimage_id
	public boolean updateUserProfile(byte[] jpeg) {
		genericService = new GenericService();
		// Goes to PORTRAIT_URL instead of the user action URL, with the JPEG bytes as the third
		// argument.
		return genericService.invoke(ServerConst.PORTRAIT_URL + "HeadImageService?",
				null, jpeg);
	}

	public boolean notifyProfileChanged(String headimageId) {
		return get(url("notifyProfileChanged").append("headimage_id=").append(
				enc(headimageId)));
	}

	// uid为-1时按昵称查
	public Userinfo loadUserInfo(long uid, String nick) {
		StringBuilder sBuilder = url("loadUserInfo");
		// -1 switches the lookup from id to nickname.
		if (uid != -1)
			sBuilder.append("user_id=").append(uid);
		else
			sBuilder.append("screen_name=").append(enc(nick));
		if (!get(sBuilder))
			return null;
		UserinfoHandler handler = new UserinfoHandler();
		return ParserFactory.parse(getXml(), handler) ? handler.getUserinfo() : null;
	}

	public UPrivate getUserPrivate(long uid) {
		if (!get(url("getUserPrivate").append("user_id=").append(uid)))
			return null;
		UPrivateHandler handler = new UPrivateHandler();
		return ParserFactory.parse(getXml(), handler) ? handler.getUPrivate() : null;
	}

	// query: lockBlogComment=..&lockMessage=..&showFriend=..&
	public boolean setUserPrivate(String query) {
		return post("setUserPrivate", query);
	}

	// 返回原始XML,含lockBlogComment
	public String getUserOpRight(long uid) {
		return get(url("getUserOpRight").append("user_id=").append(uid)) ? getXml()
				: null;
	}

	public boolean followingAdd(long uid) {
		return get(url("followingAdd").append("user_id=").append(uid));
	}

	public boolean followingCancel(long uid) {
		return get(url("followingCancel").append("user_id=").append(uid));
	}

	// 移除粉丝
	public boolean followerCancel(long uid) {
		return get(url("followerCancel").append("user_id=").append(uid));
	}

	// following: 1保留关注, 0不保留
	public boolean friendCancel(long uid, int following) {
		// following tells the server whether to keep following after the friendship ends.
		return get(url("friendCancel").append("user_id=").append(uid)
				.append("&following=").append(following));
	}

	public boolean friendRequest(long uid, String text) {
		return post("friendRequest", "user_id=" + uid + "&text=" + enc(text));
	}

	// op: 1同意, 0忽略, -1拒绝
	public boolean friendResppone(int op, long requestId) {
		// The request is identified by its request_id, not by user.
		return get(url("friendResppone").append("request_id=").append(requestId)
				.append("&op=").append(op));
	}

	public boolean blackListAdd(long uid) {
		return get(url("blackListAdd").append("user_id=").append(uid));
	}

	public boolean blackListDel(long uid) {
		return get(url("blackListDel").append("user_id=").append(uid));
	}

	public List<UserGeneral> loadFriends(long uid, int startIndex_both) {
		return loadUsers(url("loadFriends").append("user_id=").append(uid),
				startIndex_both);
	}

	// 全部好友,不分页
	public List<UserGeneral> loadFriends(long uid) {
		// Without pagination rowStartIndex stays as it was.
		return loadUsers(url("loadFriends").append("user_id=").append(uid));
	}

	public List<UserGeneral> loadFollowings(long uid, int startIndex_both) {
		return loadUsers(url("loadFollowings").append("user_id=").append(uid),
				startIndex_both);
	}

	public List<UserGeneral> loadFollowers(long uid, int startIndex_both) {
		return loadUsers(url("loadFollowers").append("user_id=").append(uid),
				startIndex_both);
	}

	public List<UserGeneral> loadBlackList(int startIndex_both) {
		return loadUsers(url("loadBlackList"), startIndex_both);
	}

	// 绑定账号上的好友
	public List<UserGeneral> loadAccountRelation(int accountId, int startIndex_both) {
		return loadUsers(url("loadAccountRelation").append("account_id=")
				.append(accountId), startIndex_both);
	}

	// 通讯录(putTels)中的用户
	public List<UserGeneral> loadTelRelation(int startIndex_both) {
		return loadUsers(url("loadTelRelation"), startIndex_both);
	}

	public List<UserGeneral> loadPublicUser(int userType, int sex,
			int startIndex_both, boolean freshen) {
		return loadUsers(url("loadPublicUser").append("type=").append(userType)
				.append("&sex=").append(sex), startIndex_both);
	}

	public boolean putTels(List<String> tels) {
		StringBuilder sBuilder = new StringBuilder("tels=");
		// Each number is encoded and then joined with commas: [123, 456] gives tels=123,456. An
		// empty list posts "tels=".
		for (int i = 0; i < tels.size(); i++) {
			if (i > 0)
				sBuilder.append(',');
			sBuilder.append(enc(tels.get(i)));
		}
		return post("putTels", sBuilder.toString());
	}

	// [0]号码, [1]名字
	public List<String[]> load189Friends() {
		if (!get(url("load189Friends")))
			return null;
		Friends189Handler handler = new Friends189Handler();
		return ParserFactory.parse(getXml(), handler) ? handler.getValues() : null;
	}

	// 用户分类,同loadVBCactory的24小时缓存
	public List<Category> loadUserCactory(boolean freshen) {
		StringBuilder sBuilder = url("loadUserCactory").append("cpId=").append(
				SkinDef.APP_CP);
		File file_xml = new File(MyEnvironment.PATH_XML + "UserCactory.xml");
		// A missing file has lastModified 0, so it counts as expired. abs also treats a time in
		// the future as expired.
		boolean timeExpire = Math.abs(System.currentTimeMillis()
				- file_xml.lastModified()) > 86400000 ? true : false;
		String xmlStr = null;
		// The file is used only when it exists, is less than 24 hours old, and no refresh was
		// asked for.
		if (file_xml.exists() && !freshen && !timeExpire) {
			xmlStr = FileIO.readFile(file_xml.getAbsolutePath(), "utf-8");
		}
		// Fetches when the file was not read or could not be read, and overwrites the file with
		// the reply.
		if (xmlStr == null && get(sBuilder)) {
			xmlStr = getXml();
			FileIO.writeFile(xmlStr, file_xml.getAbsolutePath());
		}
		CategoryHandler handler = new CategoryHandler((short) 1);
		if (ParserFactory.parse(xmlStr, handler))
			return handler.getValue();
		// Deleted when the XML does not parse, so the next call goes to the server.
		file_xml.delete();// 下次重新加载
		return null;
	}

	/**
	 * 私信会话,每个会话一条. 首页按用户缓存; 有未读私信或之后发过私信("6000")时重新加载.
	 */
	public List<Letter> getLetterGroups(int startIndex_both, boolean freshen) {
		StringBuilder sBuilder = url("getLetterGroups");
		// Only the first page (rowStartIndex 0) reads or writes the cache file.
		rowStartIndex = GenericService.addPagination(sBuilder, startIndex_both);
		// One file per logged-in user, named Letters_<User_Id>.xml.
		File file_xml = new File(MyEnvironment.PATH_XML + "Letters_"
				+ CacheService.User_Id + ".xml");
		DynamicInfo info = CheckService.getThis().mDynamicProcessor
				.getCurDynamicInfo();
		// Reload when there are unread letters or the file is older than KEY_TIME_LETTER_GROUP. A
		// missing file has lastModified 0, so any stored time above 0 marks it outdated.
		boolean outed = (info != null && info.counts[DynamicInfo.NOTICE_LETTER] > 0)
				|| file_xml.lastModified() < Prefers.getPrefers().getLongValue(
						Prefers.KEY_TIME_LETTER_GROUP, 0);
		String xmlStr = null;
		if (!freshen && !outed && rowStartIndex == 0)
			xmlStr = FileIO.readFile(file_xml.getAbsolutePath(), "utf-8");
		if (xmlStr == null && get(sBuilder)) {
			xmlStr = getXml();
			if (rowStartIndex == 0)
				FileIO.writeFile(xmlStr, file_xml.getAbsolutePath());
			// Clears the unread-letter notice after every successful fetch, whatever the page.
			CheckService.getThis().mDynamicProcessor
					.cancelNotice(DynamicInfo.NOTICE_LETTER);
		}
		LetterHandler handler = new LetterHandler();
		if (ParserFactory.parse(xmlStr, handler))
			return handler.getValue();
		if (rowStartIndex == 0)
			file_xml.delete();// 下次重新加载
		return null;
	}

	// 与uid的私信会话(LetterAct),新的在前
	public List<Letter> getLetters(long uid, int startIndex_both) {
		StringBuilder sBuilder = url("getLetters").append("user_id=").append(uid);
		// Pagination works as in getLetterGroups, but nothing is cached.
		rowStartIndex = GenericService.addPagination(sBuilder, startIndex_both);
		if (!get(sBuilder))
			return null;
		LetterHandler handler = new LetterHandler();
		return ParserFactory.parse(getXml(), handler) ? handler.getValue() : null;
	}

	// 删除与uid的私信(messageId为0时删除整个会话)
	public boolean delMessage(int messageId, long uid) {
		return get(url("delMessage").append("message_id=").append(messageId)
				.append("&user_id=").append(uid));
	}

	// 发私信,postId为上传完成的视频; 失败返回-1
	public long sendLetter(String text, long toUid, String postId) {
		StringBuilder content = new StringBuilder("user_id=").append(toUid)
				.append("&text=").append(enc(text));
		// post_id is sent only with a video.
		if (postId != null)
			content.append("&post_id=").append(enc(postId));
		if (!post("sendLetter", content.toString()))
			return -1;
		// The returned id is whatever Helper.parseLong makes of the reply's message_id.
		return Helper.parseLong(Helper.getXmlContent(getXml(), "message_id"));
	}

	public List<Notice> loadNotices(int startIndex_both) {
		StringBuilder sBuilder = url("loadNotices");
		rowStartIndex = GenericService.addPagination(sBuilder, startIndex_both);
		if (!get(sBuilder))
			return null;
		NoticeHandler handler = new NoticeHandler();
		// The notice counter is cleared only after the list has parsed.
		if (!ParserFactory.parse(getXml(), handler))
			return null;
		CheckService.getThis().mDynamicProcessor
				.cancelNotice(DynamicInfo.NOTICE_NOTIFY);
		return handler.getValue();
	}

	public boolean delNotice(String noticeId, int type) {
		// The notice id is encoded and type is sent as a number.
		return get(url("delNotice").append("notice_id=").append(enc(noticeId))
				.append("&type=").append(type));
	}

	// 未读计数,后台调用
	public DynamicInfo loadDynamicInfo() {
		if (!get(url("loadDynamicInfo")))
			return null;
		DynamicinfoHandler handler = new DynamicinfoHandler();
		return ParserFactory.parse(getXml(), handler) ? handler.getValue() : null;
	}

	// 清零一项未读计数(DynamicInfo.NOTICE_*)
	public boolean resetDynamicInfo(int noticeType) {
		return get(url("resetDynamicInfo").append("type=").append(noticeType));
	}

	/**
	 * 提及(@)名单,同loadTopics的文件缓存,保留到下次成功加载. sync为false时只读文件(UI线程调用),
	 * 需要时排队由后台加载; first为true时重新加载.
	 */
	public List<String> loadATObject(boolean first, boolean sync) {
		File file_xml = new File(MyEnvironment.PATH_XML + "ATObjects.xml");
		// Reloads on the first call, or when there is no file yet.
		boolean reload = first || !file_xml.exists();
		String xmlStr = null;
		// The synchronous path fetches now and rewrites the file.
		if (sync && reload && get(url("loadATObject"))) {
			xmlStr = getXml();
			FileIO.writeFile(xmlStr, file_xml.getAbsolutePath());
		}
		// The UI path only queues a background load and falls back to the current file. When there
		// is none, it returns null.
		if (!sync && reload)
			AsyncService.getService().put(AsyncService.SERVIC_ATOBJECTS);
		if (xmlStr == null)
			xmlStr = FileIO.readFile(file_xml.getAbsolutePath(), "utf-8");
		if (xmlStr == null)
			return null;
		// The names are the text of every key element, in document order.
		StringArrayHandler handler = new StringArrayHandler("key");
		if (ParserFactory.parse(xmlStr, handler))
			return handler.getValue();
		// An unparseable file is removed so the next call reloads it.
		file_xml.delete();// 下次重新加载
		return null;
	}
}
