/*
 * Keeps the latest NetworkInfo from the platform's connectivity broadcast, and on each broadcast
 * sends an empty message with its code to the handler given to setServiceHandler. startListening
 * registers the receiver and stopListening removes it; mListening makes repeated calls of either
 * do nothing. getNetworkInfo returns null until the first broadcast arrives.
 */
package oms.dataconnection.helper.v15;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

/**
* @Description: 监听数据连接状态变化,保存最新的NetworkInfo并通知ConnectByAp的Handler
*/
public class NetworkConnectivityListener
{
    private Context mContext;
    private Handler mHandler;
    private int mWhat;
    private NetworkInfo mNetworkInfo;
    private boolean mListening;

    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Stored before the message is sent, so a handler that reads getNetworkInfo on receipt
            // sees this broadcast's value.
            mNetworkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (mHandler != null)
            {
                mHandler.sendMessage(mHandler.obtainMessage(mWhat));
            }
        }
    };

    public NetworkConnectivityListener(Context context)
    {
        mContext = context;
    }

    /**
     * With no handler set, broadcasts still update mNetworkInfo but notify no one.
     */
    public void setServiceHandler(Handler h, int what)
    {
        mHandler = h;
        mWhat = what;
    }

    public void startListening()
    {
        if (!mListening)
        {
            mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            mListening = true;
        }
    }

    public void stopListening()
    {
        if (mListening)
        {
            mContext.unregisterReceiver(mReceiver);
            mListening = false;
        }
    }

    public NetworkInfo getNetworkInfo()
    {
        return mNetworkInfo;
    }
}
