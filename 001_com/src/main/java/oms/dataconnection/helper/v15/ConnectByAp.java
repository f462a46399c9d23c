/*
 * Brings up a mobile data connection for a named access point type and routes sockets through its
 * network interface. connect asks ConnectivityManager to start the feature; if that network is
 * already active it reads the interface name directly. Otherwise it blocks on a semaphore that
 * ServiceHandler releases after each connectivity message, having stored the interface name in
 * mNetInterface. The chosen interface is then applied through a static Socket.setInterface method
 * found by reflection. disconnect stops the listener, after which connect returns false.
 */
package oms.dataconnection.helper.v15;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
* @Description: ConnectByAp ,后台获取指定的Interface,而不是用网络类型判断
*/
public class ConnectByAp
{

    private static final String TAG = ConnectByAp.class.getSimpleName();

    /**
     * null means no usable interface, an empty string means the default interface, and any other
     * value is the interface name to bind.
     */
    public String mNetInterface;

    private Context mContext;
    public ConnectivityManager mConnMgr;

    private ServiceHandler mServiceHandler;
    /**
     * Starts with no permits; handleMessage releases one per processed message and waitState takes
     * one, so a waiting connect resumes only after a connectivity event.
     */
    private Semaphore semaphore = new Semaphore(0);

    public ConnectByAp(Context context)
    {
        mContext = context;
        mConnMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The handler is bound to the looper of the constructing thread, so status messages and
        // the mNetInterface writes in handleMessage run on that thread.
        mServiceHandler = new ServiceHandler(Looper.myLooper(), mContext);
    }

