/*
 * Search screen whose single ListView switches between three modes: suggested keywords, video
 * results and user results. mSearView holds the current mode. Each mode lazily gets its own
 * adapter in the adapters array, indexed by the mode constants. LoadAsync captures the mode when
 * it is constructed, installs that mode's adapter, then loads keywords or runs the search in the
 * background. In a result mode, Back returns to the keyword list instead of closing. The selected
 * tab decides whether a search looks for videos or users.
 */
package com.bravatro.weibo;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.adapters.BlogListAdapterSquare;
import com.bravatro.weibo.adapters.TxtSelAdapter;
import com.bravatro.weibo.clientService.LoadImgHandler;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.UserGeneral;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.relation.AdapterAttention;
import com.bravatro.weibo.relation.AttentionAsyncClick;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.AutoCompletion;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;

/**
 * 搜索页面 自定义顶部处理
 */
public class SearchAct extends ListActivity implements View.OnClickListener 
{
	/**
	 * Indexed by the SEARCH_VIEW_* constants, which must stay 0, 1 and 2.
	 */
	ListBaseAdapter<?>[] adapters=new ListBaseAdapter[3];
	public static final int SEARCH_VIEW_BLOG=0;
	public static final int SEARCH_VIEW_USER=1;
	public static final int SEARCH_VIEW_KEY=2;
	/**
	 * Starting in keyword mode makes the first load in onCreate fill the list from loadSearchKeys.
	 */
	int mSearView=SEARCH_VIEW_KEY;
	String mContent;
	AutoCompleteTextView mEditText;
	TextView mTabUser;
	TextView mTabVideo;
	View mFootView;
	LoadImgHandler mImgHandler=new LoadImgHandler();
	AutoCompletion mAutoCompletion;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.search,8,"搜索");
		loadControls();
		
		new LoadAsync(R.id.refresh).execute();
	}
	
	@Override
	protected void onResume() {
		LoaderService.getService().setHandler(mImgHandler);
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.back:
			if(mSearView==SEARCH_VIEW_KEY)
				finish();
			else 
				back();
			break;
		// This reloads the current mode from the first page, re-reading the text box, and only
		// when the box is non-empty.
		case R.id.refresh:
			if(!Helper.isNullEmpty(mEditText.getText().toString()))
				new LoadAsync(R.id.refresh).execute();
			break;
		case R.id.footview:
			new LoadAsync(R.id.footview).execute();
			break;
		case R.id.button_search:
			if(Helper.isNullEmpty(mEditText.getText().toString()))
				Toast.makeText(this, "请输入搜索关键字", Toast.LENGTH_SHORT).show();
			else{
				mSearView=mTabVideo.isSelected()?SEARCH_VIEW_BLOG:SEARCH_VIEW_USER;
				new LoadAsync(R.id.refresh).execute();
				AppHelper.hideSoftInput(this, mEditText.getWindowToken());
			}
			break;
		case R.id.tab_video:
			// The tab reloads only when the trimmed text is non-empty. Otherwise it just switches
			// the hint and the selection, and the mode is left for the next search.
			if(mEditText.getText().toString().trim().length()!=0){
				mSearView=SEARCH_VIEW_BLOG;
				new LoadAsync(R.id.refresh).execute();
				AppHelper.hideSoftInput(this, mEditText.getWindowToken());
			}
			mEditText.setHint(R.string.search_video_hint);
			mTabUser.setSelected(false);
			mTabVideo.setSelected(true);
			break;
		case R.id.tab_user:
			if(mEditText.getText().toString().trim().length()!=0){
				mSearView=SEARCH_VIEW_USER;
				new LoadAsync(R.id.refresh).execute();
				AppHelper.hideSoftInput(this, mEditText.getWindowToken());
			}
			mEditText.setHint(R.string.search_user_hint);
			mTabUser.setSelected(true);
			mTabVideo.setSelected(false);
			break;
			
		case R.id.button_op:
			// After the guest check, the clicked view's tag is read as an Integer and passed with
			// the user-mode adapter.
			if(AppHelper.checkGuestPermission(SearchAct.this))
				new AttentionAsyncClick(this, (ListBaseAdapter<UserGeneral>)adapters[SEARCH_VIEW_USER],(Integer)v.getTag()).execute();
			break;
		}
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if(mSearView==SEARCH_VIEW_BLOG){
			AppHelper.detailBlog((VBlog)adapters[mSearView].getItem(position), adapters[mSearView],this);
		}else if(mSearView==SEARCH_VIEW_USER){
			UserGeneral general=(UserGeneral)adapters[SEARCH_VIEW_USER].getItem(position);
			Intent intent=new Intent(this,HomePageAct.class).putExtra("UId", general.uid);
			startActivity(intent.putExtra("Nick", general.nickName));
		}else if(mSearView==SEARCH_VIEW_KEY){
			// In keyword mode a tapped keyword is put into the box and searched with the result
			// type of the selected tab.
			String key=(String)l.getItemAtPosition(position);
			mEditText.setText(key);
			mSearView=mTabVideo.isSelected()?SEARCH_VIEW_BLOG:SEARCH_VIEW_USER;
			new LoadAsync(R.id.refresh).execute();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean result=false;
    	// In result modes Back reloads the keyword list. In keyword mode the default Back closes
    	// the screen.
    	if(keyCode==KeyEvent.KEYCODE_BACK&&mSearView!=SEARCH_VIEW_KEY){
    		back();
    		result=true;
    	}else
    		result=super.onKeyDown(keyCode, event);
    	return result;
	}
	
	private void loadControls(){
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.refresh).setOnClickListener(this);
		findViewById(R.id.button_search).setOnClickListener(this);
		findViewById(R.id.tab_user).setOnClickListener(this);
		findViewById(R.id.tab_video).setOnClickListener(this);
		
		mEditText=(AutoCompleteTextView)findViewById(R.id.edit_key);
		mTabUser=(TextView)findViewById(R.id.tab_user);
		mTabVideo=(TextView)findViewById(R.id.tab_video);
		
		mTabVideo.setSelected(true);
		
		// The footer is added here, before the first LoadAsync calls setListAdapter, because older
		// ListView versions need footers added before the adapter is set.
		mFootView=LayoutInflater.from(MyEnvironment.getThemeContext()).inflate(R.layout.list_foot, null);
		mFootView.setOnClickListener(this);
		getListView().addFooterView(mFootView);
		
		mAutoCompletion=AutoCompletion.getInstance(1);
		String[] autos=mAutoCompletion.getAutos();
		// Without stored completions, the text box gets no dropdown adapter.
		if(autos!=null){
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
				android.R.layout.simple_dropdown_item_1line, autos); 
			mEditText.setAdapter(adapter);
		}
		
	}
	
	private void back(){
		mSearView=SEARCH_VIEW_KEY;
		// viewSrc 0 marks this as neither a refresh nor a footer load.
		new LoadAsync(0).execute();
	}
	

	private class LoadAsync extends LoaderAsyncTask{
		/**
		 * The mode is captured once, so changing mSearView while this task runs does not change
		 * which adapter or service call it uses.
		 */
		int searchObject=mSearView;
		public LoadAsync(int viewSrc) {
			super(SearchAct.this, viewSrc);
			if(searchObject==SEARCH_VIEW_BLOG&&adapters[searchObject]==null){
				adapters[searchObject]=new BlogListAdapterSquare(SearchAct.this);
				adapters[searchObject].setView(getListView(), mFootView, null);
			}else if(searchObject==SEARCH_VIEW_USER&&adapters[searchObject]==null){
				adapters[searchObject]=new AdapterAttention(SearchAct.this,SearchAct.this);
				adapters[searchObject].setView(getListView(), mFootView, null);
			}else if(searchObject==SEARCH_VIEW_KEY&&adapters[searchObject]==null){
				adapters[searchObject]=new TxtSelAdapter(SearchAct.this);
				adapters[searchObject].setView(getListView(), mFootView, null);
				// The keyword list never pages, so the footer's load-more is turned off for it.
				adapters[searchObject].setShouldMore(false);
			}
				
			mListAdapter=adapters[searchObject];
			// The list adapter is reset only when switching modes, which leaves the current list
			// in place on reloads within one mode.
			if(getListAdapter()!=adapters[searchObject])
				setListAdapter(adapters[searchObject]);
			// The trimmed query is taken on the UI thread before the background work reads it.
			// A footer load pages through the query already shown, not the text being edited.
			if(viewSrc!=R.id.footview)
				mContent=mEditText.getText().toString().trim();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			VBlogService service=new VBlogService();
			mService=service;
			if(searchObject==SEARCH_VIEW_BLOG){
				mListData=service.searchBlogs(mContent,getPageRowIndex());
				if(mListData==null||mListData.size()==0)
					mToastStr="不好意思,没有找到相关视频";
				// Video queries are saved to completion history even when nothing is found. User
				// searches are not saved.
				mAutoCompletion.save(mContent);
			}else if(searchObject==SEARCH_VIEW_USER){
				mListData=service.searUsers(mContent, getPageRowIndex());
				if(mListData==null||mListData.size()==0)
					mToastStr="不好意思,没有找到相关用户";
			}else{
				// Keyword mode ignores both the query text and the page index.
				mListData=service.loadSearchKeys(false);
			}
			return true;
		}
	}


}
