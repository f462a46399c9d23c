/*
 * Renders each VBlog as a large card: avatar, verify badge, text, reposted source text, comment,
 * repost and like counts, a video cover sized from the screen width, publish time and location.
 * One shared BlogItemClickListener handles taps on the avatar, comment, repost, like, detail and
 * play views. Each clickable view is tagged with its row position so the listener can find the
 * item. The adapter also offers scroll helpers on the host ListView, two of which call ListView
 * methods through reflection.
 */
package com.bravatro.weibo.adapters;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.TextFormater;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.event.BlogItemClickListener;
import com.bravatro.weibo.model.AccountInfo;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.widget.ListBaseAdapter;

import java.lang.reflect.Method;

public class BlogListAdapterBig extends ListBaseAdapter<VBlog>{
	LoaderService loaderService;
	BlogItemClickListener mClickListener;
	ListView mListView;
	LayoutInflater mInflater;
	/**
	 * The context must be a ListActivity or the cast throws; the screen width is read once here
	 * and reused for every cover height.
	 */
	public BlogListAdapterBig(Activity context) {
		loaderService=LoaderService.getService();
		mListView=((ListActivity)context).getListView();
		mInflater=LayoutInflater.from(MyEnvironment.getThemeContext());
		mClickListener=new BlogItemClickListener(this, context);
	    WindowManager m=(WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    mDevW=m.getDefaultDisplay().getWidth();
	}
	int mDevW;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder=null;
		// Views are looked up and listeners attached only when a row is inflated; recycled rows
		// get the same holder back from the tag.
		if(convertView==null){
			convertView=mInflater.inflate(R.layout.blog_item_big, null);
			viewHolder=new ViewHolder();
			viewHolder.userProfile=(ImageView) convertView.findViewById(R.id.user_profile);
			viewHolder.userProfile.setOnClickListener(mClickListener);
			viewHolder.verify=(ImageView) convertView.findViewById(R.id.verify_sign);
			viewHolder.nickText=(TextView) convertView.findViewById(R.id.nickname);
			viewHolder.desTextView=(TextView) convertView.findViewById(R.id.des);
			viewHolder.desSrc=(TextView) convertView.findViewById(R.id.des_src);
			viewHolder.layout_lbs=convertView.findViewById(R.id.layout_lbs);
			
			viewHolder.layoutComment=convertView.findViewById(R.id.layout_comment);
			viewHolder.layoutComment.setOnClickListener(mClickListener);
			viewHolder.countComment=(TextView) convertView.findViewById(R.id.comment_view);
			viewHolder.layoutRehand=convertView.findViewById(R.id.layout_rehand);
			viewHolder.layoutRehand.setOnClickListener(mClickListener);
			viewHolder.countRehand=(TextView) convertView.findViewById(R.id.rehand_view);
			viewHolder.layoutLike=convertView.findViewById(R.id.layout_like);
			viewHolder.layoutLike.setOnClickListener(mClickListener);
			viewHolder.countLike=(TextView) convertView.findViewById(R.id.like_view);
			
			viewHolder.iconLike=(ImageView) convertView.findViewById(R.id.like_icon);
			
			viewHolder.btnDetail=(Button) convertView.findViewById(R.id.btn_detail);
			viewHolder.btnDetail.setOnClickListener(mClickListener);
			viewHolder.timePublish=(TextView) convertView.findViewById(R.id.time_publish);
			
			viewHolder.vprofileView=(ImageView) convertView.findViewById(R.id.vprofile);
			viewHolder.play_ico=(ImageView) convertView.findViewById(R.id.play_ico);
			viewHolder.play_ico.setOnClickListener(mClickListener);
			ViewGroup.LayoutParams pm=viewHolder.vprofileView.getLayoutParams();
			// Cover height is the screen width divided by 1.4, truncated: a 720 px screen gives
			// 514 px.
			pm.height=(int) (mDevW/1.4);
			viewHolder.vprofileView.setLayoutParams(pm);
			convertView.setTag(viewHolder);
		}else{
			viewHolder=(ViewHolder) convertView.getTag();
		}
		
		// The returned view is stored back in the holder, so the next bind of this recycled row
		// passes it in again.
		viewHolder.layout_ad=mClickListener.adViewCheck(position, viewHolder.layout_ad, convertView);
		final VBlog blog=getItem(position);
		
		// Tags are reset on every bind because a recycled view may now show another position.
		viewHolder.userProfile.setTag(position);
		viewHolder.btnDetail.setTag(position);
		viewHolder.layoutComment.setTag(position);
		viewHolder.layoutRehand.setTag(position);
		viewHolder.layoutLike.setTag(position);
		viewHolder.play_ico.setTag(position);
		
		viewHolder.nickText.setText(blog.nickName);
		if(blog.blogSrc!=null){
			TextFormater.formatOutput(viewHolder.desTextView,blog.des,false);
			// The source text appears only when the source is fully public; otherwise a fixed
			// notice replaces it.
			if(blog.blogSrc.visibility!=VBlog.VISIBILITY_ALL)
			TextFormater.formatOutput(viewHolder.desSrc,"//:  源视频已删除或取消公开权限.",false);
			else
			TextFormater.formatOutput(viewHolder.desSrc,"//@"+blog.blogSrc.nickName+":"+blog.blogSrc.des,false);
			viewHolder.desSrc.setVisibility(View.VISIBLE);
			// This overwrites the repost's own like count and state with the source's, so the
			// counts and icon below show the original post.
			blog.likes=blog.blogSrc.likes;
			blog.liked=blog.blogSrc.liked;
		}else{
			TextFormater.formatOutput(viewHolder.desTextView, blog.des,false);
			viewHolder.desSrc.setVisibility(View.GONE);
		}
		// Counts are turned into strings because setText with an int would be read as a resource
		// id.
		viewHolder.countComment.setText(blog.comments+"");
		viewHolder.countRehand.setText(blog.reHands+"");
		viewHolder.countLike.setText(blog.likes+"");
		viewHolder.iconLike.setImageResource(blog.liked?R.drawable.op_like_m_r:R.drawable.op_like_m_w);
		
		loaderService.drawView(viewHolder.vprofileView,0,blog);
		loaderService.drawView(viewHolder.userProfile, blog);
		AccountInfo.drawVerify(viewHolder.verify, blog.verifyType);
		viewHolder.timePublish.setText(Helper.getTimeDes(blog.timeAt));
		// A null or empty location hides the row; recycled rows must be hidden explicitly.
		if(blog.lbs!=null&&blog.lbs.length()>0){
			viewHolder.layout_lbs.setVisibility(View.VISIBLE);
			TextView lbs_text=(TextView) viewHolder.layout_lbs.findViewById(R.id.lbs);
			lbs_text.setText(blog.lbs);
		}else{
			viewHolder.layout_lbs.setVisibility(View.GONE);
		}
		
		setView(position, convertView);
		return convertView;
	}
	
