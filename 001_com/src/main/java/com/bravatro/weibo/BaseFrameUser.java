/*
 * Builds the shared frame for logged-in screens: it inflates a frame layout with a bottom bar,
 * places the activity's own layout inside it, and records every activity built this way in a
 * static list, newest last. Bottom-bar clicks start the matching screen, brought to front without
 * animation. Static helpers use that list to start screens from the top one, go home, log out, or
 * switch user or theme; logout and both switches finish every listed activity. Activities call the
 * constructor while being created, then call resume() and onKeyBack() from their own lifecycle and
 * back handling. A missing user token ends the frame at once through exit().
 */
package com.bravatro.weibo;

import a.Config;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.CheckService;
import com.bravatro.weibo.clientService.LoadImgHandler;
import com.bravatro.weibo.clientService.Upgrader;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.info.InfoAct;
import com.bravatro.weibo.store.LoginUser;
import com.bravatro.weibo.store.VBlogDB;
import com.bravatro.weibo.user.LoginChoiceAct;
import com.bravatro.weibo.video.CameraAct;
import com.bravatro.weibo.widget.AlertDlg;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 所有需要登陆的用户操作的activity，都用这个模板初始化。
 * 用户令牌为空时直接退出。
 */
public class BaseFrameUser implements View.OnClickListener, BaseFrame
{
    /**
     * The bottom-bar view last clicked; resume() clears its selected state when this screen comes
     * back.
     */
    View                     mHrefView;
    Activity                 mActivity;
    /**
     * Id of the bar button that belongs to this screen; 0 means none, which also turns off the
     * upgrade check and the unread display in resume().
     */
    int                      mContrlbarId;

    /**
     * Activities built with this frame, in creation order; the last entry is treated as the top
     * screen, and the constructor keeps at most one entry per class.
     */
    static List<Activity>    _squareList = new ArrayList<Activity>();

    public BaseFrameUser(Activity cur, int resLayoutId, boolean isSystemLayout,
            int mContrlbarId)
    {
        mActivity = cur;
        this.mContrlbarId = mContrlbarId;

        // The frame always uses the theme-context inflater; the activity's own layout uses that
        // same inflater only when isSystemLayout is true, otherwise a plain-context inflater.
        LayoutInflater lay = LayoutInflater.from(MyEnvironment.getThemeContext());
        View lv = lay.inflate(R.layout.frame_user, null);
        LinearLayout container = (LinearLayout) lv
                .findViewById(R.id.container_view);
        if (!isSystemLayout)
            lay = LayoutInflater.from(MyEnvironment.context);// 直接加载常规内容、如viewpage内的子活动。
        lay.inflate(resLayoutId, container, true);
        mActivity.setContentView(lv);
        AppHelper.closeOverScrollMode((ScrollView) mActivity
                .findViewById(R.id.scroll_view));// 控制不超出滚动
        AppHelper.defalutListView((ListView) mActivity
                .findViewById(android.R.id.list));

        //底部基础布局.
        int[] barBt = new int[] { R.id.bar_main_index, R.id.bar_main_square, R.id.bar_main_info,
                R.id.bar_main_more};
        // Every bar button gets this listener, and the one whose id equals mContrlbarId starts
        // highlighted.
        for (int i = 0, j = barBt.length; i < j; i++)
        {// 底bar切换。
            View bt = lv.findViewById(barBt[i]);
            bt.setOnClickListener(this);
            if (mContrlbarId == barBt[i])
                bt.setSelected(true);
        }

        LinearLayout llCamera =((LinearLayout) lv.findViewById(R.id.bar_main_camera));
        llCamera.setOnClickListener(this);
        // The camera button's child at index 1 is made visible only when
        // Config.BAR_CAMERA_WITH_TITLE is set.
        if(Config.BAR_CAMERA_WITH_TITLE)
              llCamera.getChildAt(1).setVisibility(View.VISIBLE);

        // Walks backward so removing an entry does not shift the entries still to be checked; any
        // older activity of the same class is finished and dropped before this one is added.
        for (int i = _squareList.size() - 1; i >= 0; i--)
        {// 关闭重复打开的页面。
            if (_squareList.get(i).getClass().equals(mActivity.getClass()))
            {
                _squareList.remove(i).finish();
            }
        }
        _squareList.add(mActivity);
        // The check runs after this activity is added, so exit() finishes it along with the rest
        // of the list.
        if (CacheService.User_token == null)
        {
            Logger.e("find user_tockne  is null ,But using BaseFrameUser,so exit.");
            exit();
        }
    }
    public BaseFrameUser(Activity cur, int resLayoutId, int mContrlbarId)
    {
        this(cur, resLayoutId, false, mContrlbarId);
    }
 
