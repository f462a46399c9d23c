/*
 * onCreate takes the conversation, and optionally the list adapter to patch, from CacheService. It
 * closes at once when no conversation is cached. One LoadAsync task serves refresh, footer paging
 * and sending. A send posts the text first and reloads the list only if the post succeeded. After
 * a successful send that was not stopped, the task clears the input, stamps preference "6000" and
 * updates the cached group row. Video letters leave the conversation under "LetterCamera" before
 * CameraAct opens, and onResume removes it again.
 */
package com.bravatro.weibo;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoadImgHandler;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.Letter;
import com.bravatro.weibo.player.PlayItemInfo;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.video.CameraAct;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;

/**
 * 私信会话：与一个用户("LetterGroup")的往来私信，新的在上；可发文字私信，或拍视频发私频。
 * 发送后更新私信列表("LetterGroupAdapter")中的这一行
 */
public class LetterAct extends ListActivity implements View.OnClickListener {
	/**
	 * Registered with LoaderService on every onResume, so image loads for this screen report
	 * through it.
	 */
	LoadImgHandler mHandler = new LoadImgHandler();
	LoaderService mLoaderService = LoaderService.getService();
	/**
	 * Conversation partner. LoadAsync reads its uid, and a successful send overwrites its txt and
	 * timeAt and increments count.
	 */
	Letter mLetterGroup;
	/**
	 * May be null, in which case the group row is not patched after a send.
	 */
	ListBaseAdapter<?> mGroupAdapter;
	LetterAdapter mAdapter;
	EditText mContent;
	View mFootView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both keys are read before the null check. Without a group the activity finishes before
		// any view is built.
		mLetterGroup = (Letter) CacheService.get("LetterGroup", true);
		mGroupAdapter = (ListBaseAdapter<?>) CacheService.get("LetterGroupAdapter", true);
		if (mLetterGroup == null) {
			finish();
			return;
		}
		new BaseFrameHead(this, R.layout.letter, 10, "与" + mLetterGroup.nickName + "的私信");
		loadControls();
		// The first load uses the refresh source, the same as the refresh button.
		new LoadAsync(R.id.refresh, null).execute();
	}

	@Override
	protected void onResume() {
		// 如HomePageAct：从相机退回时清掉私频留下的"LetterCamera"，之后别处(如活动页拍摄)录的视频不再当私信发
		CacheService.set("LetterCamera", null);
		super.onResume();
		// Set again on each resume, so returning from another screen (such as the camera) routes
		// image loads back to this handler.
		mLoaderService.setHandler(mHandler);
	}

	private void loadControls() {
		int[] ids = { R.id.back, R.id.refresh, R.id.send, R.id.layout_camera };
		for (int id : ids) {
			findViewById(id).setOnClickListener(this);
		}
		mContent = (EditText) findViewById(R.id.content);
		mFootView = LayoutInflater.from(MyEnvironment.getThemeContext()).inflate(R.layout.list_foot, null);
		mFootView.setOnClickListener(this);
		mAdapter = new LetterAdapter();
		mAdapter.setView(getListView(), mFootView, null);
		// The footer is added before setListAdapter, because older ListView versions reject
		// addFooterView once an adapter is set.
		getListView().addFooterView(mFootView);
		setListAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.refresh:
			new LoadAsync(R.id.refresh, null).execute();
			break;
		case R.id.footview:
			// The next page is requested only while the adapter reports more rows.
			if (mAdapter.isHasMore())
				new LoadAsync(R.id.footview, null).execute();
			break;
		case R.id.send:
			// The text is trimmed, so whitespace-only input counts as empty and is never sent.
			String text = mContent.getText().toString().trim();
			if (text.length() == 0)
				Toast.makeText(this, "请输入私信内容!", Toast.LENGTH_SHORT).show();
			else
				new LoadAsync(R.id.send, text).execute();
			break;
		case R.id.layout_camera:// 私频
			// Caches the partner so the recorded video can be sent as a letter to them; onResume
			// clears it on return.
			CacheService.set("LetterCamera", mLetterGroup);
			startActivity(new Intent(this, CameraAct.class));
			break;
		case R.id.vprofile:
			// The tag is the row position written in getView on every bind, so recycled rows still
			// map to the right letter.
			Letter l = mAdapter.getItem((Integer) v.getTag());
			// A letter without text is played with an empty string instead of null.
			new AppHelper().runMedia(this, new PlayItemInfo(l.txt == null ? "" : l.txt, l.videoUrl));
			break;
		}
	}

	/** 取会话列表；带文字时先发送，成功后重取第一页 */
	private class LoadAsync extends LoaderAsyncTask {
		/**
		 * Text to post before loading, or null for a plain refresh or page load.
		 */
		String mText;

		public LoadAsync(int viewSrc, String text) {
			super(LetterAct.this, viewSrc);
			mListAdapter = mAdapter;
			mText = text;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			UserService service = new UserService();
			mService = service;
			// A failed send (-1) skips the reload and returns false, so the typed text stays in
			// the box.
			if (mText != null && service.sendLetter(mText, mLetterGroup.uid, null) == -1)
				return false;
			mListData = service.getLetters(mLetterGroup.uid, getPageRowIndex());
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A null result is turned into false, so the Boolean is not unboxed from null in the
			// check below.
			if (result == null)
				result = false;
			super.onPostExecute(result);
			// Side effects apply only to a successful send that the base task did not mark as
			// stopped.
			if (result && mText != null && !mRequestStop) {
				mContent.setText("");
				// UserService.getLetterGroups's doc names this "6000" send time as a reason to
				// reload its cached conversation list.
				Prefers.getPrefers().setValue("6000", System.currentTimeMillis());
				if (mGroupAdapter != null) {
					mLetterGroup.txt = mText;
					mLetterGroup.timeAt = System.currentTimeMillis();
					// One send adds one letter to the conversation's count.
					mLetterGroup.count++;
					// Redraws the conversation list so its row shows the new text, time and count.
					mGroupAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Binds one letter per row: the partner's avatar on the left, the user's own on the right, and
	 * a video thumbnail when the letter has a videoUrl.
	 */
	private class LetterAdapter extends ListBaseAdapter<Letter> {
		LayoutInflater mInflater = LayoutInflater.from(MyEnvironment.getThemeContext());

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			if (v == null) {
				v = mInflater.inflate(R.layout.letter_detail_item, null);
				// The listener is attached only when the row is inflated, because the position tag
				// set below changes on every bind.
				v.findViewById(R.id.vprofile).setOnClickListener(LetterAct.this);
			}
			Letter l = getItem(position);
			boolean in = l.direction == Letter.DIRECTION_IN;
			// 对方的在左，自己的在右
			ImageView profile = (ImageView) v.findViewById(in ? R.id.profile_left : R.id.profile_right);
			profile.setVisibility(View.VISIBLE);
			// The unused side is INVISIBLE rather than GONE, so it keeps its space in the layout.
			v.findViewById(in ? R.id.profile_right : R.id.profile_left).setVisibility(View.INVISIBLE);
			// Outgoing letters draw CacheService.Base_User instead of the letter itself.
			mLoaderService.drawView(profile, in ? l : CacheService.Base_User);
			v.findViewById(R.id.layout_frame).setBackgroundResource(in ? R.color.white : R.color.list_item_bg_sel);
			((TextView) v.findViewById(R.id.info_main)).setText(l.txt);
			((TextView) v.findViewById(R.id.time_at)).setText(Helper.getTimeDes(l.timeAt));
			ImageView vp = (ImageView) v.findViewById(R.id.vprofile);
			vp.setTag(Integer.valueOf(position));
			// Rows without a video hide the thumbnail, since a recycled row may still be showing
			// one.
			if (!Helper.isNullEmpty(l.videoUrl)) {
				vp.setVisibility(View.VISIBLE);
				mLoaderService.drawViewVP(vp, l);
			} else {
				vp.setVisibility(View.GONE);
			}
			return v;
		}
	}
}
