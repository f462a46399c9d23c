/*
 * Shows a pull-to-refresh list of the comments on one post, whose id and author id come from the
 * launching Intent, and lets the user reply to a comment, open a commenter's page, message them or
 * delete a comment. onCreate builds the frame, reads the extras, wires the controls through
 * loadControls and starts a LoadAsync. LoadAsync fetches a page in the background and hands the
 * rows to its base task. RunAsync deletes one comment and removes its row only if the delete
 * succeeds. The shared LoaderService gets this activity's image handler in onResume and loses it
 * in onDestroy.
 */
package com.bravatro.weibo;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.blog.BlogCommentAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoadImgHandler;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.TextFormater;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.Base;
import com.bravatro.weibo.model.Comment;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;
import com.bravatro.weibo.widget.ViewHolder;

public class CommentListAct extends ListActivity implements View.OnClickListener{

	/**
	 * Loads one page of comments. viewSrc is the id of the control that asked for the load
	 * (refresh, header or footer) and is passed on to the base task.
	 */
	private class LoadAsync extends LoaderAsyncTask{

		public LoadAsync(int viewSrc) {
			super(CommentListAct.this,viewSrc);
			// Gives the base task the list adapter to fill. mAdapter must already exist, which is
			// why onCreate calls loadControls before starting the first load.
			mListAdapter = mAdapter;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			VBlogService service = new VBlogService();
			mService = service;
			mListData = service.loadComments(mBlogId, false, getPageRowIndex());
			// An empty or null page only sets a toast message. The task still returns true, so the
			// normal post-execute path runs.
			if(mListData == null || mListData.size() == 0)
				mToastStr = "暂无数据";
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// A null result is passed to the base task as false.
			super.onPostExecute(result==null?false:result);
		}
	}

	/**
	 * Deletes the comment at one adapter position and, on success, drops that row from the list.
	 */
	private class RunAsync extends LoaderAsyncTask{

		int _pos;
		Comment _comment;
		
