/*
 * Shows a grid of tiles built from the square items the server returns, swaps images on some
 * visible tiles every few seconds, and opens a different screen for each tile type when a tile is
 * clicked. onCreate starts a LoadAsync; its onPostExecute clears the layout and calls fillLayout,
 * which creates one ImageSwitcher per item and fills mListSquareView. onResume starts a Timer
 * whose task posts a message every 4 seconds to AnimationHandler. The handler then runs on the
 * main thread, rebuilds mListSquaresInView when the layout has scrolled, and advances the logo on
 * one or two of those tiles. onPause cancels the timer, so no animation messages are posted while
 * the activity is paused.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoadImgHandler;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.RandomAll;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.event.BlogItemClickListener;
import com.bravatro.weibo.model.SquareItem;
import com.bravatro.weibo.relation.UserAttentionAct;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

//broadcast square activity
public class SquareAct extends Activity implements View.OnClickListener,
		ViewSwitcher.ViewFactory {

	/**
	 * Message code sent by SquareTimerTask; handleMessage does not check it, so any message runs
	 * one animation step.
	 */
	final int MSG_WHAT_ANIMATION = 1000;
	AbsoluteLayout mLayoutMain;
	PullRefreshScrollView mScrollView;
	BaseFrame mBaseFrame;
	List<SquareItem> mListItem;
	LoadImgHandler mHandler = new LoadImgHandler();
	AnimationHandler mAnimationHandler = new AnimationHandler();
	Animation mAnimationIn, mAnimationOut, mAnimationInUp, mAnimationOutDown;
	Timer mTimer;
	// all square ImageSwitchers of the layout
	List<ImageSwitcher> mListSquareView = new ArrayList<ImageSwitcher>();
	/**
	 * The subset of mListSquareView whose tiles lie inside the scroll window; only
	 * computeVisibleView rebuilds it, and only these tiles are animated.
	 */
	List<ImageSwitcher> mListSquaresInView = new ArrayList<ImageSwitcher>();
	/**
	 * Set by checkInitImage once every tile shows its image; a refresh clears it so images are
	 * checked again on the next resume.
	 */
	boolean mImageLoadAll = false;
	RandomAll mRandomAll = new RandomAll();
	BlogItemClickListener mAdListener;
	View mLayoutAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mBaseFrame = new BaseFrameUser(this, R.layout.square, R.id.bar_main_square);
		mBaseFrame.setBar(10, getResources().getString(
				R.string.bar_square_name));

		loadContrls();
		new LoadAsync(0).execute();
	}

	@Override
	protected void onResume() {
		// On the first resume mTimer is still null, so the check is skipped; after a pause, tiles
		// whose images have not loaded yet are drawn again.
		if (!mImageLoadAll && mTimer != null)
			checkInitImage();
		// A cancelled Timer cannot be rescheduled, so each resume creates a new one: first tick
		// after 4 s, then every 4 s.
		mTimer = new Timer();
		mTimer.scheduleAtFixedRate(new SquareTimerTask(), 4 * 1000, 4 * 1000);
		// Points the shared LoaderService at this activity's handler again, since other screens
		// may have set their own while this one was paused.
		LoaderService.getService().setHandler(mHandler);
		mBaseFrame.resume();
		super.onResume();
	}

	@Override
	protected void onPause() {		
		if (mTimer != null)
			mTimer.cancel();

		super.onPause();
	}

	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// The back button carries a search icon (set in loadContrls) and opens the search screen.
		case R.id.back:
			startActivity(new Intent(this, SearchAct.class));
			break;
		case R.id.headview:
		case R.id.refresh: {
			// Passing the view id makes LoadAsync request fresh data instead of the cached square.
			new LoadAsync(id).execute();
			mImageLoadAll = false;
		}
		break;
		default:
			// square imageView in switcher
			if (v instanceof ImageSwitcher && v.getTag() != null
					&& v.getTag() instanceof SquareItem) {
				SquareItem item = (SquareItem) v.getTag();
				int videoType = -1;
				// A category item with an empty param opens the category list; with a param it is
				// sent to PublicVideosAct through videoType below.
				if (SquareItem.TYPE_CATEGORY.equals(item.type)) {
					if (item.param == null || item.param.length() == 0)
						startActivity(new Intent(SquareAct.this,
								CategoryAct.class).putExtra("Type", CategoryAct.CAT_TYPE_CAT)
								.putExtra("Title", item.title));
					else
						videoType = PublicVideosAct.VIDEO_TYPE_CATEGORY;

				} else if (SquareItem.TYPE_VIDEO.equals(item.type)) {
					if (item.param == null || item.param.length() == 0)
						startActivity(new Intent(SquareAct.this,
								CategoryAct.class).putExtra("Type", CategoryAct.CAT_TYPE_RANK)
								.putExtra("Title", item.title));
					else
						videoType = PublicVideosAct.VIDEO_TYPE_VIDEO;
				} else if (SquareItem.TYPE_TOPIC.equals(item.type))
					startActivity(new Intent(SquareAct.this, TopicAct.class));
				else if (SquareItem.TYPE_ADS.equals(item.type)) {
					Intent intent;
					if (item.param == null || item.param.length() == 0)
						intent = new Intent(SquareAct.this, AdListAct.class);
					else {
						// An ads param must split into exactly three fields, topic, topic id and
						// URL; for example "A,7,page" gives Topic "A", TopicID "7" and Url "page".
						// Any other field count opens nothing.
						String[] arr = item.param.split(",");
						if (arr == null || arr.length != 3)
							intent = null;
						else {
							intent = new Intent(SquareAct.this, WebviewAct.class).putExtra("Url",
									arr[2]);
							intent.putExtra("Topic", arr[0]).putExtra("TopicID",
									arr[1]);
						}
					}
					if (intent != null)
						startActivity(intent);
				} else if (SquareItem.TYPE_WEB.equals(item.type))
					startActivity(new Intent(SquareAct.this, WebviewAct.class)
							.putExtra("Url", item.param).putExtra("Title",
									item.title));
				else if (SquareItem.TYPE_USER.equals(item.type)) {
					// With an empty param the user categories are listed; otherwise the param is
					// parsed as an integer user type.
					if (item.param == null || item.param.length() == 0)
						startActivity(new Intent(this, CategoryAct.class)
								.putExtra("Type", CategoryAct.CAT_TYPE_CAT_USE).putExtra("Title",
										item.title));
					else
						startActivity(new Intent(this, UserAttentionAct.class)
								.putExtra("UserType",
										Helper.parseInteger(item.param))
								.putExtra("Title", item.title).putExtra(
										"UserIndex", UserAttentionAct.USER_INDEX_USER_MAX));
				}
				// Only the category and video branches with a non-empty param set videoType.
				if (videoType != -1) {
					Intent intent = new Intent(SquareAct.this,
							PublicVideosAct.class).putExtra("VideoType",
							videoType).putExtra("Param", item.param).putExtra(
							"Title", item.title);
					startActivity(intent);
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handed to the base frame and always consumed, so the activity does not finish on
		// its own here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mBaseFrame.onKeyBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public View makeView() {
		// Factory for both views of every ImageSwitcher; each is a violet, full-size ImageView
		// stretched with FIT_XY.
		ImageView imageView = new ImageView(this);
		imageView.setBackgroundResource(R.color.violet);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		return imageView;
	}

	// reload images not yet shown; flag when all images are loaded
	private void checkInitImage() {
		// A current view whose scale type is not FIT_XY counts as not yet showing its image, so it
		// is drawn again; mImageLoadAll becomes true only when no tile needed that.
		boolean loadImg = false;
		for (ImageSwitcher img : mListSquareView) {
			ImageView view = (ImageView) img.getCurrentView();
			if (view.getScaleType() != ImageView.ScaleType.FIT_XY) {
				loadImg = true;
				LoaderService.getService().drawView(img,
						(SquareItem) img.getTag(), false);
			}
		}
		mImageLoadAll = !loadImg;
	}

	private void loadContrls() {
		mScrollView = (PullRefreshScrollView) findViewById(R.id.pull_refresh_scroll_view);
		mScrollView.setOutterClickListener(this);
		findViewById(R.id.refresh).setOnClickListener(this);
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setImageResource(R.drawable.searcg_selector);
		back.setOnClickListener(this);

		mLayoutMain = (AbsoluteLayout) findViewById(R.id.layout_square);
		mAnimationIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
		mAnimationOut = AnimationUtils.loadAnimation(this,
				R.anim.slide_out_right);
		mAnimationInUp = AnimationUtils
				.loadAnimation(this, R.anim.slide_in_up);
		mAnimationOutDown = AnimationUtils.loadAnimation(this,
				R.anim.slide_out_down);

		mAdListener = new BlogItemClickListener(null, this);

	}

	/**
	 * Lays the tiles out on a square grid: the screen width divided by the first item's cols gives
	 * the cell size, and each item's locationInt is read as {x, y, width, height} in cells. For
	 * example, with ScreenW 720 and cols 4 the cell is 180 px, so {1,0,2,1} gives a 360×180 tile
	 * at (180,0) and whScale 2.0.
	 */
	private void fillLayout() {
		int cols = mListItem.get(0).cols;
		int unit = MyEnvironment.ScreenW / cols;
		int border = AppHelper.dip2px(3);
		// Each tile is inset one pixel less than the 3 dip border so that neighbouring tiles leave
		// a thin gap.
		int padding = border - 1;

		LoaderService imageService = LoaderService.getService();
		// Only the list is cleared here; the caller must already have removed the old views from
		// mLayoutMain.
		mListSquareView.clear();
		for (SquareItem item : mListItem) {
			ImageSwitcher iSwitcher = new ImageSwitcher(this);
			iSwitcher.setPadding(padding, padding, padding, padding);
			int[] location = item.locationInt;
			if (location[2] != 0 && location[3] != 0)
				item.whScale = location[2] * 1f / location[3];
			mLayoutMain.addView(iSwitcher, new AbsoluteLayout.LayoutParams(
					location[2] * unit, location[3] * unit, location[0] * unit,
					location[1] * unit));
			mListSquareView.add(iSwitcher);

			if (item.title != null && item.showTile) {
				// 显示title(上下2px的间隔，左右间隔src)
				// 带背景的文本，文本右对齐
				TextView title = new TextView(this);
				title.setTextColor(getResources().getColor(R.color.white));
				title.setBackgroundColor(getResources().getColor(R.color.gray_lucid5));
				title.setPadding(border, 2, border, 2);
				title.setText(item.title);
				title.setGravity(Gravity.RIGHT);
				// The label is measured before it is added so that its width and height can place
				// it at the tile's bottom-right corner, inside the padding.
				AppHelper.measureView(title);
				int w = title.getMeasuredWidth();
				int h = title.getMeasuredHeight();
				mLayoutMain.addView(title, new AbsoluteLayout.LayoutParams(w, h,
						(location[0] + location[2]) * unit - w - padding,
						(location[1] + location[3]) * unit - h - padding));
			}

			// The tag holds the item that onClick and the animation read back. setFactory comes
			// before drawView so the switcher already has the two ImageViews from makeView.
			iSwitcher.setTag(item);
			iSwitcher.setFactory(this);
			imageService.drawView(iSwitcher, item, true);
			iSwitcher.setOnClickListener(this);
		}

	}

	/**
	 * Created as a field while the activity is built, so it handles messages on the main thread
	 * and may touch views there.
	 */
	public class AnimationHandler extends Handler {
		int size;
		int[] location = new int[2];
		/**
		 * scrollTop and scrollBottom are the window bounds of the scroll container. layoutMainTop
		 * is the last seen top of the tile layout and is used to detect scrolling.
		 */
		int scrollTop = 0, scrollBottom = 0;
		int layoutMainTop = 0;
		int adPosCheck = 0;

		@Override
		public void handleMessage(Message msg) {
			runAnimation();
		}

		private void runAnimation() {
			// The ad view is checked on every second tick; layout_top is passed only while no ad
			// view exists yet.
			if(adPosCheck%2 == 0)
			mLayoutAd = mAdListener.adViewCheck(0,mLayoutAd,mLayoutAd==null?findViewById(R.id.layout_top):null);
			++adPosCheck;
			// The container bounds are measured on the first tick rather than in onCreate, because
			// its height is 0 before layout.
			if (scrollBottom == 0) {
				View main = findViewById(R.id.container_view);
				main.getLocationInWindow(location);
				scrollTop = location[1];
				scrollBottom = location[1] + main.getHeight();
			}
			mLayoutMain.getLocationInWindow(location);
			// The visible list is recomputed only when the layout has moved, or after a reload
			// sets layoutMainTop to Integer.MIN_VALUE.
			if (layoutMainTop != location[1]) {
				computeVisibleView();
				layoutMainTop = location[1];
			}

			size = mListSquaresInView.size();
			if (size == 0)
				return;

			// Picks a random visible tile. An even position slides it horizontally and stops the
			// loop; an odd position slides it vertically and allows a second pick, so each tick
			// changes one or two tiles. The animations are assigned only once per switcher.
			for (int i = 0; i < 2; ++i) {
				int pos = mRandomAll.getNext(size);
				ImageSwitcher iSwitcher = mListSquaresInView.get(pos);

				if (iSwitcher.getInAnimation() == null) {
					if (pos % 2 == 0) {
						iSwitcher.setInAnimation(mAnimationIn);
						iSwitcher.setOutAnimation(mAnimationOut);
					} else {
						iSwitcher.setInAnimation(mAnimationInUp);
						iSwitcher.setOutAnimation(mAnimationOutDown);
					}
				}
				SquareItem item = (SquareItem) iSwitcher.getTag();
				// Only items with more than one logo have anything to cycle through; the next logo
				// is drawn through the switcher's animation.
				if (item.logos != null && item.logos.length > 1) {
					item.increseIndex();
					LoaderService.getService()
							.drawView(iSwitcher, item, false);
				}
				if (pos % 2 == 0)
					break;
			}

		}

		/**
		 * A tile is visible unless less than 20 px of it falls inside the window. For example,
		 * with scrollTop 100, a tile at y 0 with height 110 gives 90 < 100, so it is hidden. For
		 * hidden tiles the next view's drawable is cleared.
		 */
		private void computeVisibleView() {
			mListSquaresInView.clear();
			for (ImageSwitcher icon : mListSquareView) {
				icon.getLocationInWindow(location);
				if (location[1] + icon.getHeight() - 20 < scrollTop
						|| location[1] + 20 > scrollBottom)
					((ImageView) icon.getNextView()).setImageDrawable(null);
				else
					mListSquaresInView.add(icon);
			}
		}
	}

	private class LoadAsync extends LoaderAsyncTask {

		boolean freshen;

		/**
		 * viewSrc 0, used in onCreate, reads the cached square; the refresh button and the
		 * pull-refresh header set freshen to request new data.
		 */
		public LoadAsync(int viewSrc) {
			super(SquareAct.this, viewSrc);
			mTaskPullRefreshScroll = mScrollView;
			freshen = viewSrc == R.id.refresh || viewSrc == R.id.headview;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			VBlogService service = new VBlogService();
			mService = service;
			// mListItem is assigned on the background thread and is read on the main thread only
			// after onPostExecute starts.
			mListItem = service.loadSquare(freshen);
			// The device is activated once, during the first load that finds it not yet activated.
			if (!CacheService.DeviceActived)
				new UserService().deviceActive();
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A null or empty result is reported as a failure and leaves the current tiles in
			// place.
			if (mListItem == null || mListItem.size() == 0)
				result = false;
			else {
				mLayoutMain.removeAllViews();
				
				mLayoutAd = mAdListener.adViewCheck(0,mLayoutAd,mLayoutAd==null?findViewById(R.id.layout_top):null);
				fillLayout();
				// Forces the next animation step to recompute the visible switchers.
				mAnimationHandler.layoutMainTop = Integer.MIN_VALUE;
			}
			super.onPostExecute(result);
		}

	}

	private class SquareTimerTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer's own thread, so it only posts a message and the view work is done
			// by the handler.
			mAnimationHandler.sendEmptyMessage(MSG_WHAT_ANIMATION);
		}
	}

}
