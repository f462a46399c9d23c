/*
 * Shows one video post, either an original or a repost, and handles every action on it. The post
 * arrives through CacheService under the key "VBlog"; the same key hands a post on to nested
 * copies of this screen, which are opened for the source post or for a related post. After
 * onCreate binds the views, LoadasyncAffixData fetches related posts and the first comments. It
 * then starts LoadeDynamic, which refreshes the counters and the cached rows. LoadeDynamic in turn
 * starts LoadeOther, which re-checks the audit state while that state is below 2. User actions
 * that need the network run through LoadAsyncClick, keyed by view id or EVENT_BLOG_DEL.
 */
package com.bravatro.weibo.blog;

import a.Config;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.CommentListAct;
import com.bravatro.weibo.EmailShareAct;
import com.bravatro.weibo.HomePageAct;
import com.bravatro.weibo.PopMenuAct;
import com.bravatro.weibo.R;
import com.bravatro.weibo.SmsShareAct;
import com.bravatro.weibo.VisibilityModifyAct;
import com.bravatro.weibo.WritePublishAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.TextFormater;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.AccountInfo;
import com.bravatro.weibo.model.Comment;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.store.DatabaseHelper;
import com.bravatro.weibo.store.VBlogDB;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;

import java.util.List;

public class BlogDetailAct extends Activity implements View.OnClickListener {
	/**
	 * Task key for deleting the post. It is passed as a pseudo view id, so it must not clash with
	 * any R.id value tested in LoadAsyncClick.
	 */
	final int EVENT_BLOG_DEL = 100;
	VBlog mBlog;
	/**
	 * For a repost this is the source post, otherwise it is mBlog itself. Like state, like count
	 * and publish time are read from here, so a like always lands on the original.
	 */
	VBlog mBlogSrc;
	VBlogDB mVBlogDB = new VBlogDB();
	/**
	 * Home list adapter taken from the cache. It may be null, and the delete path checks for that
	 * before removing the post from the list.
	 */
	ListBaseAdapter<VBlog> mAdapterPrev;
	LinearLayout mLayoutGallery,mLayoutComment;
	boolean mLoadingDynamic;
	/**
	 * Set when the comment screen or relay flow is opened, so that onResume reloads the comments
	 * only after such a trip.
	 */
	boolean mRehandComment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.blog_detail, 14,"视频详细");
		// The cached post is the only input. When it is missing the screen closes at once, because
		// every later step dereferences mBlog.
		mBlog = (VBlog) CacheService.get(VBlog.class.getSimpleName(),true);
		mAdapterPrev = (ListBaseAdapter<VBlog>) CacheService.get("AdapterHome",true);
		if (mBlog == null) {
			finish();
		} else {
			mBlogSrc = mBlog.blogSrc==null ? mBlog : mBlog.blogSrc;
			loadControls();
			fillValues();
			// R.id.refresh makes the chain also load related posts; onResume passes 0 to reload
			// comments only.
			new LoadasyncAffixData(R.id.refresh).execute();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		if (mRehandComment) {
			new LoadasyncAffixData(0).execute();
			mRehandComment = false;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		// requestCode is not checked. Only the PopMenuAct menu started from bar_detail_more
		// returns here, and the chosen label comes back in the "Choice" extra.
		if (resultCode == RESULT_OK) {
			String choice = data.getStringExtra("Choice");
			if ("分享到微信".equals(choice)) {
				// The first share target passes true, so it needs a fully public post. SMS and
				// email pass false and also allow the owner to share their own non-public post.
				if (checkSharePermission(true)) {
					AppHelper.sendWX(this,mBlog);
				}
			} else if ("短信分享".equals(choice)) {
				if (checkSharePermission(false)) {
					// "VBlog" equals VBlog.class.getSimpleName(), the same key onCreate reads, so
					// the opened screen finds this post.
					CacheService.set("VBlog", mBlog);
					startActivity(new Intent(this, SmsShareAct.class));
				}
			} else if ("邮件分享".equals(choice)) {
				if (checkSharePermission(false)) {
					startActivity(new Intent(this, EmailShareAct.class).
							putExtra("BlogId", mBlog.vId));
				}
			} else if ("举报".equals(choice)) {
				Intent intent = new Intent(this, WritePublishAct.class)
				.putExtra("VBlogId", mBlog.vId);
				intent.putExtra("Func", 1);
				startActivity(intent);
			} else if ("修改权限".equals(choice)) {
				if (AppHelper.checkGuestPermission(this)) {
					CacheService.set("VBlog", mBlog);
					startActivity(new Intent(this, VisibilityModifyAct.class));
				}
			} else if ("删除".equals(choice)) {
				// Deleting asks for confirmation first; only the positive button starts the
				// EVENT_BLOG_DEL task.
				new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("删除提示:")
				.setMessage("确认删除当前视频?")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								new LoadAsyncClick(BlogDetailAct.this, EVENT_BLOG_DEL)
								.execute();
							}
						})
				.setNegativeButton("取消", null)
				.show();
			}

		}
	}
	
	/**
	 * Returns false and shows a toast for the first rule that fails. The audit state must be
	 * AUDIT_OK. With outPlay the visibility must be VISIBILITY_ALL; otherwise a non-public post
	 * may only be shared by its owner.
	 */
	private boolean checkSharePermission(boolean outPlay) {
		boolean can = true;
		if (mBlog.audit != VBlog.AUDIT_OK) {
			Toast.makeText(this, VBlog.getAuditDes(mBlog.audit) +",无法分享", Toast.LENGTH_SHORT).show();
			can = false;
		} else if (outPlay) {
			if (mBlog.visibility != VBlog.VISIBILITY_ALL) {
				Toast.makeText(this, "非公开视频无法分享！", Toast.LENGTH_SHORT).show();
				can = false;
			}
		} else {
			if (CacheService.User_Id!=mBlog.uid && mBlog.visibility!=VBlog.VISIBILITY_ALL) {
				Toast.makeText(this, "非公开TA人视频无法分享！", Toast.LENGTH_SHORT).show();
				can = false;
			}
		}
		return can;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_profile:
		{
			Intent intent = new Intent(this,HomePageAct.class)
					.putExtra("UId", mBlog.uid);
			intent.putExtra("Nick", mBlog.nickName).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
		break;
		case R.id.video_profile:
			if (Helper.isValidUrl(mBlog.videoUrl)) {
				AppHelper.startPlayer(mBlog, this);
			} else {
				Toast.makeText(this, "无效的资源地址", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.view_src: {
			// Before opening the source post, its play count, cover, duration and video URL are
			// overwritten with the repost's values, so the nested screen plays the same media.
			VBlog destBlog = mBlog.blogSrc;
			destBlog.plays = mBlog.plays;
			destBlog.vProfile = mBlog.vProfile;
			destBlog.duration = mBlog.duration;
			destBlog.videoUrl = mBlog.videoUrl;
			
			Intent intent = new Intent(this, BlogDetailAct.class);
			// The nested BlogDetailAct reads this cache entry in its own onCreate, so it must be
			// set before startActivity.
			CacheService.set(VBlog.class.getSimpleName(), destBlog);
			startActivity(intent);
		}
		break;
		case R.id.bar_detail_comment: {
			Intent intent = new Intent(this, BlogCommentAct.class);
			intent.putExtra("VBlogId", mBlog.vId)
			.putExtra("VBlogUid", mBlog.uid);
			startActivity(intent);
			mRehandComment = true;
		}
		break;
		case R.id.bar_detail_rehand: {
			// Relaying needs an approved post; a failed audit shows its reason and leaves the
			// switch early.
			if (mBlog.audit != VBlog.AUDIT_OK) {
				Toast.makeText(this, VBlog.getAuditDes(mBlog.audit) +",无法转发！", Toast.LENGTH_SHORT).show();
				break;
			}
			if (AppHelper.relayBlog(this, mBlog)) {
				mRehandComment = true;
			}
		}
		break;
		case R.id.bar_detail_favorite: {
			// A post already collected is not sent again; the flag is set only after a successful
			// favorite task.
			if (mBlog.collected) {
				Toast.makeText(this, "您已经收藏了本视频！", Toast.LENGTH_SHORT)
						.show();
			} else {
				new LoadAsyncClick(this, v.getId()).execute();
			}
		}
		break;
		case R.id.bar_detail_like: {
			// The like flag lives on the source post, matching the vId that LoadAsyncClick sends
			// to likeBlog.
			if (mBlogSrc.liked) {
				Toast.makeText(this, "您已经表白了对本视频的喜欢！", Toast.LENGTH_SHORT)
						.show();
			} else {
				new LoadAsyncClick(this, v.getId()).execute();
			}
		}
		break;
		case R.id.bar_detail_more: {
			String baseAction = "分享到微信;邮件分享;短信分享";
			if (Config.CP!="0") {
				baseAction = "邮件分享;短信分享";
			}
			// The owner gets the permission-change item only on an original post, and a delete
			// item on any of their posts; other users get a report item instead. Each list ends
			// with the share choices.
			if (CacheService.User_Id == mBlog.uid) {
				if (mBlog.blogSrc == null) {
					startActivityForResult(new Intent(BlogDetailAct.this,
							PopMenuAct.class)
					.putExtra("Choices", "修改权限;删除;"+baseAction),100);
				} else {
					startActivityForResult(new Intent(BlogDetailAct.this,
							PopMenuAct.class)
					.putExtra("Choices", "删除;"+baseAction),100);
				}
			} else {
				startActivityForResult(new Intent(BlogDetailAct.this,
						PopMenuAct.class)
				.putExtra("Choices", "举报;"+baseAction),100);
			}
		}
		break;
		case R.id.layout_comment_item:
		{
			final Comment comment = (Comment) v.getTag();
			String[] items = {"TA的主页","回复评论","取消"};
			// The delete item appears only for the post owner or the comment author. The dialog's
			// item count records which list was built.
			if (CacheService.User_Id==mBlog.uid || CacheService.User_Id==comment.uid) {
				items = new String[] {"TA的主页","回复评论","删除评论","取消" };
			}
			final int itemLen = items.length;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			AlertDialog dialog = builder.setItems(items,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					if (which==0) {
						Intent intent = new Intent(BlogDetailAct.this,HomePageAct.class)
								.putExtra("UId", comment.uid);
								startActivity(intent.putExtra("Nick", comment.nickName));
					} else if (which==1) {
						AppHelper.commentReply(comment, BlogDetailAct.this,null);
					} else if (which==2) {
						// With the three-item list, index 2 is the cancel item, so itemLen==4 is
						// what separates a delete tap from a cancel tap.
						if (itemLen==4) {
							// v is the tapped comment row; its tag gives the comment id, and the
							// row is removed on success.
							new LoadAsyncClick(BlogDetailAct.this, v).execute();
						}
					}
				}
			}).create();
			dialog.show();
		}
		break;
		case R.id.comment_reply: {
			AppHelper.commentReply((Comment) v.getTag(), this,null);
		}
		break;
		case R.id.back:
			finish();
			break;
		case R.id.refresh:
			new LoadasyncAffixData(R.id.refresh).execute();
			Toast.makeText(this, "刷新中...", Toast.LENGTH_SHORT).show();
			break;
		case R.id.relist:
			BaseFrameUser.goHomeActivity(this);
			break;
		case R.id.gallery_img: {
			new LoadAsyncClick(this, v).execute();
		}
		break;
		case R.id.comment_more: {
			startActivity(new Intent(this,CommentListAct.class)
			.putExtra("VBlogId", mBlog.vId)
			.putExtra("VBlogUID", mBlog.uid));
		}
		break;
		}

	}

	private void loadControls() {
		// The null check mirrors onCreate, where a null mBlog has already closed the screen.
		if (mBlog == null) return;
		((ImageView)findViewById(R.id.relist)).setImageResource(R.drawable.home);
		
		int[] ids = new int[]{R.id.back, R.id.refresh, R.id.relist,R.id.layout_profile};
		for (int i = 0,j=ids.length; i < j; i++) {
			findViewById(ids[i]).setOnClickListener(this);
		}
		findViewById(R.id.bar_detail_comment).setOnClickListener(this);
		findViewById(R.id.bar_detail_rehand).setOnClickListener(this);
		findViewById(R.id.bar_detail_favorite).setOnClickListener(this);
		findViewById(R.id.bar_detail_like).setOnClickListener(this);
		findViewById(R.id.bar_detail_more).setOnClickListener(this);
		findViewById(R.id.video_profile).setOnClickListener(this);
		
		TextView textView = (TextView) findViewById(R.id.des);
		TextFormater.formatOutput(textView,mBlog.des,true);
		textView = (TextView) findViewById(R.id.nickname);
		textView.setText(mBlog.nickName);

		textView = (TextView) findViewById(R.id.time_publish);
		textView.setText(Helper.getTimeDes(mBlogSrc.timeAt));// 发表时间
		textView = (TextView) findViewById(R.id.duration_des);
		textView.setText(Helper.getDurationFormat(mBlog.duration));// 时长
		((TextView) findViewById(R.id.client_des)).setText("来自："+(mBlog.clientDes==null ? "手机" : mBlog.clientDes));
		textView = (TextView) findViewById(R.id.time_publish2);
		textView.setText(Helper.getTimeDes(mBlog.timeAt));// 发表时间
		
		LoaderService.getService().drawView((ImageView) findViewById(R.id.profile),mBlog);
		LoaderService.getService().drawView0((ImageView) findViewById(R.id.video_profile),0, mBlog);
		AccountInfo.drawVerify((ImageView) findViewById(R.id.verify_sign), mBlog.verifyType);
		
		if (mBlog.uid==CacheService.User_Id) {
			((TextView) findViewById(R.id.bar_txt_more)).setText("更多");
			((ImageView) findViewById(R.id.bar_img_more)).setImageResource(R.drawable.bar_detail_more);
		}

		// 转自
		View layoutCore = findViewById(R.id.layout_core);
		TextView blogsrc_des = (TextView) findViewById(R.id.blogsrc_des);
		// Width reserved beside the video cover. A repost adds 20 px more for the padded source
		// frame drawn around it.
		int extraDip = AppHelper.dip2px(38);
		if (mBlog.blogSrc != null) {
			blogsrc_des.setVisibility(View.VISIBLE);
			layoutCore.setBackgroundResource(R.drawable.vb_src_bg);
			layoutCore.setPadding(10, 13, 10, 5);
			
			extraDip+=20;
			if (mBlog.blogSrc.visibility == VBlog.VISIBILITY_ALL) {
				findViewById(R.id.layout_src_op).setVisibility(View.VISIBLE);
				findViewById(R.id.view_src).setOnClickListener(this);
				TextFormater.formatOutput(blogsrc_des, "@"+mBlog.blogSrc.nickName +": "+ mBlog.blogSrc.des, true);
			} else {
				// When the source post is no longer public, only a notice is shown and the body
				// layout is hidden.
				blogsrc_des.setText(Html.fromHtml("<br>源视频已删除或取消公开权限。<br>"));
				findViewById(R.id.layout_body).setVisibility(View.GONE);
			}
		}
		if (mBlog.lbs != null && mBlog.lbs.length()>0) {
			findViewById(R.id.layout_lbs).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.lbs)).setText(mBlog.lbs);
		} else {
			findViewById(R.id.layout_lbs).setVisibility(View.GONE);
		}
		// Runs after extraDip is final, so the cover height matches the frame actually drawn.
		initVideoProfileLayout(extraDip);

		mLayoutGallery = (LinearLayout) findViewById(R.id.layout_gallery);
		mLayoutComment = (LinearLayout) findViewById(R.id.layout_comment);
	}
	
	/**
	 * Keeps the cover at a 320:240 aspect ratio of the usable width. For example, ScreenW 480 and
	 * extraPx 58 give width 422 and height 422*240/320 = 316 (integer division).
	 */
	private void initVideoProfileLayout(int extraPx) {
		ImageView v = ((ImageView) findViewById(R.id.video_profile));
		ViewGroup.LayoutParams p = v.getLayoutParams();
		int width = MyEnvironment.ScreenW-extraPx;
		p.height = width*240/320;
		v.setLayoutParams(p);
	}

	/**
	 * Re-run after every counter change. It reads likes and the like flag from mBlogSrc and the
	 * other counts from mBlog; the source counts are shown only when the source is public.
	 */
	synchronized private void fillValues() {
		if (mBlog == null) {
			return;
		}
		TextView textView = (TextView) findViewById(R.id.visibility);
		textView.setText(VBlog.getVisibilityDes(mBlog.visibility));
		((ImageView)findViewById(R.id.visibility_icon)).setImageResource(
				VBlog.getVisibilityIcon(mBlog.visibility));

		((ImageView)findViewById(R.id.icon_like)).
			setImageResource(mBlogSrc.liked ? R.drawable.bar_detail_like_ : R.drawable.bar_detail_like);
		
		textView = (TextView) findViewById(R.id.count_play);
		textView.setText(mBlog.plays+"");// 播放次数
		textView = (TextView) findViewById(R.id.count_like);
		textView.setText(mBlogSrc.likes+"");
		textView = (TextView) findViewById(R.id.count_comment);
		textView.setText(mBlog.comments + "");// 评论数
		textView = (TextView) findViewById(R.id.count_rehand);
		textView.setText(mBlog.reHands + "");

		if (mBlog.blogSrc!=null && mBlog.blogSrc.visibility==VBlog.VISIBILITY_ALL) {
			textView = (TextView) findViewById(R.id.comment_src);
			textView.setText(mBlog.blogSrc.comments + "");
			textView = (TextView) findViewById(R.id.rehand_src);
			textView.setText(mBlog.blogSrc.reHands + "");
		}
	}

	private boolean isStatusOver() {
		// Audit states 2 and above count as settled, and then LoadeOther is not started.
		return mBlog.audit >=2;
	}
	
	/**
	 * Rebuilds the related-posts strip from scratch. Each thumbnail carries its VBlog as a tag and
	 * shares the gallery_img id, which onClick hands to LoadAsyncClick.
	 */
	private void initGallery(List<VBlog> ls) {
		// Three thumbnails fit across the screen with 20 px taken from each; height keeps the
		// 320:240 ratio.
		int width = (MyEnvironment.ScreenW)/3 - 20;
		int pad = AppHelper.dip2px(3);
		int i=0;
		mLayoutGallery.removeAllViews();
		for (VBlog blog : ls) {
			ImageView iv = new ImageView(this);
			iv.setId(R.id.gallery_img);
			iv.setPadding(pad,pad,pad,pad);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			iv.setLayoutParams(new Gallery.LayoutParams(width,width*240/320));
			iv.setTag(blog);
			iv.setOnClickListener(this);
			mLayoutGallery.addView(iv);
			LoaderService.getService().drawView(iv,0,blog);
			// The counter is incremented before the test, so the loop stops after the sixth image;
			// at most 6 thumbnails are added.
			if (++i>5) break;
		}
	}
	
	private void initCommentView(List<Comment> ls) {
		mLayoutComment.removeAllViews();
		// The list was cleared first, so an empty result leaves no stale comments on screen.
		if (ls.size()==0) {return;}
		LayoutInflater inflater = LayoutInflater.from(MyEnvironment.getThemeContext());// 系统主题
		TextView textView;
		View view;
		for (final Comment comment : ls) {
			View viewComment = inflater.inflate(R.layout.comment_style_item,null);
			view = viewComment.findViewById(R.id.layout_comment_item);
			view.setBackgroundResource(R.drawable.bg_panel_selector);
			view.setTag(comment);
			view.setOnClickListener(this);
			view = viewComment.findViewById(R.id.comment_reply);
			view.setTag(comment);
			view.setOnClickListener(this);
			
			textView = (TextView) viewComment.findViewById(R.id.nick_name);
			textView.setText(comment.nickName);
			textView = (TextView) viewComment.findViewById(R.id.info);
			textView.setText(Helper.getTimeDes(comment.timeAt));
			textView = (TextView)viewComment.findViewById(R.id.info_main);
			TextFormater.formatOutput(textView, comment.txt, false);
			
			mLayoutComment.addView(viewComment);
		}
		// At most five comments are fetched. The "see all" button appears only when the post
		// reports more comments than were shown, and it opens CommentListAct.
		if (ls.size() < mBlog.comments) {
			Button btn = new Button(this);
			btn.setId(R.id.comment_more);
			btn.setText("查看全部 "+ mBlog.comments+" 条评论");
			btn.setTextColor(getResources().getColor(R.color.gray));
			btn.setBackgroundResource(R.drawable.bg_panel_selector);
			btn.setBackgroundDrawable(MyEnvironment.getDrawable(R.drawable.bg_panel_selector));
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,MyEnvironment.PxDip10*5);
			layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			btn.setLayoutParams(layoutParams);
			btn.setOnClickListener(this);
			mLayoutComment.addView(btn);
		}
	}

	private class LoadAsyncClick extends LoaderAsyncTask {
		View mViewSrc;
		/**
		 * mViewClicked, mService and mToastStr are inherited fields of LoaderAsyncTask. This
		 * constructor is used for keys that need no source view, such as EVENT_BLOG_DEL.
		 */
		public LoadAsyncClick(Context context,int viewSrc) {
			super(context);
			this.mViewClicked = viewSrc;
		}
		/**
		 * Keeps the tapped view as well, because the gallery and comment cases read its tag and
		 * the comment case later removes it.
		 */
		public LoadAsyncClick(Context context,View view) {
			super(context);
			this.mViewClicked = view.getId();
			this.mViewSrc = view;
		}
		@Override
		protected Boolean doInBackground(Void... params) {

			VBlogService service = new VBlogService();
			mService = service;
			if (mViewClicked == EVENT_BLOG_DEL) {
				return service.delBlog(mBlog.vId);
			} else if (mViewClicked == R.id.bar_detail_favorite) {
				return service.favoriteBlog(mBlog.vId);
			} else if (mViewClicked == R.id.bar_detail_like) {
				return service.likeBlog(mBlog.blogSrc==null ? mBlog.vId : mBlog.blogSrc.vId);
			} else if (mViewClicked == R.id.gallery_img) {
				// The related post is fetched again by id and cached under the same key that
				// onCreate reads. The new screen is started only after a non-null result.
				VBlog blogImg = (VBlog) mViewSrc.getTag();
				VBlog blog = service.loadBlogById(blogImg.vId);
				if (blog!=null) {
					CacheService.set(VBlog.class.getSimpleName(), blog);
					return true;
				}
			} else if (mViewClicked == R.id.layout_comment_item) {
				Comment cur = (Comment) mViewSrc.getTag();
				return service.commentDel(cur.commentId);
			}

			// Any unmatched key, and a related post that could not be loaded, end as false.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A null result is treated as failure, so nothing in the success branch runs.
			if (result == null) result = false;
			if (result) {
				if (mViewClicked == EVENT_BLOG_DEL) {
					mToastStr = "删除成功！";
					if (mAdapterPrev != null) {
						// The deleted post is also removed from the home list adapter so it
						// disappears there without a reload.
						mAdapterPrev.removeItem(mBlog);
						mAdapterPrev.notifyDataSetChanged();
					}
					DatabaseHelper.getInstance().delete(VBlogDB.TABLE);
					finish();
				} else if (mViewClicked == R.id.bar_detail_favorite) {
					mToastStr = "收藏成功！";
					// The favorites counter is raised before fillValues, and the collected flag is
					// set after it.
					mBlog.favorites++;
					fillValues();
					mBlog.collected = true;
				} else if (mViewClicked == R.id.bar_detail_like) {
					mToastStr = "操作成功,谢谢您的好评！";
					mBlogSrc.likes++;
					mBlogSrc.liked = true;
					fillValues();
				} else if (mViewClicked == R.id.gallery_img) {
					startActivity(new Intent(BlogDetailAct.this, BlogDetailAct.class));
				} else if (mViewClicked == R.id.layout_comment_item) {
					mLayoutComment.removeView(mViewSrc);
					// Keeps the count from going negative; for example 1 becomes 0, and 0 stays 0.
					mBlog.comments = mBlog.comments>1 ? mBlog.comments-1 : 0;
					fillValues();
				}
			}
			// The superclass receives the result after mToastStr has been set for the success
			// cases.
			super.onPostExecute(result);
		}

	}

	private class LoadasyncAffixData extends AsyncTask<Void, Void, Boolean> {
		List<VBlog> lsDataRelate;
		List<Comment> lsDataComment;
		int mViewSrc;
		
		public LoadasyncAffixData(int viewSrc) {
			mViewSrc = viewSrc;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			VBlogService vBlogService = new VBlogService();
			// Related posts are looked up by the source post's id and only on a refresh; a
			// comment-only reload leaves lsDataRelate null, so the gallery is kept.
			if (mViewSrc == R.id.refresh) {
				lsDataRelate = vBlogService.loadRelatedBlogs(mBlogSrc.vId);
			}
			// Comments always belong to the post itself, not its source; the first page holds at
			// most five.
			lsDataComment = vBlogService.loadComments(mBlog.vId, 0, 5);
			
			// Always returns true, so onPostExecute checks each list for null itself.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (lsDataRelate!=null &&  lsDataRelate.size() > 0) {
				initGallery(lsDataRelate);
			}
			
			// Comments are not drawn here. They are passed to LoadeDynamic and shown after the
			// counters are refreshed, so the "see all" test uses the fresh comment count.
			new LoadeDynamic(lsDataComment).execute();
		}
	}

	private class LoadeDynamic extends AsyncTask<Void, Void, Boolean> {
		List<Comment> mLsComment;
		public LoadeDynamic(List<Comment> lsComment) {
			mLsComment = lsComment;
		}
		@Override
		protected Boolean doInBackground(Void... params) {

			// When mLoadingDynamic is set, the refresh is skipped and the counters stay as they
			// are.
			if (mLoadingDynamic) {
				return false; }
			VBlogService service = new VBlogService();
			boolean ret = service.loadDynamicData(mBlog);
			// The source post is refreshed only if the repost refresh succeeded, so true means
			// both were loaded.
			if (mBlog.blogSrc != null && ret) {
				ret = service.loadDynamicData(mBlog.blogSrc);
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result == null) result = false;
			if (result) {
				fillValues();
				// Updated counts are written back through VBlogDB, for the source post as well, so
				// cached lists show the new values.
				mVBlogDB.updateDynamic(mBlog);
				if (mBlog.blogSrc != null) {
					mVBlogDB.updateDynamic(mBlog.blogSrc);// 原贴数据缓存动态数据
				}
			}
			// Comments are drawn even if the counter refresh failed.
			if (mLsComment!=null) {
				initCommentView(mLsComment);
			}
			
			mLoadingDynamic = false;
			// Chains the audit re-check only for posts whose audit state is below 2.
			if (!isStatusOver()) {
				new LoadeOther().execute();
			}
		}
	}

	private class LoadeOther extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			
				// Only the audit state is taken from the fresh copy. The write through
				// updateStatusOnce happens only when that state changed, and it runs on the
				// background thread.
				VBlog geted = new VBlogService().loadBlogById(mBlog.vId);
				if (geted!=null && mBlog.audit != geted.audit) {
					mBlog.audit = geted.audit;
					mVBlogDB.updateStatusOnce(mBlog);
				}
			return true;
		}
	}
}
