/*
 * Binds each VBlog in the list to a row of the blog_item_weibo layout and keeps the row's child
 * views in a ViewHolder stored as the view's tag, so recycled rows skip the lookups. The
 * constructor works out one thumbnail height from the screen width, and getView applies it only
 * when a row is first inflated. Each bind fills the author, time, location, text and counters,
 * then picks how the core block shows: hidden for an invisible blog, plain for an original post,
 * or framed with the source blog's text for a relay. Because rows are reused, each branch sets
 * visibility, background and padding both ways.
 */
package com.bravatro.weibo.adapters;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.TextFormater;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.event.BlogItemClickListener;
import com.bravatro.weibo.model.AccountInfo;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.widget.ListBaseAdapter;

// 微博的版式.
// 视频item,只有1个版式.
public class BlogListAdapterWeibo extends ListBaseAdapter<VBlog> {

    /**
     * One listener serves the avatar and the play icon of every row, which is why those views
     * carry their row position as a tag.
     */
    BlogItemClickListener mClickListener;
    LoaderService loaderService = LoaderService.getService();
    LayoutInflater mInflater = LayoutInflater.from(MyEnvironment
            .getThemeContext());
    int mVideoProfileH;

    public BlogListAdapterWeibo(Activity activity) {
        mClickListener = new BlogItemClickListener(this, activity);

        // The thumbnail height is three quarters of the screen width minus 51 dp and 16 px,
        // multiplied before the integer divide. For example, a width of 401 px gives 401 * 240 /
        // 320 = 300 px.
        int w = MyEnvironment.ScreenW - AppHelper.dip2px(51) - 16;
        mVideoProfileH = w * 240 / 320;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // A new row is inflated and wired once. A recycled row only fetches its holder from the
        // tag, so the listeners and the thumbnail height set here carry over to every later bind.
        if (view == null) {
            view = mInflater.inflate(R.layout.blog_item_weibo, null);
            viewHolder = new ViewHolder();
            viewHolder.userProfile = (ImageView) view
                    .findViewById(R.id.user_profile);
            viewHolder.userProfile.setOnClickListener(mClickListener);
            viewHolder.verify = (ImageView) view.findViewById(R.id.verify_sign);

            viewHolder.nick = (TextView) view.findViewById(R.id.nickname);
            viewHolder.nick.getPaint().setFakeBoldText(true);

            viewHolder.desTextView = (TextView) view.findViewById(R.id.des);

            viewHolder.blogSrcDes = (TextView) view.findViewById(R.id.blogsrc_des);
            viewHolder.layout_lbs = view.findViewById(R.id.layout_lbs);
            viewHolder.timeDes = (TextView) view
                    .findViewById(R.id.time_publish);
            viewHolder.layoutCore = view.findViewById(R.id.layout_core);
            viewHolder.videoProfile = (ImageView) view.findViewById(R.id.video_profile);
            viewHolder.play_ico = (ImageView) view.findViewById(R.id.play_ico);
            viewHolder.play_ico.setOnClickListener(mClickListener);

            viewHolder.layout_count_rehand = view.findViewById(R.id.layout_count_rehand);
            viewHolder.layout_count_comment = view.findViewById(R.id.layout_count_comment);

            android.view.ViewGroup.LayoutParams l = viewHolder.videoProfile.getLayoutParams();
            l.height = mVideoProfileH;
            viewHolder.videoProfile.setLayoutParams(l);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // The holder keeps whatever view adViewCheck returns, so the next bind of this recycled
        // row passes that view back in.
        viewHolder.layout_ad = mClickListener.adViewCheck(position, viewHolder.layout_ad, view);

        final VBlog blog = getItem(position);

        // Positions are tagged again on every bind, because a recycled row may now stand for a
        // different item.
        viewHolder.userProfile.setTag(Integer.valueOf(position)); // 用来保存click的position信息
        viewHolder.nick.setText(blog.nickName);
        viewHolder.timeDes.setText(Helper.getTimeDes(blog.timeAt));

        viewHolder.play_ico.setTag(Integer.valueOf(position));// vblog本体的tag

        if (blog.visibility >= 4) {
            // 本视频不可见
            blog.des = "本视频已删除或不可见.";
            viewHolder.layoutCore.setVisibility(View.GONE);
        } else {
            // The core block and the thumbnail's parent are made visible again, because a recycled
            // row may have hidden either one on an earlier bind.
            if (viewHolder.layoutCore.getVisibility() != View.VISIBLE) {
                viewHolder.layoutCore.setVisibility(View.VISIBLE);
            }
            ((View) viewHolder.videoProfile.getParent()).setVisibility(View.VISIBLE);

            // VB内容
            if (blog.blogSrc == null) {
                // For an original post, the background and padding are cleared so that a row last
                // used for a relay loses its frame.
                viewHolder.layoutCore.setBackgroundDrawable(null);
                viewHolder.layoutCore.setPadding(0, 0, 0, 0);
                viewHolder.blogSrcDes.setVisibility(View.GONE);
            } else {
                viewHolder.blogSrcDes.setVisibility(View.VISIBLE);
                viewHolder.layoutCore
                        .setBackgroundResource(R.drawable.vb_src_bg);
                // Padding is set after the background resource, because setting a background can
                // replace a view's padding. The values are raw pixels.
                viewHolder.layoutCore.setPadding(8, 13, 8, 8);

                VBlog vb = blog.blogSrc;
                // Only a fully visible source is shown as "@nick: text". Any other visibility
                // shows a notice and hides the thumbnail's parent.
                if (vb.visibility == VBlog.VISIBILITY_ALL) {
                    String n = vb.nickName;
                    String txt = vb.des;
                    TextFormater.formatOutput(viewHolder.blogSrcDes, "@" + n
                            + ": " + txt, false);

                } else {
                    // 已设置为不可见.
                    viewHolder.blogSrcDes.setText(Html
                            .fromHtml("<br>源视频已删除或取消公开权限。<br>"));
                    // 这时videoProfile不应该显示.
                    ((View) viewHolder.videoProfile.getParent())
                            .setVisibility(View.GONE);
                }
            }
        }
        // 发送地点lbs
        if (blog.lbs == null || blog.lbs.length() <= 0) {
            viewHolder.layout_lbs.setVisibility(View.INVISIBLE); // INVISIBLE只是不显示而已,GONE将不会在布局中出现.
        } else {
            viewHolder.layout_lbs.setVisibility(View.VISIBLE);
            ((TextView) viewHolder.layout_lbs.findViewById(R.id.lbs))
                    .setText(blog.lbs);
        }

        // This runs after the visibility branch, so an invisible blog shows the notice written
        // into des above.
        TextFormater.formatOutput(viewHolder.desTextView, blog.des, false);

        // 底部评论数和转播数的显示
        if (blog.comments > 0) {
            viewHolder.layout_count_comment.setVisibility(View.VISIBLE);
            ((TextView) viewHolder.layout_count_comment
                    .findViewById(R.id.count_comment)).setText(""
                    + blog.comments);
        } else {
            viewHolder.layout_count_comment.setVisibility(View.GONE);
        }
        if (blog.reHands > 0) {
            viewHolder.layout_count_rehand.setVisibility(View.VISIBLE);
            ((TextView) viewHolder.layout_count_rehand
                    .findViewById(R.id.count_rehand)).setText(""
                    + blog.reHands);
        } else {
            viewHolder.layout_count_rehand.setVisibility(View.GONE);
        }

        // Images are requested last, after the row's text and visibility are settled.
        loaderService.drawView(viewHolder.videoProfile, 0, blog);
        loaderService.drawView(viewHolder.userProfile, blog);
        AccountInfo.drawVerify(viewHolder.verify, blog.verifyType);
        return view;
    }

    private class ViewHolder {
        TextView nick;
        TextView timeDes;
        TextView desTextView;
        TextView blogSrcDes;
        View layout_lbs;
        View layoutCore;
        ImageView userProfile;
        ImageView verify;
        ImageView videoProfile;
        ImageView play_ico;
        View layout_count_rehand;        // 用来控制"转播数"的显示
        View layout_count_comment;
        View layout_ad;
    }
}
