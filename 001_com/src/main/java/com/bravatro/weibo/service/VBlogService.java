/*
 * Client-side service that builds request URLs on ConstService.SER_URL, sends each through a new
 * GenericService, and parses the returned XML with a handler via ParserFactory. Several list
 * loaders keep the raw XML in a file and reuse it until it is older than 24 or 4 hours, or until
 * the caller asks for a refresh. A failed parse deletes that file so the next call fetches again.
 * Paged loaders store the result of GenericService.addPagination in the inherited rowStartIndex
 * field. Every request overwrites the shared genericService field, so a reply is read with getXml
 * right after its own invoke.
 */
package com.bravatro.weibo.service;

import com.bravatro.weibo.SkinDef;
import com.bravatro.weibo.clientService.AsyncService;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.CheckService;
import com.bravatro.weibo.common.FileIO;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.Category;
import com.bravatro.weibo.model.Comment;
import com.bravatro.weibo.model.DynamicInfo;
import com.bravatro.weibo.model.SquareItem;
import com.bravatro.weibo.model.Topic;
import com.bravatro.weibo.model.UserGeneral;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.parser.CategoryHandler;
import com.bravatro.weibo.parser.CommentHandler;
import com.bravatro.weibo.parser.ParserFactory;
import com.bravatro.weibo.parser.SquareHandler;
import com.bravatro.weibo.parser.StringArrayHandler;
import com.bravatro.weibo.parser.TopicHandler;
import com.bravatro.weibo.parser.UserGeneralHandler;
import com.bravatro.weibo.parser.VBlogCountHandler;
import com.bravatro.weibo.parser.VBlogHandler;
import com.bravatro.weibo.store.VBlogDB;
import com.bravatro.weibo.widget.AutoCompletion;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Each public method makes one request at most, and none of them throws on a failed request or
 * parse. Loaders return null in those cases, and actions return false.
 */
public class VBlogService extends AbstractService {
	// 广场
	public List<SquareItem> loadSquare(boolean freshen) {
		// cpId ties the request to the value in SkinDef.APP_CP. The same parameter is added by the
		// other square, rank and timeline loaders.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("oSquareAction!loadSquare.do?").append("cpId=")
				.append(SkinDef.APP_CP);
		File file_xml = new File(MyEnvironment.PATH_XML + "Square.xml");
		// 86400000 ms is 24 hours. File.lastModified returns 0 for a missing file, so a file that
		// was never written always counts as expired, and the network branch runs.
		boolean timeExpire = Math.abs(System.currentTimeMillis()
				- file_xml.lastModified()) > 86400000 ? true : false;
		String xmlStr = null;
		// The cache is read only when the file exists, no refresh was asked for and the file is
		// under a day old. Any other case leaves xmlStr null, which triggers the request below.
		if (file_xml.exists() && !freshen && !timeExpire) {
			xmlStr = FileIO.readFile(file_xml.getAbsolutePath(), "utf-8");
		}
		if (xmlStr == null) {
			genericService = new GenericService();
			// invoke is called with null for both extra arguments, as with every plain GET-style
			// loader here. On success its XML is read back from the same instance through getXml.
			boolean success = genericService.invoke(sBuilder.toString(), null,
					null);
			if (success) {
				xmlStr = genericService.getXml();
				// The fresh reply is written to disk before it is parsed. A bad reply is therefore
				// cached briefly, and the delete below removes it.
				FileIO.writeFile(xmlStr, file_xml.getAbsolutePath());
			}
		}
		SquareHandler handler = new SquareHandler();
		boolean ok = ParserFactory.parse(xmlStr, handler);
		// When parsing fails, whether from a corrupt file or a failed fetch, the file is deleted.
		// The next call then skips the cache and requests again.
		if (!ok)
			file_xml.delete();// 下次重新加载
		// Returns null rather than an empty list when parsing fails, so callers must handle null.
		return ok ? handler.getValue() : null;
	}

