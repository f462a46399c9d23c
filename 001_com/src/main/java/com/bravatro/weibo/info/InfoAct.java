/*
 * Drives a message screen with four tabs (reposts, comments, private letters, notices) that share
 * one list view. fillList creates each tab's adapter lazily and keeps it in the adapters array, so
 * switching tabs swaps the list adapter and only fetches data when that adapter is empty; a
 * refresh discards all four. onClick handles clicks on tabs, avatars, the refresh button and the
 * list's head and foot views. Row long-presses build a per-tab context menu whose choices either
 * open other screens or run LoadAsyncClick. mTabIndex is the state every handler reads to pick the
 * adapter and to cast items to the right type.
 */
package com.bravatro.weibo.info;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.HomePageAct;
import com.bravatro.weibo.LetterAct;
import com.bravatro.weibo.R;
import com.bravatro.weibo.adapters.BlogListAdapterWeibo;
import com.bravatro.weibo.blog.BlogCommentAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoadImgHandler;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.Base;
import com.bravatro.weibo.model.Comment;
import com.bravatro.weibo.model.DynamicInfo;
import com.bravatro.weibo.model.Letter;
import com.bravatro.weibo.model.Notice;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.PullRefreshListView;
import com.bravatro.weibo.widget.ViewHolderInfoStyle;

public class InfoAct extends ListActivity implements View.OnClickListener {
	/**
	 * Tab indexes double as positions in IDS_BAR, NAMES_BAR, NOTICE_TYPES_BAR and the adapters
	 * array.
	 */
	static final int TAB_INDEX_REHANDS = 0;
	static final int TAB_INDEX_COMMENTS = 1;
	static final int TAB_INDEX_LETTERS = 2;
	static final int TAB_INDEX_NOTICE = 3;
	final int COUNT_BAR = 4;
	final String[] NAMES_BAR = new String[] { "转发", "评论", "私信", "通知", };
	final int[] IDS_BAR = new int[] { R.id.tab_rehands, R.id.tab_comments,
			R.id.tab_letters, R.id.tab_notify, };
	// 顺序要和IDS_BAR一一对应
	final int[] NOTICE_TYPES_BAR = new int[] {
			DynamicInfo.NOTICE_REHAND_ED,// 转发
			DynamicInfo.NOTICE_COMMENT,// 评论(视频评论+评论回复)
			DynamicInfo.NOTICE_LETTER,// 私信
			DynamicInfo.NOTICE_NOTIFY,// 通知(系统)
	};
	BaseFrameUser mBaseFrame;
	LayoutInflater mInflater;

	/**
	 * One slot per tab, null until fillList builds that tab's adapter.
	 */
	ListBaseAdapter<?>[] adapters = new ListBaseAdapter<?>[4];
	/**
	 * Letters is the tab shown when the intent carries no recognized type.
	 */
	int mTabIndex = TAB_INDEX_LETTERS;
	// =========评论================
	public static final int MENU_ITEM_COMMENT_REPLAY = 5;
	public static final int MENU_ITEM_COMMENT_ACCOUNT = 6;
	public static final int MENU_ITEM_COMMENT_VIDEO = 7;
	public static final int MENU_ITEM_COMMENT_DEL = 8;
	// ======私信===========
	public static final int MENU_ITEM_WRITE_LETTER = 0;
	public static final int MENU_ITEM_USER_INFO = 1;
	public static final int MENU_ITEM_SESSION = 2;
	public static final int MENU_ITEM_SESSION_DEL = 3;
	// =========通知===========
	public static final int MENU_ITEM_COLLECT_VIDEO = 9;
	public static final int MENU_ITEM_HOME_PAGE = 10;//user home
	public static final int MENU_ITEM_NOTICE_DEL = 11;
	public static final int MENU_ITEM_AD_DETAIL = 12;
	public static final int MENU_ITEM_FRIEND_ADD = 13;
	
	public static final int MENU_ITEM_LETTER_SB = 14;

	LoadImgHandler mHandler = new LoadImgHandler();
	LoaderService loaderService=LoaderService.getService();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 初始化需要打开的标签页面
		String type = getIntent().getType();
		if (type != null && Helper.isInteger(type)) {
			int t = Integer.parseInt(type);
			if (t == DynamicInfo.NOTICE_LETTER) {
				mTabIndex = TAB_INDEX_LETTERS;
			} else if (t == DynamicInfo.NOTICE_NOTIFY) {
				mTabIndex = TAB_INDEX_NOTICE;
			} else if (t == DynamicInfo.NOTICE_COMMENT) {
				mTabIndex = TAB_INDEX_COMMENTS;
			} else if (t == DynamicInfo.NOTICE_REHAND_ED) {
				mTabIndex = TAB_INDEX_REHANDS;
			}
		}