    /**
     * visible is a bit mask: 2 shows refresh, 4 shows relist, 8 shows back. Bit 1 is ignored. For
     * example, 6 shows refresh and relist.
     */
    public void setBar(int visible, String title)
    {
        // The title is always set; a view whose bit is clear is left as it is, so a later call
        // never hides a view that an earlier call showed.
        TextView tv = (TextView) mActivity.findViewById(R.id.title);
        tv.setText(title);

        if ((visible & 2) != 0)
        {
            View bt_refresh = mActivity.findViewById(R.id.refresh);
            bt_refresh.setVisibility(View.VISIBLE);
        }

        if ((visible & 4) != 0)
        {
            mActivity.findViewById(R.id.relist).setVisibility(View.VISIBLE);
        }

        if ((visible & 8) != 0)
        {
            mActivity.findViewById(R.id.back).setVisibility(View.VISIBLE);
        }

    }
    /**
     * Clears the highlight left by a bar click, since a tab switch brings an existing activity
     * back to front instead of creating it again.
     */
    public void resume(){
        if (mHrefView != null)
            mHrefView.setSelected(false);
        // The upgrade check needs both a bar id and CacheService.DeviceActived; the unread display
        // below needs only the bar id.
        if (mContrlbarId != 0 && CacheService.DeviceActived)
        {// 系统主入口发起升级检测，直接门户加载不检查。
            Upgrader.get().checkUpgradeNotice(mActivity);
        }
        if(mContrlbarId != 0)
            LoadImgHandler.get().unreadShow(mActivity);
    }
    /** 实现主页分组activity backpress按钮效果 */
    public void onKeyBack()
    {
        // Only the confirm button acts: it saves this screen's bar id under BAR_OP, then exit()
        // finishes all tracked activities and forwards to RootAct.
        new AlertDlg(mActivity, "确认退出" + SkinDef.APP_NAME_CN + " ？  ")
                .setOk("确定", new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        Prefers.getPrefers().setValue("BAR_OP",
                                mContrlbarId);// 标记主页面点击哪个bt
                        exit();
                    }
                });
    }

    /** 底Bar切换 */
    public void onClick(View v)
    {
        int id = v.getId();

        // Tapping the current screen's own button only refreshes, and only on the home screen,
        // where mActivity must be a HomeAct for the cast to hold.
        if (id == mContrlbarId)
        {//所在页面才自更新。
            if (id == R.id.bar_main_index)
            {
                ((HomeAct) mActivity).dbclickRefresh();
            }
            return;
        }
        Intent intent = null;
        switch (id)
        {
        case R.id.bar_main_index:
            intent = new Intent(mActivity, HomeAct.class);
            break;
        case R.id.bar_main_square:
            intent = new Intent(mActivity, SquareAct.class);
            break;
        case R.id.bar_main_camera:
                intent = new Intent(mActivity, CameraAct.class);
            break;
        case R.id.bar_main_info:
            intent = new Intent(mActivity, InfoAct.class);
            break;
        case R.id.bar_main_more:
            intent = new Intent(mActivity, MoreAct.class);
            break;
        default:
            break;
        }
        if (intent != null)
        {
            // Clearing the window animation and adding FLAG_ACTIVITY_NO_ANIMATION makes the tab
            // switch instant; REORDER_TO_FRONT reuses an existing instance of the target instead
            // of stacking a new one.
            mActivity.getWindow().setWindowAnimations(0); // 切换无转场动画
            mActivity.startActivity(intent
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION));
            CacheService.getService().clearSession();//进入相关界面都先取消旧的会话。
        }
        // The camera button is never left highlighted, but any clicked view is still kept in
        // mHrefView for resume().
        if(id != R.id.bar_main_camera)
             v.setSelected(true);

        mHrefView = v;
    }

    /** 检测手机号码保护提示 */
    public boolean isNickPrivateCheck()
    {
        // True only for a logged-in user with this one account id, and only while preference "54"
        // is still 1, its default; checkNickTelPrivate sets it to 0.
        LoginUser lu = CacheService.getLoginUser();
        return lu != null
                && String.valueOf(26).equals(
                        lu.accountId)
                && (Prefers.getPrefers().getValue(
                        "54", 1) == 1);
    }

    public void checkNickTelPrivate()
    {
        LoginUser lu = CacheService.getLoginUser();
        if (lu != null)
        {
            // indexOf('@') > 1 requires at least two characters before the @; for a nickname like
            // "12345@abc" the part "12345" is an integer, so the dialog is shown.
            if (lu.nickName != null && lu.nickName.indexOf('@') > 1) {
                String nick = lu.nickName.substring(0,
                        lu.nickName.indexOf('@'));
                if (Helper.isInteger(nick))
                {  // 昵称本身就是电话号码。
                    new AlertDialog.Builder(mActivity)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle("修改提示:")
                            .setMessage("您的昵称中可能含有电话号码隐私信息，建议修改昵称!")
                            .setPositiveButton("我要修改",
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton)
                                        {
                                            mActivity
                                                    .startActivity(new Intent(
                                                            mActivity,
                                                            AccountInfoEditAct.class));
                                        }
                                    })
                            .show();
                    // Set to 0 as soon as the dialog is shown, whatever the user picks, so
                    // isNickPrivateCheck returns false from then on.
                    Prefers.getPrefers().setValue(
                            "54", 0);
                }
            }
        }
    }

    /** 统一底部切换。 */
    public static void startActivity(Class<?> activityClass)
    {
        // Both overloads start from the newest tracked activity and do nothing when the list is
        // empty.
        Activity top = getTopActivity();
        if (top != null)
            top.startActivity(new Intent(top, activityClass));
    }

    public static void startActivity(Intent intent)
    {
        Activity top = getTopActivity();
        if (top != null)
            top.startActivity(intent);
    }

    public static void goHomeActivity(Activity activity)
    {
        // With no caller activity the newest tracked one is used, and nothing happens if the list
        // is empty or the front activity's short class name already contains HomeAct's simple
        // name.
        if (activity == null)
        {
            activity = getTopActivity();
            if (activity == null)
                return;
            ComponentName front = MyEnvironment.getFrontActivity();
            if (front != null
                    && front.getShortClassName().indexOf(
                            HomeAct.class.getSimpleName()) != -1)
                return;

        }
        // 已有main的话，就不用再新建了。
        Intent intent = new Intent(activity, HomeAct.class);
        // A HomeAct that is tracked and not finishing is reused by clearing every activity above
        // it; otherwise the intent goes through RootAct.getForward before launch.
        if (isExistBaseFrameUserAct(HomeAct.class))
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);// 清除主页之上的Activity。
        else
            intent = RootAct.getForward(activity, intent, false);
        activity.startActivity(intent);
         
    }

    public static Activity getTopActivity()
    {
        return _squareList.size() > 0 ? _squareList.get(_squareList.size() - 1)
                : null;
    }
    /**
     * Checks whether the front activity's short class name contains each tracked activity's simple
     * class name, and returns the first match in list order, or null.
     */
    public static Activity getFrontBaseFrameUserAct(){
        ComponentName topActName=MyEnvironment.getFrontActivity();
        if(topActName!=null){
            String shotName=topActName.getShortClassName();
            for(Activity act:_squareList){
                 if(shotName.indexOf(act.getClass().getSimpleName()) != -1){
                     return act;
                 }
            }
        }
        return null;
    }

    public static boolean isExistBaseFrameUserAct(Class<?> cls)
    {
        boolean find = false;
        for (Activity a : _squareList)
        {
            // Activities already finishing are skipped, so one that is closing but still listed
            // does not count.
            if (a.getClass().equals(cls) && !a.isFinishing())
            {
                find = true;
                break;
            }
        }
        return find;
    }

    /** ******** 门户所在用户切换**************** */
    /** 销毁 并返回登陆页面 */
    public static void logout(Activity cur)
    {
        Logger.w("logout...........");
        // 1. 重置用户缓存。
        CacheService service = CacheService.getService();
        service.resetUser();
        // 2。删除所有已登陆的用户的数据库，停掉chekService。
        new VBlogDB().deleteUserData();
        CheckService.getThis().stopService();
        Prefers.getPrefers().logout();
        // 3. 最后删除原有的xml缓存。
        File dir = new File(MyEnvironment.PATH_XML + "ATObjects.xml");
        dir.delete();
        // 4. 重启程序。
        cur.finish();
        // Both cur and every tracked activity are finished before LoginChoiceAct starts, so none
        // of the old logged-in screens remains.
        clearHistoryAct();
        Intent i = new Intent(cur, LoginChoiceAct.class);
        cur.startActivity(i);
    }

    /** 切换用户 */
    public static void loginSwitch(Activity cur)
    {
        // Unlike logout, the user cache, the check service and the preferences are left alone;
        // only the user databases and the xml cache are removed before restarting at MoreAct.
        Logger.w("switch user...........");
        // 1。删除所有已登陆的用户的数据库
        new VBlogDB().deleteUserData();
        File dir = new File(MyEnvironment.PATH_XML + "ATObjects.xml");
        dir.delete();

        // 2. 重启程序。
        clearHistoryAct();
        cur.finish();
        cur.startActivity(new Intent(cur, MoreAct.class));
    }

    /** 切换皮肤 */
    public static void themeSwitch(Activity cur)
    {
        Logger.w("switch theme...........");
        // 重启程序。
        clearHistoryAct();
        // Restarting at MoreAct builds the screens again, so they inflate through
        // MyEnvironment.getThemeContext() once more; the zero transition hides the restart.
        cur.finish();
        cur.startActivity(new Intent(cur, MoreAct.class));
        cur.overridePendingTransition(0, 0);// 直接进入Activity，无动画
    }

    public static void clearHistoryAct()
    {
        // Finishes every tracked activity and then empties the list, so getTopActivity() returns
        // null until another frame is built.
        for (Activity a : _squareList)
            a.finish();
        _squareList.clear();
    }

    /** 主Bar所有界面返回按钮最终响应方法。调回RootAct */
    private void exit()
    {
        // Shared by the missing-token path in the constructor and by the confirmed back key; it
        // passes true to RootAct.getForward, while goHomeActivity passes false.
        clearHistoryAct();
        mActivity.startActivity(RootAct.getForward(mActivity, null, true));
    }
}