	// 微拍工厂
	public List<Category> loadVBCactory(boolean freshen) {
		// Same cache flow as loadSquare, but it uses a separate file and a different action.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("oSquareAction!loadClassificationOptions.do?")
				.append("cpId=").append(SkinDef.APP_CP);
		File file_xml = new File(MyEnvironment.PATH_XML + "VBCactory.xml");
		boolean timeExpire = Math.abs(System.currentTimeMillis()
				- file_xml.lastModified()) > 86400000 ? true : false;
		String xmlStr = null;
		if (file_xml.exists() && !freshen && !timeExpire) {
			xmlStr = FileIO.readFile(file_xml.getAbsolutePath(), "utf-8");
		}
		if (xmlStr == null) {
			genericService = new GenericService();
			boolean success = genericService.invoke(sBuilder.toString(), null,
					null);
			if (success) {
				xmlStr = genericService.getXml();
				FileIO.writeFile(xmlStr, file_xml.getAbsolutePath());
			}
		}
		// The short argument 0 is passed to CategoryHandler here, while loadRankCactory passes 2.
		// Only that value and the URL and file name differ between the two methods.
		CategoryHandler handler = new CategoryHandler((short) 0);
		List<Category> results;
		if (ParserFactory.parse(xmlStr, handler)) {
			results = handler.getValue();
		} else {
			file_xml.delete();// 下次重新加载
			results = null;
		}
		return results;
	}

	// 排行工厂
	public List<Category> loadRankCactory(boolean freshen) {
		// Rank categories follow the same 24-hour cache rule, stored in VBRank.xml.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("loadVideoRank.do?").append("cpId=")
				.append(SkinDef.APP_CP);
		File file_xml = new File(MyEnvironment.PATH_XML + "VBRank.xml");
		boolean timeExpire = Math.abs(System.currentTimeMillis()
				- file_xml.lastModified()) > 86400000 ? true : false;
		String xmlStr = null;
		if (file_xml.exists() && !freshen && !timeExpire) {
			xmlStr = FileIO.readFile(file_xml.getAbsolutePath(), "utf-8");
		}
		if (xmlStr == null) {
			genericService = new GenericService();
			boolean success = genericService.invoke(sBuilder.toString(), null,
					null);
			if (success) {
				xmlStr = genericService.getXml();
				FileIO.writeFile(xmlStr, file_xml.getAbsolutePath());
			}
		}
		CategoryHandler handler = new CategoryHandler((short) 2);
		List<Category> results;
		if (ParserFactory.parse(xmlStr, handler)) {
			results = handler.getValue();
		} else {
			file_xml.delete();// 下次重新加载
			results = null;
		}
		return results;
	}

	// 加载搜索记录
	public List<String> loadSearchKeys(boolean freshen) {
		// Hot search keys are cached with no age check on read. The age is enforced at the end of
		// the method instead, by deleting the file once it is over 4 hours old.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("oSquareAction!loadSearchHotKey.do?");
		File file_xml = new File(MyEnvironment.PATH_XML + "ServeHotKeys.xml");
		String xmlStr = null;
		if (!freshen && file_xml.exists()) {
			xmlStr = FileIO.readFile(file_xml.getAbsolutePath(), "utf-8");
		}
		if (xmlStr == null) {
			genericService = new GenericService();
			boolean success = genericService.invoke(sBuilder.toString(), null,
					null);
			if (success) {
				xmlStr = genericService.getXml();
				FileIO.writeFile(xmlStr, file_xml.getAbsolutePath());
			}
		}
		// parser
		StringArrayHandler handler = new StringArrayHandler("key");
		// Server keys go into a set so that local autocompletion entries can be checked for
		// duplicates against them. The set stays empty when parsing fails.
		HashSet<String> ss = new HashSet<String>();
		if (ParserFactory.parse(xmlStr, handler)) {
			ss.addAll(handler.getValue());
		} else {
			file_xml.delete();// 下次重新加载
		}
		// Up to 4 locally remembered entries that the server did not return are placed first. For
		// example, with autos {"a","b","c","d","e"} and "b" among the server keys, the result
		// starts a, c, d, e.
		String[] autos = AutoCompletion.getInstance(1)
				.getAutos();
		ArrayList<String> results = new ArrayList<String>(20);
		if (autos != null) {
			for (int i = 0; i < autos.length && results.size() < 4; i++) {
				if (!ss.contains(autos[i]))
					results.add(autos[i]);
			}
		}
		// The server keys are appended after the local ones, but only when parsing produced at
		// least one key.
		if (ss.size() > 0)
			results.addAll(handler.getValue());
		// 14400000 ms is 4 hours. A file written just now has a current timestamp and survives,
		// while an older file is removed so the next call refetches it.
		if (Math.abs(System.currentTimeMillis() - file_xml.lastModified()) > 14400000L) {
			file_xml.delete();// 下次重新加载
		}
		return results;
	}