		mBaseFrame = new BaseFrameUser(this, R.layout.info, true,
				R.id.bar_main_info);
		mBaseFrame.setBar(2, "动态");
		getListView().setOnCreateContextMenuListener(this);
		mInflater = LayoutInflater.from(MyEnvironment.getThemeContext());

		loadControls();
		// With no intent type the first load gets source 0; otherwise it is given the refresh
		// button's id.
		fillList(type == null ? 0 : R.id.refresh);
	}

	@Override
	protected void onResume() {
		// The LoaderService is a shared instance, so this screen's image handler is set on it
		// again on every resume.
		loaderService.setHandler(mHandler);
		mBaseFrame.resume();
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		// Finds the tab whose id matches the clicked view. For example, a tab_letters click stops
		// at 2, and a view that is not a tab leaves index at COUNT_BAR.
		int index = 0;
		while (index < COUNT_BAR) {
			if (IDS_BAR[index] == id) {
				break;
			}
			index++;
		}
		if (index < COUNT_BAR) {
			// Clicking the tab that is already selected does nothing.
			if (index != mTabIndex) {
				((TextView) findViewById(IDS_BAR[index])).setSelected(true);
				((TextView) findViewById(IDS_BAR[mTabIndex])).setSelected(false);
				mTabIndex = index;
				fillList(0);
			}
			return;
		}
		// Avatar views carry their row position as a tag set in getView; a view without a tag
		// falls back to position 0.
		int pos = 0;
		if (v.getTag() != null) {
			pos = (Integer)v.getTag();
		}
		switch (id) {
		case R.id.profile:
			Base b=(Base)adapters[mTabIndex].getItem(pos);
			Intent intent = new Intent(this, HomePageAct.class).putExtra("UId", b.uid);
			startActivity(intent.putExtra("Nick", b.nickName));
			break;
		case R.id.headview:
		case R.id.footview:
			// The list's head and foot views load more rows for the current tab into its existing
			// adapter.
			new LoadAsyncFill(this, id, mTabIndex, adapters[mTabIndex]).execute();
			break;
		case R.id.refresh:
			// Replacing the whole array makes fillList rebuild and reload the current tab, and the
			// other tabs reload when they are next opened.
			adapters=new ListBaseAdapter<?>[4];
			fillList(id);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {// 不再执行onBackPressed()方法
		// Back is consumed and passed to the base frame instead of the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mBaseFrame.onKeyBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Row positions count the list header, so one is subtracted before indexing the adapter.
		int pos = info.position - 1;// 去掉headview;
		switch (mTabIndex) {
		case TAB_INDEX_NOTICE:
			Notice n = (Notice) adapters[mTabIndex].getItem(pos);
			// count sets each item's menu order, so the type-specific items come before delete and
			// cancel.
			int count = 0;
			if (n.type == Notice.TYPE_VIDEO_LIKED) {
				menu.add(0, MENU_ITEM_COLLECT_VIDEO, count++, "查看视频");
				menu.add(0, MENU_ITEM_HOME_PAGE, count++, "回馈喜欢");
			} else if (n.type == Notice.TYPE_VIDEO_COLLECTED) {
				menu.add(0, MENU_ITEM_COLLECT_VIDEO, count++, "查看视频");
				menu.add(0, MENU_ITEM_HOME_PAGE, count++, "查看TA的主页");
			} else if (n.type == Notice.TYPE_MELRATO_AD) {
				menu.add(0, MENU_ITEM_AD_DETAIL, count++, "查看活动详情");
			} else if (n.type == Notice.TYPE_FRIEND_ACCEPT) {
				menu.add(0, MENU_ITEM_HOME_PAGE, count++, "查看TA的主页");
			} else if (n.type == Notice.TYPE_FRIEND_REQUEST) {
				menu.add(0, MENU_ITEM_FRIEND_ADD, count++, "添加为好友");
				menu.add(0, MENU_ITEM_HOME_PAGE, count++, "查看TA的主页");
			}
			// Every notice menu ends with delete and a cancel item whose id of -1 makes
			// onContextItemSelected return at once.
			menu.add(0, MENU_ITEM_NOTICE_DEL, count++, "删除");
			menu.add(0, -1, count++, "取消");

			break;
		// Repost rows add no menu items.
		case TAB_INDEX_REHANDS:
			break;
		case TAB_INDEX_COMMENTS:
			int i=0;
			menu.add(0,MENU_ITEM_COMMENT_REPLAY,i++,"回复评论");
			menu.add(0,MENU_ITEM_COMMENT_DEL,i++,"删除评论");
			menu.add(0,MENU_ITEM_COMMENT_ACCOUNT,i++,"TA的主页");
			menu.add(0,MENU_ITEM_LETTER_SB,i++,"私信TA");
			menu.add(0,MENU_ITEM_COMMENT_VIDEO,i++,"查看原视频");
			break;
		case TAB_INDEX_LETTERS:
			menu.setHeaderTitle("私信管理");
			menu.add(0, MENU_ITEM_WRITE_LETTER, 0, "回复私信");
			menu.add(0, MENU_ITEM_USER_INFO, 1, "TA的主页");
			menu.add(0, MENU_ITEM_SESSION, 2, "查看会话");
			menu.add(0, MENU_ITEM_SESSION_DEL, 3, "删除与此人的所有私信");
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if(item.getItemId()==-1)return true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int pos = info.position;
		// Unlike onCreateContextMenu, this skips the header only when the list has one, and it
		// leaves position 0 unchanged.
		if (getListView().getHeaderViewsCount() > 0 && pos > 0)
			pos--;
		if(mTabIndex==TAB_INDEX_NOTICE){
			// Each notice action runs through LoadAsyncClick, which receives the chosen menu id.
			new LoadAsyncClick(this, pos, item.getItemId(),
					adapters[mTabIndex]).execute();
		}else if(mTabIndex==TAB_INDEX_LETTERS){
			Letter letter=(Letter)adapters[mTabIndex].getItem(pos);
			switch (item.getItemId()) {
			case MENU_ITEM_WRITE_LETTER:
			case MENU_ITEM_SESSION:
				if(AppHelper.checkGuestPermission(this)){
					Intent intent = new Intent(this, LetterAct.class);
					// The adapter and the selected letter are passed on under fixed CacheService
					// keys rather than as intent extras.
					CacheService.set("LetterGroupAdapter", adapters[mTabIndex]);
					CacheService.set("LetterGroup", letter);
					startActivity(intent);
				}
				break;
			case MENU_ITEM_USER_INFO:
				Intent intent = new Intent(this, HomePageAct.class)
						.putExtra("UId", letter.uid);
				startActivity(intent.putExtra("Nick", letter.nickName));
				break;
			case MENU_ITEM_SESSION_DEL:
				new LoadAsyncClick(this, pos, item.getItemId(),
						adapters[mTabIndex]).execute();
				break;
			default:
				break;
			}
		}else if(mTabIndex==TAB_INDEX_COMMENTS){
			if (item.getItemId()==MENU_ITEM_COMMENT_REPLAY) {
				Comment c=(Comment)adapters[mTabIndex].getItem(pos);
				Intent intent=new Intent(this,BlogCommentAct.class).putExtra("VBlogId", c.vid);
				// The reply text is prefilled with the quoted comment, so nick A and text hi give
				// "//@A:hi"; the replied comment's id is passed too.
				intent.putExtra("Content","//@"+c.nickName+":"+c.txt).putExtra("RepliedComment", c.commentId);
				CacheService.set("CommentAdapter", adapters[mTabIndex]);
				startActivity(intent);
			}else if(item.getItemId()==MENU_ITEM_COMMENT_ACCOUNT){
				Base b=(Base)adapters[mTabIndex].getItem(pos);
				Intent intent = new Intent(this, HomePageAct.class).putExtra("UId", b.uid);
				startActivity(intent.putExtra("Nick", b.nickName));
			}else if(item.getItemId()==MENU_ITEM_LETTER_SB){
				Comment c=(Comment)adapters[mTabIndex].getItem(pos);
				AppHelper.letterSB(c.uid, c.nickName, this);
			}else{
				// Delete and view-video requests go to LoadAsyncClick with their menu id.
				new LoadAsyncClick(this, pos, item.getItemId(),
						adapters[mTabIndex]).execute();
			}
		}
		return true;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Skips the header row so the position indexes the adapter.
		if (getListView().getHeaderViewsCount() > 0 && position > 0)
			position--;
		switch (mTabIndex) {
			case TAB_INDEX_REHANDS:
				BlogListAdapterWeibo a=(BlogListAdapterWeibo)adapters[mTabIndex];
				AppHelper.detailBlog(a.getItem(position),adapters[mTabIndex],this);
				break;
			case TAB_INDEX_NOTICE:
			case TAB_INDEX_COMMENTS:
				// Notice and comment rows open the same menu a long-press would.
				openContextMenu(v);
				break;
			case TAB_INDEX_LETTERS:
				if(AppHelper.checkGuestPermission(this)){
					Letter letter=(Letter)adapters[mTabIndex].getItem(position);
					CacheService.set("LetterGroupAdapter", adapters[mTabIndex]);
					CacheService.set("LetterGroup",letter);
					Intent intent = new Intent(this, LetterAct.class);
					startActivity(intent);
				}
				break;
			default:
				break;
		}
	}
	/**
	 * 动态信息刷新。每个标签个数有变化时
	 */
	public void unreadShow(DynamicInfo info){
		// counts is indexed by notice type, not by tab. A tab with a positive count shows its name
		// followed by the count in parentheses in a colored font (3 unread letters show the
		// letters label and "(3)"), and a zero count restores the plain name.
		final int count=IDS_BAR.length;
		for (int i = 0; i < count; i++) {
			if (info.counts[NOTICE_TYPES_BAR[i]]>0) {
				((TextView) findViewById(IDS_BAR[i]))
						.setText(Html.fromHtml(NAMES_BAR[i]
								+ "<font color=#DAA520>"
								+ "(" + info.counts[NOTICE_TYPES_BAR[i]] + ")</font>"));
			} else {
				((TextView) findViewById(IDS_BAR[i]))
						.setText(NAMES_BAR[i]);
				}
		}
	}


	/**
	 * Registers this activity as the click listener for the tabs, the refresh button and the
	 * pull-refresh list's outer views, then marks the starting tab as selected.
	 */
	private void loadControls() {
		for (int i = 0; i < COUNT_BAR; i++) {
			findViewById(IDS_BAR[i]).setOnClickListener(this);
		}
		findViewById(IDS_BAR[mTabIndex]).setSelected(true);
		findViewById(R.id.refresh).setOnClickListener(this);
		((PullRefreshListView) getListView()).setOutterClickListener(this);
	}

	/**
	 * viewSrc is the id of the view that triggered the load, or 0, and it is passed unchanged to
	 * LoadAsyncFill.
	 */
	private void fillList(int viewSrc) {
		boolean needLoad=false;
		ListBaseAdapter<?> a = null;
		switch (mTabIndex) {
		case TAB_INDEX_REHANDS:
			// Each tab's adapter is built and attached to the list only once, until a refresh
			// clears the array.
			needLoad=adapters[mTabIndex]==null;
			if(needLoad){
				adapters[mTabIndex] = new BlogListAdapterWeibo(this);
				adapters[mTabIndex].setView(getListView(), null, null);
			}
			break;
		case TAB_INDEX_COMMENTS:
			needLoad=adapters[mTabIndex]==null;
			if(needLoad){
				adapters[mTabIndex] = new CommentUserAdapter(this,this);
				adapters[mTabIndex].setView(getListView(), null, null);
			}
			break;
		case TAB_INDEX_LETTERS:
			needLoad=adapters[mTabIndex]==null;
			if(needLoad){
				adapters[mTabIndex] = new AdapterInfo();
				adapters[mTabIndex].setView(getListView(), null, null);
			}
			break;
		case TAB_INDEX_NOTICE:
			needLoad=adapters[mTabIndex]==null;
			if(needLoad){
				adapters[mTabIndex] = new AdapterNotice(this);
				adapters[mTabIndex].setView(getListView(), null, null);
			}
			break;
		default:
			break;
		}
		// The adapter is set on the list on every call, which reuses a cached adapter when the tab
		// has been visited before.
		setListAdapter(adapters[mTabIndex]);
		adapters[mTabIndex].notifyGetDataFinished(0);
		a=adapters[mTabIndex];
		// Only an empty adapter starts a background fetch, so a tab that has already loaded shows
		// its cached rows.
		if(a.getCount()==0){
			new LoadAsyncFill(this, viewSrc, mTabIndex, a).execute();
		}
	}

	/**
	 * Row adapter for the letters tab. It fills row content only while that tab is active and
	 * otherwise returns the row unfilled.
	 */
	private class AdapterInfo extends ListBaseAdapter<Object> {
		@Override
		public View getView(int position, View v, ViewGroup p) {
			ViewHolderInfoStyle mHolder;
			if (v == null) {
				mHolder = new ViewHolderInfoStyle();
				v = mInflater.inflate(R.layout.info_style_item, null);
				mHolder.initView(v,InfoAct.this);
			} else {
				mHolder = (ViewHolderInfoStyle)v.getTag();
			}
			mHolder.profile.setTag(Integer.valueOf(position));
			if (mTabIndex == TAB_INDEX_LETTERS) {
				Letter l = (Letter)getItem(position);
				mHolder.infoMain.setText(l.txt);
				// The nickname is followed by the letter count in brackets, e.g. "A [3]".
				mHolder.nickName.setText(l.nickName + " [" + l.count + "]");
				mHolder.timeAt.setText(Helper.getTimeDes(l.timeAt));
				loaderService.drawView(mHolder.profile, l);
			}
			return v;
		}

	}

}