	public void scrollAutoAdjust(){
	}
	/**
	 * Compares the row's window y with the list's; if they differ by more than 30 px, it selects
	 * the next position. Row at 250 and list at 200 give 50, so pos+1 is selected. It returns
	 * false when getView(pos) gives null.
	 */
	public boolean adjustScroll(int pos){
		View converView=getView(pos);
		if(converView==null)
			return false;
		int location[]=new int[2];
		int location2[]=new int[2];
		converView.getLocationInWindow(location);
		mListView.getLocationInWindow(location2);
		if(Math.abs(location[1]-location2[1])>30){
			if(MyEnvironment.API_LEVEL>=8)
				mListView.setSelection(pos+1);
			else
			mListView.setSelection(pos+1);
			return true;
		}
		return false;
	}
	/**
	 * The method is looked up and invoked by reflection; if either step throws, the stack trace is
	 * printed and nothing scrolls.
	 */
	public void smoothScrollBy(int distance,int duration){
		Method method;
		try {
			method = AbsListView.class.getMethod("smoothScrollBy",   
					new Class[]   {int.class,int.class}); 
			method.invoke(mListView, distance,duration);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	/**
	 * Same reflective pattern as smoothScrollBy, for ListView.smoothScrollToPosition.
	 */
	public void smoothScrollToPosition(int pos){
		Method method;
		try {
			method = ListView.class.getMethod("smoothScrollToPosition",   
					new Class[]   {int.class}); 
			method.invoke(mListView, pos);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	private class ViewHolder{	
		ImageView userProfile,verify,vprofileView,iconLike,play_ico;
		TextView nickText;
		TextView desTextView,desSrc;
		/**
		 * Starts null and holds whatever adViewCheck returned for this row.
		 */
		View layout_ad;
		View layout_lbs;
		
		TextView countComment,countRehand,countLike;
		View layoutComment,layoutRehand,layoutLike;
		Button btnDetail;
		TextView timePublish;
	}
}
