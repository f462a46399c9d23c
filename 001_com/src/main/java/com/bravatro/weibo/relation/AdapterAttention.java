/*
 * Binds UserGeneral items to rows built by ViewHolderUsergeneral, reusing the holder stored in
 * each recycled view's tag. Every row's operation button shares the click listener passed to the
 * constructor and carries its row position in its tag, so the listener can look up the user. The
 * button shows a disabled "followed" state for three relation values and an enabled "follow" state
 * otherwise.
 */
package com.bravatro.weibo.relation;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.AccountInfo;
import com.bravatro.weibo.model.Userinfo;
import com.bravatro.weibo.model.UserGeneral;
import com.bravatro.weibo.widget.ListBaseAdapter;

public class AdapterAttention extends ListBaseAdapter<UserGeneral> {
	Activity mActivity;
	View.OnClickListener mClickListener;
	LayoutInflater mInflater;

	public AdapterAttention(Activity activity, View.OnClickListener listener) {
		mActivity = activity;
		mClickListener = listener;
		// Inflates with the themed context from MyEnvironment rather than with the activity.
		mInflater = LayoutInflater.from(MyEnvironment.getThemeContext());
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {

		ViewHolderUsergeneral holder = null;
		if (view == null) {
			holder = new ViewHolderUsergeneral();
			view = holder.initView(mInflater);
			// The listener is attached only when a row is first created; recycled rows keep it.
			holder.buttonOp.setOnClickListener(mClickListener);
			view.setTag(holder);
		} else
			holder = (ViewHolderUsergeneral) view.getTag();
		UserGeneral user = getItem(position);
		//头像
			holder.profile.setTag(position);
			LoaderService.getService().drawView(holder.profile, user);
		// 昵称
			holder.nickname.setText(user.nickName);
		// 性别
			holder.gender.setImageResource(user.sex == AccountInfo.SEX_FEMALE ? R.drawable.female : R.drawable.male);
		// 视频和粉丝统计
			holder.countDes.setText("视频：" + user.video_count + "     粉丝：" + user.fans_count);
		// 简介
			holder.des.setText(user.des);
		// 读取官方认证
			AccountInfo.drawVerify(holder.verify, user.verifyType);
		// 关注按钮
			if (user.relation == Userinfo.RELATION_ATTENTION || user.relation == Userinfo.RELATION_FANS_ATTENTION || user.relation == Userinfo.RELATION_FRIEND) {
				holder.buttonOp.setText("已关注");
				holder.buttonOp.setBackgroundResource(R.drawable.btn_black_selector);
				holder.buttonOp.setEnabled(false);
			} else {
				holder.buttonOp.setText("加关注");
				holder.buttonOp.setBackgroundResource(R.drawable.btn_violet_selector);
				holder.buttonOp.setEnabled(true);
			}
			// Refreshed on every bind because a recycled button may have belonged to another
			// position.
			holder.buttonOp.setTag(position);
		return view;
	}

}