	// 加载topic
	public List<String> loadTopics(boolean sync) {
		// In sync mode the method may fetch from the network. In async mode it only reads the file
		// and hands refreshing off to AsyncService.
		File file_xml = new File(MyEnvironment.PATH_XML + "Topics.xml");
		String xmlStr = null;
		// A missing file has lastModified 0, so outed is true for it.
		boolean outed = Math.abs(System.currentTimeMillis()
				- file_xml.lastModified()) > 14400000L;
		// Sync mode reads only a fresh file. Async mode reads any existing file, however old, so
		// stale topics can still be shown. A sync call with a missing or stale file leaves xmlStr
		// null.
		if ((sync && !outed) || (!sync && file_xml.exists()))
			xmlStr = FileIO.readFile(file_xml.getAbsolutePath(), "utf-8");
		// Only sync mode goes to the server. Async mode with no file returns null without a
		// request.
		if (xmlStr == null && sync) {
			StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
					.append("oSquareAction!loadTrendsKey.do?");
			genericService = new GenericService();
			boolean success = genericService.invoke(sBuilder.toString(), null,
					null);
			if (success) {
				xmlStr = genericService.getXml();
				FileIO.writeFile(xmlStr, file_xml.getAbsolutePath());
			}
		}
		if (!sync && outed) {// 异步且过期,由后台重新加载
			// Queues job 1 on AsyncService. The stale data read above is still returned this time.
			AsyncService.getService().put(1);// 下次重新加载
		}
		StringArrayHandler handler;
		if (xmlStr != null) {
			handler = new StringArrayHandler("key");
			if (ParserFactory.parse(xmlStr, handler)) {
				return handler.getValue();
			} else {
				file_xml.delete();// 下次重新加载
			}
		}
		// Returns null when there is no XML or when parsing fails.
		return null;
	}
	/**
	 * Square topics use the 24-hour file cache, with the same delete-on-parse-failure rule as
	 * loadSquare.
	 */
	public List<Topic> loadSquareTopics(boolean freshen) {
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("loadSquareTrends.do?").append("cpId=")
				.append(SkinDef.APP_CP);
		File file_xml = new File(MyEnvironment.PATH_XML + "SquareTopic.xml");
		boolean timeExpire = Math.abs(System.currentTimeMillis()
				- file_xml.lastModified()) > 86400000 ? true : false;
		String xmlStr = null;
		if (file_xml.exists() && !freshen && !timeExpire) {
			xmlStr = FileIO.readFile(file_xml.getAbsolutePath(), "utf-8");
		}
		if (xmlStr == null) {
			genericService = new GenericService();
			boolean success = genericService.invoke(sBuilder.toString(), null,
					null);
			if (success) {
				xmlStr = genericService.getXml();
				FileIO.writeFile(xmlStr, file_xml.getAbsolutePath());
			}
		}
		TopicHandler handler = new TopicHandler();
		List<Topic> results;
		if (ParserFactory.parse(xmlStr, handler)) {
			results = handler.getValue();
		} else {
			file_xml.delete();// 下次重新加载
			results = null;
		}
		return results;
	}

	// 所有分类均使用此方法
	public List<VBlog> loadCategoryBlogs(int category, String catSub,
			int startIndex_both, long max_id, boolean freshen) {
		// Serves every category. catSub adds a subType filter, and max_id is appended only when it
		// is not -1.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("oSquareAction!loadClassificationVideos.do?")
				.append("classification=").append(category);
		if (catSub != null)
			sBuilder.append("&subType=").append(catSub);
		// addPagination appends the paging parameters, and its return value is kept in
		// rowStartIndex. Zero marks the first page, which is the only page that uses the cache.
		rowStartIndex = GenericService
				.addPagination(sBuilder, startIndex_both);
		if (max_id != -1)
			sBuilder.append("&max_id=").append(max_id);
		// cached
		File file_xml = new File(MyEnvironment.APP_TMP_PATH + "cat_" + category
				+ catSub + ".xml");
		// Video lists in the temp path expire after 4 hours, not 24.
		boolean timeExpire = Math.abs(System.currentTimeMillis()
				- file_xml.lastModified()) > 14400000 ? true : false;
		String xmlStr = null;
		// Later pages, or any refresh, always go to the server. Only a fresh first page is read
		// from disk.
		if (!freshen && !timeExpire && rowStartIndex == 0) {
			xmlStr = FileIO.readFile(file_xml.getAbsolutePath(), "utf-8");
		}
		// 从服务器加载
		if (xmlStr == null) {
			genericService = new GenericService();
			boolean success = genericService.invoke(sBuilder.toString(), null,
					null);
			if (success) {
				xmlStr = genericService.getXml();
				// Only the first page is written to disk, so a later page never overwrites the
				// cached head of the list.
				if (rowStartIndex == 0)
					FileIO.writeFile(xmlStr, file_xml.getAbsolutePath());
			}
		}
		if (xmlStr != null) {
			VBlogHandler handler = new VBlogHandler();
			if (ParserFactory.parse(xmlStr, handler)) {
				return handler.getValues();
			} else {
				// A parse failure on a later page leaves the cached first page in place.
				if (rowStartIndex == 0)
					file_xml.delete();// 下次重新加载
			}
		}
		return null;
	}

