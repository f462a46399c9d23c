/*
 * Holds the child views of one user row so a recycled row can be rebound without repeated lookups.
 * initView inflates the layout and caches its children; it must run before showUser, which fills
 * them from a UserGeneral.
 */
package com.bravatro.weibo.relation;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.model.AccountInfo;
import com.bravatro.weibo.model.UserGeneral;

public class ViewHolderUsergeneral{
	ImageView profile;
	ImageView verify;
	TextView nickname;
	ImageView gender;
	TextView countDes;
	TextView des;
	Button buttonOp;
	
	/**
	 * Returns the inflated row; the caller stores this holder as its tag.
	 */
	public View initView(LayoutInflater inflater){
		View convertView = inflater.inflate(R.layout.user_general_item, null);
		profile = (ImageView) convertView.findViewById(R.id.profile);
		verify = (ImageView) convertView.findViewById(R.id.verify_sign);
		
		nickname = (TextView) convertView.findViewById(R.id.nick_name);
		gender = (ImageView) convertView.findViewById(R.id.gender);
		countDes = (TextView) convertView.findViewById(R.id.count_des);
		des = (TextView) convertView.findViewById(R.id.des);
		buttonOp = (Button) convertView.findViewById(R.id.button_op);
		return convertView;
	}
	
	/**
	 * Binds the same fields as UserGeneralAct's adapter but sets no position tag on profile and
	 * leaves buttonOp untouched.
	 */
	public void showUser(UserGeneral user){
		LoaderService.getService().drawView(profile, user);

		nickname.setText(user.nickName);
		gender.setImageResource(user.sex == AccountInfo.SEX_FEMALE ? R.drawable.female : R.drawable.male);
		countDes.setText("视频：" + user.video_count + "     "+ "粉丝：" + user.fans_count);
		des.setText(user.des);
		AccountInfo.drawVerify(verify, user.verifyType);
	}
}
