/*
 * Lets the user change the visibility of the VBlog cached under "VBlog" by picking one of four
 * option rows; the chosen row index is the value sent as the new visibility. onClick highlights
 * the row through initialValue. For the fourth option it opens SpecialUserSelAct, first fetching
 * saved user ids with LoadAsyncVibility when the blog is special and no ids are known. The
 * selector's ids come back in onActivityResult as a comma-separated mSpecialUids. Submit sends the
 * index and the ids with AsyncModify, which on success writes the new visibility into the cached
 * blog object and closes the screen.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.LoaderAsyncTask;

/**
 * 修改可见性
 * */
public class VisibilityModifyAct extends Activity implements View.OnClickListener {
	
	/**
	 * These arrays are parallel: entry i of each belongs to option i, and the blog's visibility
	 * value indexes them directly.
	 */
	int[] ids_layout = new int[]{R.id.layout1,R.id.layout2,R.id.layout3,R.id.layout4};
	int[] ids_img = new int[]{R.id.img1,R.id.img2,R.id.img3,R.id.img4};
	int[] ids_txt = new int[]{R.id.title1,R.id.title2,R.id.title3,R.id.title4};
	/**
	 * ids_icon is applied to the row being deselected, and ids_icon_ to the newly selected row.
	 */
	int[] ids_icon = new int[]{
			R.drawable.visible_all_white,
			R.drawable.visible_friend_white,
			R.drawable.visible_me_white,
			R.drawable.visible_special_white};
	int[] ids_icon_ = new int[]{
			R.drawable.visible_all,
			R.drawable.visible_friend,			
			R.drawable.visible_me,
			R.drawable.visible_special};
	
	int[] visibitys = new int[]{0, 1, 2, 3};
	/**
	 * Starts at 0, so initialValue(0) during setup changes nothing, and option 0 keeps its look
	 * from the layout.
	 */
	int mSelectIndex = 0;
	