	// 加载排行
	public List<VBlog> loadRankBlogs(int rankType, int startIndex_both,
			long max_id, boolean freshen) {
		// Rank videos use the same paging and first-page cache rules as loadCategoryBlogs. They
		// are keyed by rankType in rank_<rankType>.xml.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("oTimelineAction!loadRankVideos.do?")
				.append("videoType=").append(rankType).append("&cpId=")
				.append(SkinDef.APP_CP);
		rowStartIndex = GenericService
				.addPagination(sBuilder, startIndex_both);
		if (max_id != -1)
			sBuilder.append("&max_id=").append(max_id);
		// cached
		File file_xml = new File(MyEnvironment.APP_TMP_PATH + "rank_"
				+ rankType + ".xml");
		boolean timeExpire = Math.abs(System.currentTimeMillis()
				- file_xml.lastModified()) > 14400000 ? true : false;
		String xmlStr = null;
		if (!freshen && !timeExpire && rowStartIndex == 0) {
			xmlStr = FileIO.readFile(file_xml.getAbsolutePath(), "utf-8");
		}
		// 从服务器加载
		if (xmlStr == null) {
			genericService = new GenericService();
			boolean success = genericService.invoke(sBuilder.toString(), null,
					null);
			if (success) {
				xmlStr = genericService.getXml();
				if (rowStartIndex == 0)
					FileIO.writeFile(xmlStr, file_xml.getAbsolutePath());
			}
		}
		if (xmlStr != null) {
			VBlogHandler handler = new VBlogHandler();
			if (ParserFactory.parse(xmlStr, handler)) {
				return handler.getValues();
			} else {
				if (rowStartIndex == 0)
					file_xml.delete();// 下次重新加载
			}
		}
		return null;
	}

	// 加载话题 topicId or topicKey
	public List<VBlog> loadTopicBlogs(String topicId, String topicKey,
			int startIndex_both, long max_id, boolean freshen) {
		// topicId takes precedence. topicKey is URL-encoded and sent only when topicId is null. If
		// both are null, no topic parameter is sent.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("oSquareAction!loadTrendVideos.do?");
		if (topicId != null)
			sBuilder.append("topic_id=").append(topicId);
		else if (topicKey != null) {
			sBuilder.append("topic=").append(URLEncoder.encode(topicKey));
		}
		rowStartIndex = GenericService
				.addPagination(sBuilder, startIndex_both);
		if (max_id != -1)
			sBuilder.append("&max_id=").append(max_id);
		// cached
		topicKey = topicKey == null ? "no" : topicKey;
		File file_xml = new File(MyEnvironment.APP_TMP_PATH + "topic_"
				+ topicId + "_" + (topicKey.hashCode()) + ".xml");
		boolean timeExpire = Math.abs(System.currentTimeMillis()
				- file_xml.lastModified()) > 14400000 ? true : false;
		String xmlStr = null;
		if (!freshen && !timeExpire && rowStartIndex == 0) {
			xmlStr = FileIO.readFile(file_xml.getAbsolutePath(), "utf-8");
		}
		// 从服务器加载
		if (xmlStr == null) {
			genericService = new GenericService();
			boolean success = genericService.invoke(sBuilder.toString(), null,
					null);
			if (success) {
				xmlStr = genericService.getXml();
				if (rowStartIndex == 0)
					FileIO.writeFile(xmlStr, file_xml.getAbsolutePath());
			}
		}
		if (xmlStr != null) {
			VBlogHandler handler = new VBlogHandler();
			if (ParserFactory.parse(xmlStr, handler)) {
				return handler.getValues();
			} else {
				if (rowStartIndex == 0)
					file_xml.delete();// 下次重新加载
			}
		}
		return null;
	}

