/*
 * Renders each VBlog as a row with cover, nickname, text, source text, duration and time. Posts
 * with visibility 4 or more show a fixed notice instead of their content. No click listeners are
 * attached to the row's views; the BlogItemClickListener is used only for adViewCheck. Every field
 * is set on each bind, so recycled rows keep nothing from an earlier post.
 */
package com.bravatro.weibo.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.TextFormater;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.event.BlogItemClickListener;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.widget.ListBaseAdapter;

public class BlogListAdapterSquare extends ListBaseAdapter<VBlog>{
	LoaderService loaderService;
	BlogItemClickListener mBlogItemClickListener;
	LayoutInflater mInflater;
	public BlogListAdapterSquare(Activity context) {
		loaderService=LoaderService.getService();
		mInflater=LayoutInflater.from(MyEnvironment.getThemeContext());
		mBlogItemClickListener=new BlogItemClickListener(this, context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder=null;
		if(convertView==null){
			convertView=mInflater.inflate(R.layout.blog_item_square, null);
			viewHolder=new ViewHolder();
			viewHolder.videoProfile=(ImageView) convertView.findViewById(R.id.video_profile);
			viewHolder.nickName=(TextView) convertView.findViewById(R.id.nickname);
			viewHolder.desTextView=(TextView) convertView.findViewById(R.id.des);
			viewHolder.desSrc=(TextView) convertView.findViewById(R.id.des_src);
			viewHolder.duration=(TextView) convertView.findViewById(R.id.duration);
			viewHolder.time=(TextView) convertView.findViewById(R.id.time_at);
			
			convertView.setTag(viewHolder);
		}else{
			viewHolder=(ViewHolder) convertView.getTag();
		}
		
		// The returned view is kept in the holder and passed back on the next bind of this
		// recycled row.
		viewHolder.layout_ad=mBlogItemClickListener.adViewCheck(position, viewHolder.layout_ad, convertView);
		final VBlog blog=getItem(position);
		viewHolder.nickName.setText(blog.nickName);
		// Visibility 4 or more takes the placeholder path: a notice, zero duration, and cleared
		// time and source text.
		if(blog.visibility>=4){
			viewHolder.desTextView.setText("\n本视频已删除或不可见.");
			viewHolder.duration.setText("00:00");
			viewHolder.time.setText(null);
			viewHolder.desSrc.setText(null);
		}else{
			TextFormater.formatOutput(viewHolder.desTextView,blog.des,false);
			// The real duration appears only when there is no source or the source is fully
			// public; otherwise "00:00".
			viewHolder.duration.setText(blog.blogSrc==null||blog.blogSrc.visibility==VBlog.VISIBILITY_ALL?Helper.getDurationFormat(blog.duration):"00:00");
			viewHolder.time.setText(Helper.getTimeDes(blog.timeAt));
			if(blog.blogSrc!=null){
				if(blog.blogSrc.visibility!=VBlog.VISIBILITY_ALL)
				TextFormater.formatOutput(viewHolder.desSrc,"//:  源视频已删除或取消公开权限.",false);
				else
				TextFormater.formatOutput(viewHolder.desSrc,"//@"+blog.blogSrc.nickName+":"+blog.blogSrc.des,false);
			}else{
				// Cleared so a recycled row does not keep another post's source text.
				viewHolder.desSrc.setText(null);
			}
		}
		// The cover is drawn on both paths, including for hidden posts.
		loaderService.drawView(viewHolder.videoProfile,0,blog);
		return convertView;
	}
	
	private class ViewHolder{	
		ImageView videoProfile;
		TextView nickName;
		TextView desTextView,desSrc,duration,time;
		View layout_ad;
	}
}
