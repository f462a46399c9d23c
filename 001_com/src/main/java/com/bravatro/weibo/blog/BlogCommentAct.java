/*
 * Screen for posting a comment, or a reply to a comment, on one blog, with the option to relay it
 * as well. onCreate reads the ids and any preset text from the Intent, wires the controls and
 * wraps the edit box in a PublishViewHelper, which the submit, back-key and onDestroy paths all
 * use. Submitting runs AsyncSubmit, which posts the comment and adds a locally built copy to the
 * top of the adapter cached as "CommentAdapter". Meanwhile LoadRightData checks whether the blog's
 * author locks comments, and closes the screen if nothing has been submitted yet.
 */
package com.bravatro.weibo.blog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.Const;
import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.model.Comment;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;

/**
 * 发送成功的comment加到CacheService中的adapter,关键字"CommentAdapter".
 *
 * */
// 评论并传播.
public class BlogCommentAct extends Activity implements View.OnClickListener {

    PublishViewHelper mViewHelper;

    // 传播评论,传入VBlogId
    long mBlogId;
    /**
     * -1 means unknown, or not a reply, and both values are checked before use.
     */
    long mBlogUid = -1;
    long mRepliedComment = -1; // 被回复的评论id,只是评论时有用

    EditText mEditText;

    AsyncSubmit mAsyncSubmit;
    boolean mAsRelay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new BaseFrameHead(this, R.layout.blog_comment, 8, "发表评论");

        Intent intent = getIntent();
        mBlogId = intent.getLongExtra("VBlogId", -1);
        mBlogUid = intent.getLongExtra("VBlogUid", -1);
        // This is read as an int extra, so a caller must put it as an int; otherwise the default
        // -1 applies and the screen stays a plain comment.
        mRepliedComment = intent.getIntExtra("RepliedComment", -1);
        if (mRepliedComment != -1) {
            ((TextView) findViewById(R.id.title)).setText("回复评论");
        }

        // loadControls must run first, because it sets mEditText, which the helper is built
        // around.
        loadControls();
        mViewHelper = new PublishViewHelper(this, mEditText);

        // intent带来的预置发送内容
        String preContent = intent.getStringExtra("Content");
        if (preContent != null) {
            // 内容最多140个字
            preContent = preContent.trim();
            // The preset text is trimmed, capped at COUNT_MAX_VB and prefixed by one space with
            // the caret at index 1, so typing lands in front of it. For example, "  hi " becomes "
            // hi" with the caret just before "h".
            if (preContent.length() > Const.COUNT_MAX_VB) {
                preContent = preContent.substring(0, Const.COUNT_MAX_VB);
            }
            mEditText.setText(" " + preContent);
            Selection.setSelection(mEditText.getEditableText(), 1);
        }

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // 获取视频发布者的权限.
        if (mBlogUid != -1)
            new LoadRightData().execute();
    }

    @Override
    protected void onDestroy() {
        mViewHelper.release();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back: // title中的back
                finish();
                break;
            case R.id.layout_comment:
                ImageView img = (ImageView) v.findViewById(R.id.img_select_relay);
                // Each tap flips mAsRelay and mirrors it in the image's selected state;
                // AsyncSubmit reads the flag when it runs.
                mAsRelay = !mAsRelay;
                img.setSelected(mAsRelay);
                break;
            case R.id.layout_words:
                // The clear dialog appears only when there is text to clear.
                if (mEditText.getText().length() > 0) {
                    new AlertDialog.Builder(BlogCommentAct.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle("确认清空文字信息?")
                            .setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            mEditText.setText("");
                                        }

                                    }).setNegativeButton("取消", null).show();
                }
                break;
            case R.id.submit:
                // A new submit starts only when none has run or the last one is no longer active,
                // so taps during a running submit are ignored.
                if (mAsyncSubmit == null || mAsyncSubmit.isActive() == false) {
                    // 检查内容是否为空
                    String content = mEditText.getText().toString().trim();
                    // Whitespace-only text is rejected here, and the helper's checkEdit must also
                    // pass before anything is sent.
                    if (content.length() == 0) {
                        Toast.makeText(this, "您还没有填写要发送的信息呢！", Toast.LENGTH_SHORT)
                                .show();
                        break;
                    }
                    if (mViewHelper.checkEdit()) {
                        mAsyncSubmit = new AsyncSubmit();
                        mAsyncSubmit.execute();
                    }
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the helper's popup first, if one is showing, and only otherwise leaves the
        // screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && mViewHelper.isPoping()) {
            mViewHelper.dismissPopWnd();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void loadControls() {
        // back
        findViewById(R.id.back).setOnClickListener(this);
        Button btn_submit = (Button) findViewById(R.id.submit);
        btn_submit.setVisibility(View.VISIBLE);
        btn_submit.setOnClickListener(this);

        View relay = findViewById(R.id.layout_comment);
        relay.setOnClickListener(this);
        findViewById(R.id.layout_words).setOnClickListener(this);

        mEditText = (EditText) findViewById(R.id.content);
    }

    private class AsyncSubmit extends LoaderAsyncTask {

        protected Comment mComment;

        public AsyncSubmit() {
            super(BlogCommentAct.this);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            VBlogService user = new VBlogService();
            mService = user;
            // The text sent comes from the helper, not from the trimmed string checked in onClick.
            String msgContent = mViewHelper.getEdit();
            if (user.commentBlog(mBlogId, msgContent, mRepliedComment)) {
                // 本地合成一个Comment
                mComment = new Comment();
                mComment.vid = mBlogId;
                mComment.timeAt = System.currentTimeMillis();
                mComment.txt = msgContent;
                mComment.uid = CacheService.User_Id;
                mComment.nickName = CacheService.Base_User.nickName;
                mComment.profile = CacheService.Base_User.profile;
                if (mRepliedComment != -1) {
                    mComment.typeTo = 1; // 被回复
                }
                // The relay is sent only after the comment has succeeded, and its outcome does not
                // change the returned true.
                if (mAsRelay) {
                    user.relayBlog(mBlogId, msgContent, null,
                            mViewHelper.getLbs());
                }
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result == null)
                result = false;
            if (result) {
                mToastStr = "评论已经成功发送！";
                // The new comment goes in at index 0 so it appears first. Nothing is added if no
                // adapter is cached under that key.
                BlogCommentAct.this.finish();
                @SuppressWarnings("unchecked")
                ListBaseAdapter<Comment> adapter = (ListBaseAdapter<Comment>) CacheService
                        .get("CommentAdapter", true);
                if (adapter != null && mComment != null) {
                    adapter.addItem(0, mComment); // 将评论加入到list中.
                    adapter.notifyDataSetChanged();
                }
            }
            super.onPostExecute(result);
        }
    }

    private class LoadRightData extends AsyncTask<Void, Void, Boolean> {

        /**
         * This defaults to allowed, so a failed request (null xml) leaves commenting open. Once
         * xml arrives, only a lockBlogComment value of "0" keeps commenting allowed.
         */
        boolean rightDo = true;

        @Override
        protected Boolean doInBackground(Void... params) {
            UserService u = new UserService();

            String xml = u.getUserOpRight(mBlogUid);
            if (xml != null) {
                rightDo = "0".equals(Helper.getXmlContent(xml, "lockBlogComment"));
            }
            return xml != null ? true : false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The screen closes only if no submit was started, so a comment already on its way is
            // left to finish.
            if (mAsyncSubmit == null && rightDo == false) {
                // 还没提交过评论,发布者已禁止评论.
                Toast.makeText(BlogCommentAct.this, "本视频发布者已禁止评论！", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }
}
