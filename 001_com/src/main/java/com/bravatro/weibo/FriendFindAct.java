/*
 * Lists sync accounts for finding and inviting friends, framed by two fixed rows: a contacts row
 * at index 0 and an invite row at the end. loadData rebuilds mDataList from SyncAccountService and
 * adds these two rows, and FindAdapter draws each row by the same positions. Tapping row 0 asks
 * for confirmation, then LoadAsyncTels uploads the phone numbers found in contacts and opens the
 * relation list. The last row opens ContactsSelAct, an unbound account opens its login screen for
 * a result, and a bound account opens its friend relations. Refresh reloads the accounts with
 * LoadAsyncAccount and then rebuilds the list.
 */
package com.bravatro.weibo;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.SyncAccountService;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.SyncAccount;
import com.bravatro.weibo.relation.UserAttentionAct;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.widget.AlertDlg;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class FriendFindAct extends ListActivity implements OnClickListener {
	FindAdapter mAdapter;
	List<SyncAccount> mDataList;
	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.list_view,10,"寻找和邀请好友");

        loadControls();
        new LoadAsyncAccount().execute();
    }   
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs on any return from an account login, whatever the result, so changes in binding
		// state are redrawn.
		mAdapter.notifyDataSetChanged();//刷新
    }
	@Override public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.refresh:
				new LoadAsyncAccount().execute();
				break;
			default:
				break;
		}		
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// position is used directly as the adapter index, which holds because loadControls adds no
		// header views.
		final SyncAccount act=mAdapter.getItem(position);
		if(position==0){
			new AlertDlg(this,"确认从联系人列表寻找好友 (需要发送您的号码数据)？").setOk("确定", new OnClickListener(){
				public void onClick(View v) {
					new LoadAsyncTels().execute();
				}
			});
			// Nothing else happens on this tap; the upload starts only from the dialog's OK
			// button.
			return;
		}else if(position==mDataList.size()-1){
			startActivity(new Intent(this,ContactsSelAct.class));
		}else if(act.binded==0){
			CacheService.set(SyncAccount.class.getSimpleName(),act);
			startActivityForResult(new Intent(this,act.getLoginActClass()),100);
		}else{
			startActivity(new Intent(this,UserAttentionAct.class)
						.putExtra("UserIndex", UserAttentionAct.USER_INDEX_ACCOUNT_TO_RELATION)
						.putExtra("Title", act.accountName)
						.putExtra("AccountID", act.accoutId)
						);					
		}
	}	
	
    private void loadControls(){
    	findViewById(R.id.back).setOnClickListener(this);
    	findViewById(R.id.refresh).setOnClickListener(this);

    	mAdapter=new FindAdapter();
    	mAdapter.setView(getListView(),null, null);
		loadData();
		setListAdapter(mAdapter);
    	mAdapter.notifyGetDataFinished(0);
    }
    private void loadData(){
		// Index 0 becomes the contacts row and the last index the invite row; onListItemClick and
		// FindAdapter.getView both rely on these positions.
		mDataList=SyncAccountService.getService().getAccounts();
		SyncAccount act=new SyncAccount();
		act.accountName="通讯录";act.flag="other";
		mDataList.add(0,act);

		act=new SyncAccount();
		act.accountName="邀请好友";act.flag="other";
		mDataList.add(act);
		
		mAdapter.setListItems(mDataList);
    }
    private class ViewHolder
    {
    	public ImageView icon;
    	public TextView title;
    	public TextView title2;
    	public TextView count;//已绑定后的好友数
    	public ImageView status_bind;
    }
    private class FindAdapter extends ListBaseAdapter<SyncAccount>
    {
    	LayoutInflater mInflater=LayoutInflater.from(MyEnvironment.getThemeContext());
    	    	
    	/**
    	 * Scratch flag reused by each getView call, holding whether the current row's account is
    	 * bound.
    	 */
    	boolean binded;
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;  
			// Rows are inflated once; after that the ViewHolder kept in the view's tag saves
			// repeated findViewById lookups.
			if(convertView==null){
		    	holder=new ViewHolder();
				convertView=mInflater.inflate(R.layout.friend_find_item, null);
		    	holder.icon=(ImageView)convertView.findViewById(R.id.icon);
		    	holder.title=(TextView)convertView.findViewById(R.id.title);
		    	holder.title2=(TextView)convertView.findViewById(R.id.title2);
		    	holder.count=(TextView)convertView.findViewById(R.id.count);
		    	holder.status_bind=(ImageView)convertView.findViewById(R.id.status_bind);
				convertView.setTag(holder);
			}else{
	              holder=(ViewHolder)convertView.getTag();
	        }
			SyncAccount act=getItem(position);			
			holder.title.setText(act.accountName);
			if(position==0)
			{
				holder.title2.setText("从你的联系人列表寻找");
				holder.icon.setImageResource(R.drawable.friend_find_links);
			}else if(position==getCount()-1)
			{
				holder.title2.setText("从你的联系人列表中邀请好友");
				holder.icon.setImageResource(R.drawable.friend_find_invite);
			}else{
				holder.title2.setText("从你的好友列表寻找");
		    	SyncAccountService.getService().drawLogo(holder.icon, act);			
			}
			// Only binded equal to 1 counts as bound; any other value hides both the friend count
			// and the bind marker.
			binded=act.binded==1;
			if(binded){
				holder.count.setVisibility(View.VISIBLE);
				holder.count.setText(act.friendCount+"");
			}else{
				holder.count.setVisibility(View.GONE);
			}
			holder.status_bind.setVisibility(binded?View.VISIBLE:View.GONE);
			return convertView;
		}    	
    }
    
    private class LoadAsyncAccount extends LoaderAsyncTask{
		public LoadAsyncAccount() {
			super(FriendFindAct.this);
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			// Accounts are refreshed off the UI thread; onPostExecute then rebuilds the rows on
			// the UI thread through loadData.
			SyncAccountService.getService().loadSyncAcc(true);
			return true;
		}
		@Override protected void onPostExecute(Boolean result) {
			loadData();	
			mAdapter.notifyDataSetChanged();
			mAdapter.notifyGetDataFinished(0);
			super.onPostExecute(result);
		}
    }
    
	private class LoadAsyncTels extends LoaderAsyncTask{
		public LoadAsyncTels() {
			super(FriendFindAct.this);
		}
		@Override
		protected Boolean doInBackground(Void... params) {
	    // Numbers are collected in a HashSet, so a number that appears in several contacts is sent
	    // once.
	    HashSet<String> tels=new HashSet<String>();
	    ContactsSelAct.getContacts(FriendFindAct.this, tels);
		List<String> ls=new ArrayList<String>(tels);
			// With no numbers nothing is uploaded, but true is still returned, so the relation
			// screen opens anyway.
			if(ls.size()!=0){
				mService=new UserService();
				return ((UserService)mService).putTels(ls);
			}
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			if(result){
				// The contacts row at index 0 is cached as the SyncAccount for UserAttentionAct.
				CacheService.set(SyncAccount.class.getSimpleName(),mDataList.get(0));
				startActivity(new Intent(FriendFindAct.this,UserAttentionAct.class)
							.putExtra("UserIndex", UserAttentionAct.USER_INDEX_TEL_TO_RELATION)
							.putExtra("Title", mDataList.get(0).accountName)
							);
			}			
			super.onPostExecute(result);
		}
	}
}