	// 加载相关
	public List<VBlog> loadRelatedBlogs(long blogId) {
		// Related videos are never cached. A failed request or parse returns null.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("oTimelineAction!loadRelatedVideos.do?")
				.append("blog_id=").append(blogId);
		genericService = new GenericService();
		boolean ok = genericService.invoke(sBuilder.toString(), null, null);
		if (!ok)
			return null;
		VBlogHandler handler = new VBlogHandler();
		return (ParserFactory.parse(genericService.getXml(), handler)) ? handler
				.getValues() : null;
	}

	// 读取所有VBlog
	public List<VBlog> loadVBlog(int type, int startIndex_bothnext, long max_id) {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL);
		// Picks the timeline action from the owner type. An unrecognised type falls back to the
		// public list, but getOwnerDes(type) still sends the original type as videoType.
		if (type == VBlog.OWNER_ALL) {
			sBuilder.append("oTimelineAction!loadAllVideos.do?");
		} else if (type == VBlog.OWNER_HOT) {
			sBuilder.append("oTimelineAction!loadPublicVideos.do?");
		} else if (type == VBlog.OWNER_FRIEND) {
			sBuilder.append("oTimelineAction!loadFriendVideos.do?");
		} else if (type == VBlog.OWNER_ATTENTION) {
			sBuilder.append("oTimelineAction!loadFollowingVideos.do?");
		} else if (type == VBlog.OWNER_MY) {
			sBuilder.append("oTimelineAction!loadMyVideos.do?");
		} else {
			sBuilder.append("oTimelineAction!loadPublicVideos.do?");
		}
		sBuilder.append("videoType=").append(VBlog.getOwnerDes(type))
				.append("&cpId=").append(SkinDef.APP_CP);
		rowStartIndex = GenericService.addPagination(sBuilder,
				startIndex_bothnext);
		if (max_id != -1)
			sBuilder.append("&max_id=").append(max_id);
		List<VBlog> results;
		genericService = new GenericService();
		boolean ok = genericService.invoke(sBuilder.toString(), null, null);
		if (!ok)
			return null;
		VBlogHandler handler = new VBlogHandler();
		// A successful parse of the all-owners timeline clears the pending blog notice through
		// CheckService's dynamic processor.
		if (ParserFactory.parse(genericService.getXml(), handler)) {
			if (type == VBlog.OWNER_ALL)
				CheckService.getThis().mDynamicProcessor
						.cancelNotice(DynamicInfo.NOTICE_BLOG);
			results = handler.getValues();
			if (results != null && results.size() > 0) {
				// Non-empty results are stored in VBlogDB under their type. On the first page the
				// stored rows of that type are deleted first, so the store restarts from the
				// newest page. Later pages are appended to it.
				VBlogDB databaseHelper = new VBlogDB();
				if(rowStartIndex == 0)databaseHelper.delete(type);
				databaseHelper.insert(results, type);
			} else {
				// An empty list is turned into null, so callers see no difference between an empty
				// timeline and a failure.
				results = null;
			}
		} else {
			results = null;
		}
		return results;
	}

	// 加载某个用户的微拍
	public List<VBlog> loadUserBlogs(long user_id, int startIndex_bothnext) {
		StringBuilder sBuilder = new StringBuilder();
		// Always requests OWNER_NEW videos for the given user. Nothing is cached or stored in the
		// database.
		sBuilder.append(ConstService.SER_URL).append("loadVideos.do?")
				.append("user_id=").append(user_id).append("&videoType=")
				.append(VBlog.getOwnerDes(VBlog.OWNER_NEW));
		rowStartIndex = GenericService.addPagination(sBuilder,
				startIndex_bothnext);
		List<VBlog> results;
		genericService = new GenericService();
		boolean ok = genericService.invoke(sBuilder.toString(), null, null);
		if (!ok)
			return null;
		VBlogHandler handler = new VBlogHandler();
		results = (ParserFactory.parse(genericService.getXml(), handler)) ? handler
				.getValues() : null;
		return results;
	}

	// 按Id加载微博
	public VBlog loadBlogById(long vid) {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL).append("loadVideoInfo.do?")
				.append("videoblog_id=").append(vid);
		genericService = new GenericService();
		boolean ok = genericService.invoke(sBuilder.toString(), null, null);
		if (!ok)
			return null;
		VBlogHandler handler = new VBlogHandler();
		if (ParserFactory.parse(genericService.getXml(), handler)) {
			List<VBlog> blogs = handler.getValues();
			// The result counts only when exactly one blog was parsed. Zero or several blogs both
			// yield null.
			if (blogs != null && blogs.size() == 1) {
				return blogs.get(0);
			}
		}
		return null;
	}

	// 读取转发我的微博
	public List<VBlog> loadBlogRehandme(int startIndex_bothnext) {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL).append(
				"oTimelineAction!loadRelayVideos.do?");
		rowStartIndex = GenericService.addPagination(sBuilder,
				startIndex_bothnext);
		List<VBlog> results;
		genericService = new GenericService();
		boolean ok = genericService.invoke(sBuilder.toString(), null, null);
		if (!ok)
			return null;
		VBlogHandler handler = new VBlogHandler();
		if (ParserFactory.parse(genericService.getXml(), handler)) {
			// A successful parse clears the relayed-to-me notice.
			CheckService.getThis().mDynamicProcessor.cancelNotice(DynamicInfo.NOTICE_REHAND_ED);
			results = handler.getValues();
		} else {
			results = null;
		}
		return results;
	}

	// 加载动态数据
	public boolean loadDynamicData(VBlog blog) {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL).append("loadVideoDynamic.do?")
				.append("videoblog_id=").append(blog.vId);
		genericService = new GenericService();
		boolean ok = genericService.invoke(sBuilder.toString(), null, null);
		if (!ok)
			return false;
		// The blog object is handed to the handler. The return value only reports whether the
		// request and parse succeeded.
		VBlogCountHandler handler = new VBlogCountHandler(blog);
		return ParserFactory.parse(genericService.getXml(), handler);
	}

	// 搜索微拍
	public List<VBlog> searchBlogs(String key, int startIndex_both) {
		StringBuilder sBuilder;
		List<VBlog> blogs = null;
		// A null or whitespace-only key returns null without a request.
		if (key == null || key.trim().length() == 0)
			return blogs;
		sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL).append("searchVideo.do?")
				.append("text=").append(URLEncoder.encode(key));
		rowStartIndex = GenericService
				.addPagination(sBuilder, startIndex_both);
		genericService = new GenericService();
		boolean ok = genericService.invoke(sBuilder.toString(), null, null);
		if (ok) {
			VBlogHandler handler = new VBlogHandler();
			blogs = (ParserFactory.parse(genericService.getXml(), handler)) ? handler
					.getValues() : null;
		}
		return blogs;
	}
	// 搜索用户 
	public List<UserGeneral> searUsers(String key, int startIndex_both) {
		StringBuilder sBuilder;
		List<UserGeneral> users = null;
		// Unlike searchBlogs, the blank check here is delegated to Helper.isNullEmpty.
		if (Helper.isNullEmpty(key))
			return users;
		sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL).append("searchUser.do?")
				.append("text=").append(URLEncoder.encode(key));
		rowStartIndex = GenericService
				.addPagination(sBuilder, startIndex_both);
		genericService = new GenericService();
		boolean ok = genericService.invoke(sBuilder.toString(), null, null);
		if (ok) {
			UserGeneralHandler handler = new UserGeneralHandler();
			users = (ParserFactory.parse(genericService.getXml(), handler)) ? handler
					.getValues() : null;
		}
		return users;
	}

	
