/*
 * Handles clicks on the child views of a blog list row. Each tagged view holds its adapter
 * position as an Integer, which selects the VBlog. Deleted blogs are refused with a toast before
 * dispatching on the view id to detail, profile, player, relay, comments, liking, or the ad
 * actions. adViewCheck builds and toggles a banner ad header on row 0 for the home and square
 * screens, and registers this same listener on the ad views. Liking runs in a background task that
 * updates the blog and refreshes the adapter.
 */
package com.bravatro.weibo.event;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.bravatro.weibo.CommentListAct;
import com.bravatro.weibo.HomeAct;
import com.bravatro.weibo.HomePageAct;
import com.bravatro.weibo.R;
import com.bravatro.weibo.SquareAct;
import com.bravatro.weibo.adapters.BlogListAdapterBig;
import com.bravatro.weibo.clientService.Ader;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.service.ConstService;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;

/**
 * 微博项各种子控件点击事件处理集
 */
public class BlogItemClickListener implements View.OnClickListener {
    Activity mActivity;
    ListBaseAdapter<VBlog> mAdapter;
    /**
     * Set once from the activity type; adViewCheck shows the ad only when it is true.
     */
    boolean mAdVisible;// if to pad ad item

    public BlogItemClickListener(ListBaseAdapter<VBlog> adapter,
                                 Activity curActivity) {
        mAdapter = adapter;
        mActivity = curActivity;
        mAdVisible = (mActivity instanceof HomeAct)
                || (mActivity instanceof SquareAct);
    }

    public void onClick(View v) {
        // The ad views built in adViewCheck get no tag, so they reach the switch with blog null
        // and pos 0; the ad cases do not use blog.
        int pos = 0;
        VBlog blog = null;
        if (v.getTag() != null) {
            // The tag must be an Integer position, or the cast throws.
            pos = (Integer) v.getTag();
            blog = mAdapter.getItem(pos);
            // The check runs before the switch, so every tagged child of a deleted blog is
            // blocked.
            if (blog.visibility == VBlog.VISIBILITY_DEL) {// 已删除或不可见
                Toast.makeText(mActivity, "本视频已删除或不可见.", Toast.LENGTH_SHORT)
                        .show();
                return;// prevent other controls's event
            }

        }
        switch (v.getId()) {
            case R.id.vprofile0:
            case R.id.vprofile1:
            case R.id.vprofile2:
            case R.id.video_profile:
            case R.id.btn_detail:
                AppHelper.detailBlog(blog, mAdapter, mActivity);
                break;
            case R.id.user_profile:
                // Opens the author's page only below visibility 4; REORDER_TO_FRONT brings an
                // existing HomePageAct forward instead of stacking a new one.
                if (blog.visibility < 4) {
                    Intent intent = new Intent(mActivity, HomePageAct.class)
                            .putExtra("UId", blog.uid);
                    intent.putExtra("Nick", blog.nickName).addFlags(
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    mActivity.startActivity(intent);
                }
                break;
            case R.id.play_ico:
                // The big-item adapter first adjusts the list scroll to this row before playback
                // starts.
                if (mAdapter instanceof BlogListAdapterBig)
                    ((BlogListAdapterBig) mAdapter).adjustScroll(pos);
                AppHelper.startPlayer(blog, mActivity);
                break;
            case R.id.layout_rehand:
                AppHelper.relayBlog(mActivity, blog);
                break;
            case R.id.layout_comment:
                mActivity.startActivity(new Intent(mActivity,
                        CommentListAct.class)
                        .putExtra("VBlogId", blog.vId)
                        .putExtra("VBlogUID", blog.uid));
                break;
            case R.id.layout_like:
                // An already-liked blog gets a toast and no request; otherwise the like is sent in
                // the background.
                if (blog.liked == true) {
                    Toast.makeText(mActivity, "再次喜欢,这个就没有必要了吧！",
                            Toast.LENGTH_SHORT).show();
                } else {
                    (new LoadAsyncClick(v.getId(), blog))
                            .execute(new Void[0]);
                }
                break;
            case R.id.ad_head:
                AppHelper.detailAd(Ader.getAder().getAdBannerCur(), mActivity);
                break;
            case R.id.ad_close:
                // Hides the ad in Ader and then collapses the FrameLayout that adViewCheck created
                // as this view's parent.
                Ader.getAder().hide();
                ((View) v.getParent()).setVisibility(View.GONE);//ad_close's parent is AD root layout.
                break;
        }
    }

    /**
     * adapter view with ad head
     *
     * @param pos       passing pos in adapter list
     * @param layoutAd  AD layout found previous scrolling(for recollection)
     * @param parentPad root padding layout
     * @return ad layout or null in case ad is hidden.
     */
    public View adViewCheck(int pos, View layoutAd, View parentPad) {
        // Returns null and leaves layoutAd untouched on other screens.
        if (!mAdVisible)
            return null;
        // The ad appears only on row 0 and only while Ader wants it shown; otherwise any existing
        // ad layout is set to GONE.
        if (pos == 0 && Ader.getAder().toShow()) {
            // Built once per row view: a frame holding the image switcher and a close icon, added
            // as the first child of parentPad, which must be a LinearLayout. It starts INVISIBLE
            // so the block below registers it.
            if (layoutAd == null) {
                FrameLayout ad = new FrameLayout(mActivity);
                ad.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                ad.setId(R.id.layout_ad);
                ImageSwitcher w = new ImageSwitcher(mActivity);
                // The height scales with screen width at 75/480 using integer math; for example
                // 480 gives 75 and 720 gives 112.
                w.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                        MyEnvironment.ScreenW * 75 / 480));
                w.setFactory(new AdViewImgFactory());
                w.setId(R.id.ad_head);
                w.setOnClickListener(this);
                ad.addView(w);
                ImageView red = new ImageView(mActivity);
                FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                layout.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                red.setLayoutParams(layout);
                red.setImageResource(R.drawable.ad_close_icon);
                red.setId(R.id.ad_close);
                red.setOnClickListener(this);
                ad.addView(red);
                ((LinearLayout) parentPad).addView(ad, 0);
                ad.setVisibility(View.INVISIBLE);
                layoutAd = ad;
            }

            // Registers the switcher with Ader only while the layout is not visible, so a recycled
            // row that already shows the ad is not registered again on each bind.
            if (layoutAd.getVisibility() != ImageView.VISIBLE) {
                // 0: home, 1: square
                Ader.getAder().addAdPos(
                        (mActivity instanceof HomeAct ? 0 : 1),
                        (ImageSwitcher) ((FrameLayout) layoutAd).getChildAt(0));
                layoutAd.setVisibility(View.VISIBLE);
            }
        } else {
            // Covers recycled rows at other positions and the case where Ader no longer wants the
            // ad.
            if (layoutAd != null && layoutAd.getVisibility() != View.GONE)
                layoutAd.setVisibility(View.GONE);
        }

