/*
 * Binds Comment items into comment_user_item rows. A new row gets a ViewHolder stored as its tag,
 * a recycled row reuses that holder, and every bind refreshes the texts and queues the avatar
 * through the LoaderService. Avatar clicks go to the listener passed in, which reads the row
 * position from the avatar's tag.
 */
package com.bravatro.weibo.info;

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
import com.bravatro.weibo.model.Comment;
import com.bravatro.weibo.widget.ListBaseAdapter;

public class CommentUserAdapter extends ListBaseAdapter<Comment> {
	View.OnClickListener mClickListener;
	LayoutInflater mInflater;

	public CommentUserAdapter(View.OnClickListener mClickListener,Activity act) {
		super();
		this.mClickListener = mClickListener;
		this.mInflater = LayoutInflater.from(MyEnvironment.getThemeContext());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder h;
		if (convertView == null) {
			h=new ViewHolder();
			convertView= mInflater.inflate(R.layout.comment_user_item,
					null);
			h.profile = (ImageView) convertView.findViewById(R.id.profile);
			h.profile.setOnClickListener(mClickListener);
			h.nickName = (TextView) convertView.findViewById(R.id.nick);
			h.timeAt = (TextView) convertView.findViewById(R.id.time_at);
			h.des = (TextView) convertView.findViewById(R.id.des);
			h.srcDes = (TextView) convertView.findViewById(R.id.src_des);
			convertView.setTag(h);
		}else{
			h=(ViewHolder)convertView.getTag();
		}
		// The position is set on every bind, not only on creation, because a recycled row now
		// shows a different item.
		h.profile.setTag(Integer.valueOf(position));

		Comment c = getItem(position);
		h.nickName.setText(c.nickName);
		h.timeAt.setText(Helper.getTimeDes(c.timeAt));
		TextFormater.formatOutput(h.des, c.txt,false);
		// A null source text is replaced in the model itself, so the label below never shows
		// "null".
		if(c.srcTxt==null)c.srcTxt="";
		// A typeTo of 0 labels the entry as a comment on the user's video; any other value labels
		// it as a reply to the user's comment.
		if (c.typeTo == 0) {
			h.srcDes.setText("评论我的视频：" + c.srcTxt);
		} else {
			h.srcDes.setText("回复我的评论：" + c.srcTxt);
		}
		LoaderService.getService().drawView(h.profile, c);
		return convertView;
	}

	/**
	 * Caches the row's child views so findViewById runs once per inflated row.
	 */
	private class ViewHolder{
		ImageView profile;
		TextView nickName;
		TextView timeAt;
		TextView des;
		TextView srcDes;
	}
}