//	comment
	public boolean commentBlog(long blogId, String content, long commentId) {
		// A null comment is rejected before any request is made.
		if (content == null)
			return false;
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL).append("commentVideo.do?")
				.append("videoblog_id=").append(blogId);
		// commentId -1 means a top-level comment. Any other value is sent as the comment being
		// replied to.
		if (commentId != -1)
			sBuilder.append("&replyed_comment_id=").append(commentId);
		genericService = new GenericService();
		// The encoded text goes to the two-argument invoke as a separate argument, not as part of
		// the URL.
		return genericService.invoke(sBuilder.toString(), "text="
				+ URLEncoder.encode(content));
	}

	public boolean commentDel(long commentId) {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL).append("deleteComment.do?")
				.append("comment_id=").append(commentId);
		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null, null);
	}

	// 转发
	public boolean relayBlog(long blogId, String content, String accountIds, String position) {
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("relayVideo.do?").append("videoblog_id=").append(blogId);
		// The account list is sent only when it is not null or empty.
		if (!Helper.isNullEmpty(accountIds)) {// 群发
			sBuilder.append("&account_id=").append(accountIds);
			// 账号"26"需附带已保存的手机号
			if(accountIds.indexOf("26")!=-1){
				// The saved value under preference "72" is appended as mobiles only when it
				// exists.
				final String shareTels = Prefers.getPrefers().getValue("72");
				if(shareTels != null)
					sBuilder.append("&mobiles=").append(shareTels);
			}
		}
		if(position != null)
			sBuilder.append("&position=").append(position);
		// 追加客户端类型
		sBuilder.append("&client=").append(
				URLEncoder.encode(SkinDef.CLIENT_IDENTIFIER));
		genericService = new GenericService();
		// With content, the encoded text is passed through the two-argument invoke. Without
		// content, the relay is sent with the three-argument form and no text.
		return content != null ? genericService.invoke(sBuilder.toString(),
				"text=" + URLEncoder.encode(content)) : genericService.invoke(
				sBuilder.toString(), null, null);
	}

	// 分享给天翼好友
	public boolean shareBlog189(long blogId, String content, String destTels) {
		// Content is cut to its first 50 chars, so an 80-char message sends only chars 0 to 49.
		// The content is then URL-encoded into the query along with the destination numbers.
		if (content.length() > 50)
			content = content.substring(0, 50);
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("shareTianyiFriend.do?").append("videoblog_id=")
				.append(blogId).append("&friends=").append(URLEncoder.encode(destTels))
				.append("&content=").append(URLEncoder.encode(content));
		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null, null);
	}

	// email分享
	public boolean emailShareBlog(long blogId, String emailAddresses) {
		// The address list is URL-encoded as one email parameter, and the result is only invoke's
		// success flag.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("emailShare.do?").append("blog_id=").append(blogId)
				.append("&email=").append(URLEncoder.encode(emailAddresses));
		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null, null);
	}

	// 加载可视范围
	public boolean loadBlogVisibility(long blog) {
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("oVideoAction!getVideoVisibility.do?")
				.append("videoBlogId=").append(blog);
		genericService = new GenericService();
		// Only the request's success is returned. Whatever XML comes back stays in genericService
		// for a caller to read.
		return genericService.invoke(sBuilder.toString(), null, null);
	}

	// 修改可视范围
	public boolean modifyBlogVisibility(long blog, int visibility,
			String toUserIds) {
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("oVideoAction!modifyVideoVisibility.do?");
		// The builder is used twice. Its first contents are kept as the URL, then it is cleared
		// and rebuilt as the parameter string passed separately to invoke.
		String url = sBuilder.toString();
		sBuilder.setLength(0);
		sBuilder.append("videoBlogId=").append(blog).append("&visibility=")
				.append(visibility);
		// toUserIds is sent only for VISIBILITY_SPECIAL and only when it is non-empty. For other
		// visibilities it is ignored.
		if (visibility == VBlog.VISIBILITY_SPECIAL
				&& !Helper.isNullEmpty(toUserIds))
			sBuilder.append("&toUserIds=").append(toUserIds);
		genericService = new GenericService();
		return genericService.invoke(url, sBuilder.toString());
	}
	
	
	// 加载评论
	public List<Comment> loadComments(long blog, boolean comment, int startIndex_both) {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL).append(
				"oTimelineAction!loadComments.do?");
		// When comment is true, the current user's comments are loaded by CacheService.User_Id and
		// the blog argument is ignored. Otherwise the blog's comments are loaded.
		if (comment)
			sBuilder.append("user_id=").append(CacheService.User_Id);
		else {
			sBuilder.append("blog_id=").append(blog);
		}
		rowStartIndex = GenericService.addPagination(sBuilder,
				startIndex_both);
		List<Comment> results;
		genericService = new GenericService();
		boolean ok = genericService.invoke(sBuilder.toString(), null, null);
		if (!ok)
			return null;
		CommentHandler handler = new CommentHandler();
		if (ParserFactory.parse(genericService.getXml(), handler)) {
			// Only the user's own comment list clears the comment notice.
			if(comment)CheckService.getThis().mDynamicProcessor
			.cancelNotice(DynamicInfo.NOTICE_COMMENT);
			results = handler.getList();
		} else
			results = null;
		return results;
	}
	
	// 加载评论
		public List<Comment> loadComments(long blog, int startIndex, int maxCount) {
			StringBuilder sBuilder = new StringBuilder();
			sBuilder.append(ConstService.SER_URL).append(
					"oTimelineAction!loadComments.do?");
			{
				// The page number is derived from the offset with integer division: startIndex 40
				// with maxCount 20 gives page 3, and startIndex 25 gives page 2. maxCount must be
				// positive, since 0 throws ArithmeticException. This overload leaves rowStartIndex
				// untouched.
				sBuilder.append("blog_id=").append(blog)
					.append("&page=").append(1+startIndex/maxCount)
					.append("&count=").append(maxCount);
			}
			List<Comment> results;
			genericService = new GenericService();
			boolean ok = genericService.invoke(sBuilder.toString(), null, null);
			if (!ok)
				return null;
			CommentHandler handler = new CommentHandler();
			if (ParserFactory.parse(genericService.getXml(), handler)) {
				results = handler.getList();
			} else
				results = null;
			return results;
		}