    /**
     * @Title: connect
     * @Description: 指定接入点的名字,等待用的毫秒
     */
    public boolean connect(String apType, long millisec)
    {
        if (apType == null) return false;

        if (mServiceHandler == null)
        {
            return false;
        }else{
            // A return code other than 0 or 1 leaves mNetInterface null, which counts as failure.
            mNetInterface = null;
            // Discarding permits left from earlier events keeps an old notification from ending
            // the wait for this request at once.
            semaphore.drainPermits();
            int ret = mConnMgr.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, apType);
            switch (ret)
            {
            case 0: // 接入点已激活
                if (TextUtils.equals("internet", apType))
                {
                    // 使用默认接口
                    mNetInterface = "";
                    break;
                }
                // Scans every network for a connected one whose access point type matches; if none
                // matches, mNetInterface stays null and connect fails.
                NetworkInfo[] infos = mConnMgr.getAllNetworkInfo();
                for (NetworkInfo info : infos)
                {
                    if ((TextUtils.equals(apType, oms(NetworkInfo.class, info, "getApType")) && info.isConnected()) )
                    {
                        mNetInterface = oms(NetworkInfo.class, info, "getInterfaceName");
                        break;
                    }
                }
                break;
            case 1: // 已开始请求,等待状态通知
                // The result is whatever handleMessage stored in mNetInterface before releasing
                // the semaphore, or null if the wait ends without such an event.
                waitNotification(millisec);
                break;
            }
        }
        if (mNetInterface != null)
        {
            if (mNetInterface.length() > 0)
            {
                oms(Socket.class, null, "setInterface", mNetInterface);
            }
            else
            {
                // The cast makes the varargs array hold one null element, so the one-String
                // overload is found and called with null to select the default interface.
                oms(Socket.class, null, "setInterface", (String) null);
            }
        }
        else
        {
            Log.e(TAG, "connect failed, no interface name return");
        }
        return mNetInterface != null;
    }


    /**
     * @Title: connect
     * @Description: 根据接入点ID查询类型后连接
     */
    public boolean connect(int apId, long millisec)
    {
        if (apId == -1)
        {
            return false;
        }
        else
        {
        // Example: apId 5 gives the selection _id="5"; an empty result leaves type null, and
        // connect(null, ...) then returns false.
        Cursor c = mContext.getContentResolver().query(QueryApList.Carriers.CONTENT_URI,
                new String[] { "type" }, String.format("%s=\"%s\"", "_id", apId), null, null);
        if (c == null) return false;
        String type = null;
        if (c.moveToNext()) type = c.getString(0);
        c.close();
        return connect(type, millisec);
        }
    }

    public void disconnect()
    {
        mServiceHandler.disconnect();
        // With the handler cleared, every later connect returns false at once.
        mServiceHandler = null;
    }

    // 按时间片等待状态通知;millisec<=0时一直等到收到通知
    private void waitNotification(long millisec)
    {
        long timeslice;
        if (millisec <= 0)
        {
            timeslice = 300;
        }
        else if (millisec <= 100)
        {
            timeslice = 1;
        }
        else
        {
            // Example: millisec 5000 gives 50 ms slices; count runs from 1 to 99, so the wait
            // lasts about 4950 ms at most, or less on a notification or interrupt.
            timeslice = millisec / 100;
        }
        int count = 1;
        while (count < 100 && !waitState(timeslice) && !Thread.currentThread().isInterrupted())
        {
            // With no time limit count never grows, so only a notification or an interrupt ends
            // the loop.
            if (millisec > 0)
            {
                count++;
            }
        }
    }

    public boolean waitState(long millisec)
    {
        try
        {
            if (millisec > 0)
            {
                return semaphore.tryAcquire(millisec, TimeUnit.MILLISECONDS);
            }
            else
            {
                semaphore.acquire();
                return true;
            }
        }
        catch (InterruptedException e)
        {
            // Restoring the interrupt flag makes the loop in waitNotification stop after this
            // false result.
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
        return false;
    }

    public void notifyState()
    {
        semaphore.release();
    }

    // OMS平台才有的方法(NetworkInfo.getApType/getInterfaceName, Socket.setInterface)经反射调用,其他平台上返回null
    private static String oms(Class<?> cls, Object target, String name, String... args)
    {
        try
        {
            // One String parameter type per argument, so the lookup matches only methods whose
            // parameters are all Strings.
            Class<?>[] types = new Class<?>[args.length];
            Arrays.fill(types, String.class);
            return (String) cls.getMethod(name, types).invoke(target, (Object[]) args);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * 接收NetworkConnectivityListener的数据连接状态变化,并通知等待中的连接
     */
    public class ServiceHandler extends Handler
    {
        private static final int EVENT_DATA_STATE_CHANGED = 1;
        private NetworkConnectivityListener mConnectivityListener;

        public ServiceHandler(Looper looper, Context ctx)
        {
            super(looper);
            mConnectivityListener = new NetworkConnectivityListener(ctx);
            mConnectivityListener.setServiceHandler(this, EVENT_DATA_STATE_CHANGED);
            mConnectivityListener.startListening();
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case EVENT_DATA_STATE_CHANGED:
            {
        	// Returning here skips notifyState, so this message does not release a waiting
        	// connect.
        	if (mConnectivityListener == null)
        		return;
                NetworkInfo info = mConnectivityListener.getNetworkInfo();
                if (info != null)
                {
                    String type = oms(NetworkInfo.class, info, "getApType");
                    NetworkInfo.State state = info.getState();
                    // Only a CONNECTED state sets mNetInterface; other states leave it as connect
                    // set it.
                    if (state == NetworkInfo.State.CONNECTED)
                    {
                        if (TextUtils.equals("internet", type))
                        {
                            // 使用默认接口
                            mNetInterface = "";
                        }
                        else
                        {
                            mNetInterface = oms(NetworkInfo.class, info, "getInterfaceName");
                        }
                    }
                    else if (state == NetworkInfo.State.DISCONNECTED)
                    {
                        NetworkInfo.DetailedState ds = info.getDetailedState();
                        String reason = info.getReason();
                        if (ds == NetworkInfo.DetailedState.FAILED ||
                            TextUtils.equals(reason, "deactivedByNetwork") ||
                            TextUtils.equals(reason, "roamingOn"))
                        {
                        }
                    }
                }
            }
                break;
            }
            // Reached for every message that passes the listener check, whatever its what value,
            // so each one wakes one waiter.
            notifyState();
        }

        public void disconnect()
        {
            mConnectivityListener.stopListening();
        }
    };
}