		public RunAsync(int pos) {
			super(CommentListAct.this);
			_pos = pos;
			// The comment is read from the adapter here on the UI thread, so doInBackground needs
			// only its id.
			_comment = mAdapter.getItem(_pos);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			VBlogService service = new VBlogService();
			mService = service;
			return service.commentDel(_comment.commentId);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The row is removed and the list redrawn only when the service reports the delete
			// succeeded.
			if(result==true){
				mAdapter.removeItem(_pos);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	private class MyAdapter extends ListBaseAdapter<Comment>{
		LayoutInflater mInflater;

		MyAdapter() {
			mInflater = LayoutInflater.from(MyEnvironment.getThemeContext());	//inflate须用加载主题
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder.ViewHolderComment holder;
			// Each row view builds its holder once and stores it as the view's tag. Recycled views
			// reuse that holder instead of looking up the child views again.
			if (convertView == null) {
				holder=new ViewHolder.ViewHolderComment();
				convertView = mInflater.inflate(R.layout.comment_style_item, null);
				
				holder.nickName=(TextView)convertView.findViewById(R.id.nick_name);
				holder.info=(TextView)convertView.findViewById(R.id.info);
				holder.infoMain=(TextView)convertView.findViewById(R.id.info_main);
				holder.comment_reply=(ImageView)convertView.findViewById(R.id.comment_reply);
				// The reply icon uses the activity's own click handler, which finds the comment
				// through the tag that is set on every bind below.
				holder.comment_reply.setOnClickListener(CommentListAct.this);

				convertView.setTag(holder);
			}else {
				holder = (ViewHolder.ViewHolderComment)convertView.getTag();
			}
			
			Comment item =getItem(position);
			//图文信息
			TextFormater.formatOutput(holder.infoMain, item.txt,false);
			
			holder.nickName.setText(item.nickName);
			holder.info.setText(Helper.getTimeDes(item.timeAt));
			// The tag is refreshed on each bind, so a recycled row always points at the comment it
			// now shows.
			holder.comment_reply.setTag(item);
			return convertView;
		}
	}
	
	/**
	 * Item ids for the context menu. They are added in onCreateContextMenu and matched again in
	 * onContextItemSelected.
	 */
	final int MENU_ITEM_REPLAY=0;
	final int MENU_ITEM_ACCOUNT_INFO=1;
	final int MENU_ITEM_COMMENT_DEL=2;
	final int MENU_ITEM_LETTER_SB=3;

	long mBlogId,mBlogUID;
	MyAdapter mAdapter;

	LoadImgHandler mHandler;
	//----------Loading--------------

	LoaderService loaderService = LoaderService.getService();
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		new BaseFrameHead(this,R.layout.list_view_pull,24,"");
		getListView().setOnCreateContextMenuListener(this);
		
		Intent intent = getIntent();
		// If an extra is missing, the post id falls back to 0 and the author id to -2.
		mBlogId = intent.getLongExtra("VBlogId", 0);
		mBlogUID = intent.getLongExtra("VBlogUID", -2);

		mHandler = new LoadImgHandler();
		loadControls();
		new LoadAsync(R.id.refresh).execute();
	}
	
	@Override
	protected void onResume() {
		loaderService.setHandler(mHandler);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		LoaderService.getService().setHandler(null);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.comment_reply:
			Comment cur=(Comment) v.getTag();
			AppHelper.commentReply(cur, this, mAdapter);
			break;
		case R.id.back:
			finish();
			break;
		case R.id.refresh:
		case R.id.footview:
		case R.id.headview:
			new LoadAsync(v.getId()).execute();
			break;
		case R.id.submit:
			// Without a login token the user only sees a toast and no compose screen opens.
			if(CacheService.User_token==null){
				Toast.makeText(CommentListAct.this, "登录后马上可以评论", Toast.LENGTH_SHORT).show();
				break;
			}
			 Intent intent=new Intent(this, BlogCommentAct.class).putExtra("VBlogId", mBlogId)
					 .putExtra("VBlogUid", mBlogUID);
			 // The live adapter cannot travel in Intent extras, so it is shared through
			 // CacheService under the key "CommentAdapter".
			 CacheService.set("CommentAdapter", mAdapter);
			 startActivity(intent);
			break;
			
		case R.id.profile:
			// This branch expects the clicked view's tag to be an Integer adapter position.
			int pos = (Integer) v.getTag();
			Base base = mAdapter.getItem(pos);
			Intent intent2 = new Intent(this, HomePageAct.class).putExtra("UId", base.uid);
			intent2.putExtra("Nick", base.nickName);
			startActivity(intent2);
			break;
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		int order = 0;
		menu.add(0,MENU_ITEM_REPLAY, order++, "回复评论");
		menu.add(0,MENU_ITEM_ACCOUNT_INFO, order++, "TA的主页");
		
		AdapterView.AdapterContextMenuInfo aInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// For example, with one header view, a menu opened on list position 3 refers to adapter
		// item 2.
		int pos = aInfo.position - getListView().getHeaderViewsCount();	//折合成未包含头部信息的列表

		Comment comment = mAdapter.getItem(pos);
		// The private-message entry appears only for comments written by someone other than the
		// current user.
		if(CacheService.User_Id!=comment.uid){
			menu.add(0,MENU_ITEM_LETTER_SB,order++, "私信TA");
		}
		// Delete is offered if the current user owns the post or wrote the comment. The else-if
		// keeps the entry from being added twice when both are true.
		if(CacheService.User_Id==mBlogUID){
			menu.add(0,MENU_ITEM_COMMENT_DEL, order++, "删除评论");
		}else 	if(CacheService.User_Id==comment.uid){
			menu.add(0,MENU_ITEM_COMMENT_DEL, order++, "删除评论");
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// A plain tap opens the same menu as a long press.
		openContextMenu(v); // 跟进到上文onCreateContextMenu
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo aInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		int id = item.getItemId();
		// The same header offset as in onCreateContextMenu, so that pos matches the row the menu
		// was built for.
		int pos= aInfo.position - getListView().getHeaderViewsCount();	//折合成未包含头部信息的列表
		if(id==MENU_ITEM_REPLAY){
			Comment comment = mAdapter.getItem(pos);
		    Intent intent = new Intent(this,BlogCommentAct.class).putExtra("VBlogId",mBlogId);
		    intent.putExtra("Content", "//@" + comment.nickName + ":" + comment.txt)
		    .putExtra("RepliedComment", comment.commentId);
		    CacheService.set("CommentAdapter", mAdapter);
			startActivity(intent);
		}else if(id==MENU_ITEM_ACCOUNT_INFO){
			Base base = mAdapter.getItem(pos);
			Intent intent2 = new Intent(this, HomePageAct.class).putExtra("UId", base.uid);
			startActivity(intent2);
		}else if(id==MENU_ITEM_LETTER_SB){
			Comment comment = mAdapter.getItem(pos);
			AppHelper.letterSB(comment.uid, comment.nickName,this);
		}else if(id==MENU_ITEM_COMMENT_DEL){
			new RunAsync(pos).execute();
		}
		// True is returned for every item id, so the selection is treated as handled.
		return true;
	}

	private void loadControls(){
		((PullRefreshListView)getListView()).setOutterClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.refresh).setOnClickListener(this);

		Button btn = (Button) findViewById(R.id.submit);
		btn.setText("发表评论");
		btn.setOnClickListener(this);
		
		mAdapter = new MyAdapter();
		mAdapter.setView(getListView(), null, null);
		setListAdapter(mAdapter);
	}
}