//	 点赞
		public boolean likeBlog(long blogId) {
			// Likes are fire-and-forget, and only invoke's success flag comes back.
			StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
					.append("addPraise.do?").append("videoblog_id=")
					.append(blogId);
			genericService = new GenericService();
			return genericService.invoke(sBuilder.toString(), null, null);
		}

//	 收藏
		public boolean favoriteBlog(long blog) {
			// Adding and removing a favorite use the same videoblog_id parameter and differ only
			// in the action.
			StringBuilder sBuilder = new StringBuilder();
			sBuilder.append(ConstService.SER_URL).append("favoritesAdd.do?")
					.append("videoblog_id=").append(blog);
			genericService = new GenericService();
			return genericService.invoke(sBuilder.toString(), null, null);
		}

//	取消收藏
		public boolean favoriteDel(long blog) {
			StringBuilder sBuilder = new StringBuilder();
			sBuilder.append(ConstService.SER_URL)
					.append("favoritesDelete.do?");
			sBuilder.append("videoblog_id=").append(blog);
			genericService = new GenericService();
			return genericService.invoke(sBuilder.toString(), null, null);
		}

//	打开收藏夹
		public List<VBlog> getFavorites(int startIndex_both) {
			StringBuilder sBuilder = new StringBuilder();
			sBuilder.append(ConstService.SER_URL).append(
					"favoritesList.do?");
			// Favorites are paged like the other lists but never cached, and a failed request or
			// parse returns null.
			rowStartIndex = GenericService.addPagination(sBuilder,
					startIndex_both);
			genericService = new GenericService();
			boolean ok = genericService.invoke(sBuilder.toString(), null, null);
			if (!ok)
				return null;
			String xml = genericService.getXml();
			VBlogHandler handler = new VBlogHandler();
			if (ParserFactory.parse(xml, handler)) {
				return handler.getValues();
			}
			return null;
		}

//	 举报
		public boolean reportBlog(long blog, String detail) {
			StringBuilder sBuilder = new StringBuilder();
			sBuilder.append(ConstService.SER_URL).append(
					"oVideoAction!reportVideo.do?").append("videoBlogId=")
					.append(blog);
			genericService = new GenericService();
			// The report detail is URL-encoded and sent through the two-argument invoke.
			return genericService.invoke(sBuilder.toString(), "text="
					+ URLEncoder.encode(detail));
		}
		
//		 删除微拍
		public boolean delBlog(long blog) {
			// Deletion returns only whether the request succeeded. Any cached list file or VBlogDB
			// row holding the video is left as is.
			StringBuilder sBuilder = new StringBuilder();
			sBuilder.append(ConstService.SER_URL).append(
					"oVideoAction!videoDelete.do?").append("videoBlogId=")
					.append(blog);
			genericService = new GenericService();
			return genericService.invoke(sBuilder.toString(), null,null);
		}
		
		
}