	VBlog mBlog;
	String mSpecialUids;
	/**
	 * onActivityResult never compares this code, so every returned result goes through the same
	 * handling.
	 */
	final int REQUEST_CODE_SPECIAL_USER = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.visibility_modify, 24, "视频权限修改");
		mBlog = (VBlog) CacheService.get("VBlog", true);
		//-------------其他值不可修改,防止访问越界
		if(mBlog.visibility < ids_layout.length){
			loadControls();
		}else{
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK){
			mSpecialUids = data.getStringExtra("Uids");
		}
		// Example: Uids "11,22,33" splits into 3 ids, and the fourth row reads 特定3人; with no ids,
		// the selection is sent back through autoVisibility instead.
		int friendNum = 0;
		if(Helper.isNullEmpty(mSpecialUids)){
			autoVisibility();
		}else{
			friendNum = mSpecialUids.split(",").length;
		}
		
		if(friendNum>0){
			((TextView)findViewById(R.id.title4)).setText("特定"+friendNum+"人");
		}else{
			((TextView)findViewById(R.id.title4)).setText("特定人选");
		}
	}

	@Override
	public void onClick(View v) {
		int my_id = v.getId();
		for(int i=0; i<4; i++){
			if(my_id == ids_layout[i]){
				initialValue(i);
				// Only the fourth option needs a user list, and the server is asked for it only
				// while mSpecialUids is still empty.
				if(mSelectIndex == 3){
					if(mBlog.visibility == VBlog.VISIBILITY_SPECIAL && Helper.isNullEmpty(mSpecialUids)){
						//先加载已设置的特定用户
						new LoadAsyncVibility().execute();
					}else{
						startActivityForResult(
								new Intent(this, SpecialUserSelAct.class).putExtra("Uids", mSpecialUids), 
								REQUEST_CODE_SPECIAL_USER);
					}
				}
				break;
			}
		}		
		
		switch (v.getId()) {
		case R.id.submit:
			// With the selection unchanged, a POST is still sent when the blog is special and ids
			// are known, so an edited list gets saved.
			if(mBlog.visibility == this.mSelectIndex){
				if(mBlog.visibility != VBlog.VISIBILITY_SPECIAL || Helper.isNullEmpty(mSpecialUids)){
					finish();//非特殊设置规则时优化掉一次POST
					break;
				}
			}
			new AsyncModify(this).execute();
			break;
		case R.id.back:
			finish();
			break;
		}
	}

	private class AsyncModify extends LoaderAsyncTask{
		public AsyncModify(Context context) {
			super(context);
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			VBlogService service = new VBlogService();
			mService = service;
			return service.modifyBlogVisibility(mBlog.vId, mSelectIndex, mSpecialUids);
		}
		@Override
		protected void onPostExecute(Boolean result) {
			if(result==null) result = false;
			// mToastStr is set before the base onPostExecute runs, and mBlog, the object taken
			// from CacheService, gets the new visibility.
			if(result){
				mToastStr = "视频权限修改成功";
				mBlog.visibility = mSelectIndex;
				finish();
			}
			super.onPostExecute(result);
		}
	}	
	private class LoadAsyncVibility extends LoaderAsyncTask{
		public LoadAsyncVibility() {
			super(VisibilityModifyAct.this);
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			VBlogService service = new VBlogService();
			mService = service;
			boolean ok = service.loadBlogVisibility(mBlog.vId);
			if(ok){
				String uids = Helper.getXmlContent(service.getXml(), "toUserIds");
				// Drops the trailing comma of the server field, e.g. "11,22," becomes "11,22", so
				// later comma splitting counts only real ids.
				if(uids!=null && uids.endsWith(",")){
					uids = uids.substring(0, uids.length()-1);//去逗号
				}
				mSpecialUids = uids;
			}
			// Returns true even when loading fails, so the selector still opens with whatever
			// mSpecialUids held.
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			if(result==null) result = false;
			if(result){
				startActivityForResult(
						new Intent(VisibilityModifyAct.this, SpecialUserSelAct.class).putExtra("Uids", mSpecialUids), 
						REQUEST_CODE_SPECIAL_USER);
			}
			super.onPostExecute(result);
		}
	}
	/**
	 * Runs when the selector returns no ids. A non-special blog re-selects its stored option by
	 * simulating a click on that row, and a special blog falls back to row 1.
	 */
	private void autoVisibility() {
		//特殊字段为空时,只可能是公开或者好友,切换公开和好友选项
		if(Helper.isNullEmpty(mSpecialUids)){
			if(mBlog.visibility != VBlog.VISIBILITY_SPECIAL){
				onClick(findViewById(ids_layout[mBlog.visibility]));//重新点一次
			}else{
				onClick(findViewById(ids_layout[1]));
			}
		}
	}

	private void loadControls() {
		findViewById(R.id.back).setOnClickListener(this);
		Button submit = (Button) findViewById(R.id.submit);
		submit.setText("确定");
		submit.setOnClickListener(this);

		//----------选项设置
		for(int i=0; i<4; i++){
			findViewById(ids_layout[i]).setOnClickListener(this);
		}
		// Highlights the blog's current visibility as the starting selection.
		initialValue(mBlog.visibility);	
	}
	private void initialValue(int cur){
		// Repaints only on an actual change. The new row gets radio_bg_, its ids_icon_ icon and
		// black text; the old row gets radio_bg, its ids_icon icon and white text.
		if(cur!=mSelectIndex){
			findViewById(ids_layout[cur]).setBackgroundResource(R.drawable.radio_bg_);
			((ImageView)findViewById(ids_img[cur])).setImageResource(ids_icon_[cur]);
			((TextView)findViewById(ids_txt[cur])).setTextColor(getResources().getColor(R.color.black));

			findViewById(ids_layout[mSelectIndex]).setBackgroundResource(R.drawable.radio_bg);
			((ImageView)findViewById(ids_img[mSelectIndex])).setImageResource(ids_icon[mSelectIndex]);
			((TextView)findViewById(ids_txt[mSelectIndex])).setTextColor(getResources().getColor(R.color.white));
			mSelectIndex = cur;
		}
	}
}
