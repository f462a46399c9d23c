/*
 * Runs the background half of a list-item action chosen in InfoAct, then reacts on the UI thread.
 * The constructor captures the adapter item at the clicked position. doInBackground makes the
 * server call that the clicked view id needs. onPostExecute then opens a screen or removes the
 * row. mViewClicked picks the branch in both phases, so the two switches must agree on which ids
 * need server work. Ids with no case in doInBackground, such as the home-page and ad-detail ids,
 * return true untouched and go straight to the navigation step.
 */
package com.bravatro.weibo.info;

import android.app.Activity;
import android.content.Intent;

import com.bravatro.weibo.HomePageAct;
import com.bravatro.weibo.WebviewAct;
import com.bravatro.weibo.blog.BlogDetailAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.model.Base;
import com.bravatro.weibo.model.Comment;
import com.bravatro.weibo.model.FriendRequest;
import com.bravatro.weibo.model.Letter;
import com.bravatro.weibo.model.Notice;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;

/**
 * 异步任务，执行列表项点击所需的后台操作.
 */
public class LoadAsyncClick extends LoaderAsyncTask{
	Activity mActivity;
	int mPos;
	ListBaseAdapter<?> curAdapter;
	Object item;
	
	public LoadAsyncClick(Activity act, int pos,int viewid,ListBaseAdapter<?> adapter) {
		super(act);
		mActivity = act;
		mViewClicked = viewid;
		mPos = pos;
		curAdapter = adapter;
		// The item is read once here, so later changes to the adapter do not change which object
		// the task acts on. Its runtime type must match the cast used by the chosen case (Notice,
		// Comment, Letter or Base), or a ClassCastException follows.
		item = curAdapter.getItem(pos);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean ret = true;
		VBlogService service = new VBlogService();
		UserService userService = new UserService();
		switch (mViewClicked) {
		case InfoAct.MENU_ITEM_COLLECT_VIDEO:{
			Notice notice = (Notice)item;
			// For this id the notice's requestID is used as a blog id. A loaded blog is stored in
			// CacheService under the VBlog class's simple name, and onPostExecute then opens
			// BlogDetailAct with no extras.
			VBlog blog = service.loadBlogById(notice.requestID);
			mService = service;
			ret = blog != null;
			if(ret)
				CacheService.set(VBlog.class.getSimpleName(), blog);
		}
			break;
		case InfoAct.MENU_ITEM_COMMENT_DEL:{//(删除操作)
			Comment comment = (Comment)item;
			mService = service;
			ret = service.commentDel(comment.commentId);
		}
			break;
		case InfoAct.MENU_ITEM_COMMENT_VIDEO:{//(回复评论 只取了对应comment的博客)
			Comment comment = (Comment)item;
			mService = service;
			VBlog blog = service.loadBlogById(comment.vid);
			ret = blog != null;
			if(ret)
				CacheService.set(VBlog.class.getSimpleName(), blog);
		}
			break;
		case InfoAct.MENU_ITEM_SESSION_DEL:{//只能单个删除
			Letter letter = (Letter)item;
			mService = userService;
			ret = userService.delMessage(0, letter.uid);
		}
			break;
		case InfoAct.MENU_ITEM_FRIEND_ADD:{
			Notice notice = (Notice)item;
			mService = userService;
			// The notice is deleted only after the agree call succeeds. A failed agree keeps the
			// notice and leaves ret false, so the row is not removed.
			ret = userService.friendResppone(FriendRequest.REQUEST_OPERATION_AGREE, notice.requestID);
			if(ret)
				ret = userService.delNotice(notice.noticeID, notice.type);
		}
			break;
		case InfoAct.MENU_ITEM_NOTICE_DEL:{
			Notice notice = (Notice)item;
			mService = userService;
			ret = userService.delNotice(notice.noticeID, notice.type);
		}
			break;
		}
		return ret;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		// A null result is treated as failure, so nothing is opened or removed.
		if(result == null)
			result = false;
		if(result)
		{
			Intent intent = null;
			switch (mViewClicked) {
			case InfoAct.MENU_ITEM_COMMENT_VIDEO:
			case InfoAct.MENU_ITEM_COLLECT_VIDEO:	{ //点击跳入blogdetail			
				intent = new Intent(mActivity, BlogDetailAct.class);				
				mActivity.startActivity(intent);
			}
				break;
			case InfoAct.MENU_ITEM_HOME_PAGE:// 跳入用户主页
			{
				Base base = (Base)item;
				intent = new Intent(mActivity, HomePageAct.class)
						.putExtra("UId", base.uid);
				mActivity.startActivity(intent.putExtra("Nick", base.nickName));
			}	
				break;
			case InfoAct.MENU_ITEM_COMMENT_DEL:// 删除
			case InfoAct.MENU_ITEM_SESSION_DEL:
			case InfoAct.MENU_ITEM_NOTICE_DEL:
			case InfoAct.MENU_ITEM_FRIEND_ADD:{
				// mPos is the position captured at construction, so removal assumes the list has
				// not shifted since then.
				curAdapter.removeItem(mPos);
				curAdapter.notifyDataSetChanged();
			}
				break;
			case InfoAct.MENU_ITEM_AD_DETAIL:{//消息单击主体
				Notice notice = (Notice) item;
				intent = new Intent(mActivity, WebviewAct.class)
					.putExtra("Url", notice.url);
				intent.putExtra("Topic", notice.topic).
					putExtra("TopicID", notice.requestID + "");//活动主题ID
				mActivity.startActivity(intent);
		}
				break;
			
			default:
				break;
			}
		}
		// The base class receives the result after the branch above, with null already replaced by
		// false.
		super.onPostExecute(result);
	}
}