        // The caller keeps this view and passes it back as layoutAd when the row is reused.
        return layoutAd;
    }

    private class AdViewImgFactory implements ViewSwitcher.ViewFactory {

        @Override
        public View makeView() {
            // FIT_XY stretches each banner image across the fixed-height switcher.
            ImageView v = new ImageView(mActivity);
            v.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
            v.setScaleType(ImageView.ScaleType.FIT_XY);
            return v;
        }

    }

    /**
     * Likes a blog in background via {@link VBlogService#likeBlog}.
     */
    private class LoadAsyncClick extends LoaderAsyncTask {
        View mViewClicked;
        int mViewId;
        /**
         * the source blog really decided to execute.
         */
        VBlog mBlog;

        public LoadAsyncClick(int viewid, VBlog blog) {
            super(BlogItemClickListener.this.mActivity);
            mViewId = viewid;
            // For a reshared blog the like goes to the source blog, so its count and flag change.
            mBlog = (blog.blogSrc == null ? blog : blog.blogSrc);
        }

        @Override
        protected Boolean doInBackground(Void... param) {
            // Stored in the inherited field so that onPostExecute can read the error code.
            mService = new VBlogService();
            if (mViewId == R.id.layout_like) {
                return ((VBlogService) mService).likeBlog(mBlog.vId);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // An already-liked error is treated like success but does not increment likes; in both
            // cases liked is set and the list redraws, and super receives true.
            if (result || ConstService.RET_ERR_LIKED.equals(mService.getErrCode())) {// 已喜欢过也视为成功
                if (result)
                    mBlog.likes++;
                result = true;// happy ending sign.
                mBlog.liked = true;
                mAdapter.notifyDataSetChanged();
            }
            super.onPostExecute(result);
        }
    }
}
