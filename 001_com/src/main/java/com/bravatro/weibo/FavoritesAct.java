/*
 * Shows the user's favourite blog entries in a pull-to-refresh list and lets each entry be played,
 * opened or removed from favourites. onCreate builds the frame, registers the activity for context
 * menus and starts a LoadAsync that fetches the first page through VBlogService. Clicks on the
 * refresh button or on the list's head and foot views start further loads for that view. Tapping a
 * row opens the context menu, and the chosen entry is looked up in mAdapter. Removal runs
 * AsyncClick, which deletes the favourite on the server and drops the row from mAdapter only when
 * that call succeeds.
 */
package com.bravatro.weibo;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bravatro.weibo.adapters.BlogListAdapterSquare;
import com.bravatro.weibo.blog.BlogDetailAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoadImgHandler;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

public class FavoritesAct extends ListActivity implements OnClickListener{
	ListBaseAdapter<VBlog> mAdapter;
	
	final int MENU_ITEM_PLAY = 10; 
	final int MENU_ITEM_DETAIL = 11; 
	final int MENU_ITEM_CANCEL = 12; 
	/**
	 * Installed into the shared LoaderService in onResume, so image loads report to this screen
	 * while it is in front.
	 */
	LoadImgHandler mImgHandler=new LoadImgHandler();	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this,R.layout.list_blog,10,"我的收藏");
	    getListView().setOnCreateContextMenuListener(this);
        loadControls();
		new LoadAsync(this,R.id.refresh).execute();
	}
	
	@Override protected void onResume() {
		LoaderService.getService().setHandler(mImgHandler);
		super.onResume();
	}	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {	 
		// A plain tap opens the same context menu as a long press, because onCreate registered
		// this activity as the list's context-menu listener.
		openContextMenu(v);
	}
	@Override 
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.footview:
		case R.id.headview:
		case R.id.refresh:
			new LoadAsync(this,v.getId()).execute();
			break;
		default:
			break;
		}
	}
	    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) {
		menu.add(0, MENU_ITEM_PLAY, 0, "直接播放");
		menu.add(0, MENU_ITEM_DETAIL, 1, "查看详细");		
		menu.add(0, MENU_ITEM_CANCEL, 2, "取消收藏");		
    }
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
		int pos=info.position;
		// The menu position counts header views, so with a header, position 1 maps to adapter item
		// 0; position 0 is left as 0.
		if(getListView().getHeaderViewsCount()>0 && pos>0)pos--;
		final VBlog blog=mAdapter.getItem(pos);
		switch (menuItem.getItemId()) {
		case MENU_ITEM_PLAY:	          
			AppHelper.startPlayer(blog,this);
			break;
		case MENU_ITEM_DETAIL:
			// Details open only for visibility below 4; for any other value this menu item does
			// nothing.
			if(blog.visibility<4)
			{
				// The blog and the adapter reach BlogDetailAct through CacheService keys rather
				// than intent extras.
				CacheService.set(VBlog.class.getSimpleName(),blog);
				CacheService.set("AdapterHome",mAdapter);
				startActivity(new Intent(this,BlogDetailAct.class));
			}
			break;
		case MENU_ITEM_CANCEL:
			// pos is already the header-adjusted adapter index, so AsyncClick removes the matching
			// row.
			new AsyncClick(pos,blog).execute();
			break;
		default:
			break;
		}		
		return true;
	}

    private void loadControls(){
		((PullRefreshListView)getListView()).setOutterClickListener(this);
    	findViewById(R.id.back).setOnClickListener(this);
    	findViewById(R.id.refresh).setOnClickListener(this);

    	mAdapter=new BlogListAdapterSquare(this);
    	mAdapter.setView(getListView(),null, null);
		setListAdapter(mAdapter);
	}
	
	private class LoadAsync extends LoaderAsyncTask{
		public LoadAsync(Context context, int viewSrc) {
			super(context,viewSrc);
			// The base task fills this adapter with the mListData that doInBackground loads.
			mListAdapter=mAdapter;		
		}		
		@Override
		protected Boolean doInBackground(Void... params) {
			mService=new VBlogService();
			mListData=((VBlogService)mService).getFavorites(getPageRowIndex());
			// An empty or null page still returns true; only a toast text is set.
			if(Helper.isNullList(mListData))mToastStr="暂无数据";			
			return true;
		}
	}	
	private class AsyncClick extends LoaderAsyncTask{
		int mPos;
		long mId;
		public AsyncClick(int pos,VBlog blg) {
			super(FavoritesAct.this);
			mPos=pos;
			mId=blg.vId;
		}		
		@Override
		protected Boolean doInBackground(Void... params) {
			mService=new VBlogService();
			return ((VBlogService)mService).favoriteDel(mId);
		}
		@Override
		protected void onPostExecute(Boolean result) {
			if(result){
				mAdapter.removeItem(mPos);
				mAdapter.notifyDataSetChanged();
			}			
			super.onPostExecute(result);
		}
	}
   

}
