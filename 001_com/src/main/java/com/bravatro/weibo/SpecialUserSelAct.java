/*
 * Lets the user choose a subset of friends. A comma-separated "Uids" extra seeds mSetUid, and
 * LoadAsyncFill loads the friend list into the adapter in the background. Each row's check image
 * shows and toggles whether that uid is in mSetUid. Submit returns the chosen ids as a comma list
 * together with their count. The selection lives in the set, not in the views, so getView restores
 * the check state every time a row is bound.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoadImgHandler;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.UserGeneral;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;

import java.util.HashSet;
import java.util.Iterator;

/** 从好友中选择特定人 */
public class SpecialUserSelAct extends ListActivity implements View.OnClickListener
{
	AdapterUsergeneral mAdapterUsergeneral;
	LoadImgHandler mHandler;
	/**
	 * Keyed by uid. Duplicates in the incoming list collapse to one entry, and the returned ids
	 * follow HashSet order, not the order in which they were chosen.
	 */
	HashSet<Long> mSetUid = new HashSet<Long>();

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		new BaseFrameHead( this, R.layout.special_user_select,
				8,"特定人选" );

		mHandler = new LoadImgHandler();

		String uids = this.getIntent().getStringExtra("Uids");
		if( uids != null )
		{
			String[] x = uids.split(",");
			// Each part must parse as a long. An empty extra splits to a single "", so parseLong
			// throws. Reverse order makes no difference to a set.
			for(int i = x.length-1; i > -1; i--)
				mSetUid.add(Long.parseLong(x[i]));
		}

		loadControls();
		fillList();
	}

	@Override
	protected void onResume()
	{
		// The handler is set again on every resume, so LoaderService image loads report to this
		// screen once it is back in front.
		LoaderService.getService().setHandler( mHandler );
		super.onResume();
	}

	@Override
	public void onClick( View v )
	{
		Intent intent = null ;
		switch ( v.getId() )
		{
		case  R.id.profile:     {
			// Tags are set in getView: the profile image and the check image both carry their
			// row's UserGeneral.
			UserGeneral userGeneral = (UserGeneral) v.getTag();
			intent = new Intent( this, HomePageAct.class ).putExtra(
					"UId", userGeneral.uid );
			startActivity( intent.putExtra( "Nick", userGeneral.nickName ) );
			break;
		}
		case R.id.check: {
			ImageView ig=((ImageView) v );
			UserGeneral userGeneral = (UserGeneral) ig.getTag();
			// The view's selected state is flipped first, and the set then follows that new state.
			ig.setSelected( !ig.isSelected() );
			if( ig.isSelected() )
				mSetUid.add(userGeneral.uid);
			else
				mSetUid.remove(userGeneral.uid);
			break;
		}
		case R.id.back:
			finish();
			break;
		case R.id.submit: {
			if( mSetUid.size()==0 )
			{
				Toast.makeText( this, "当前选定的特定人选个数 0", Toast.LENGTH_SHORT ).show();
				return ;
			}
			// Joins the ids with commas, for example {5, 9} gives "5,9". The size check above
			// ensures at least one id, so removing the last character only drops the trailing
			// comma.
			Iterator<Long> ks = mSetUid.iterator();
			StringBuilder sBuilder = new StringBuilder();
			while( ks.hasNext() ) {
				sBuilder.append( ks.next() ).append( "," );
			}
			sBuilder.setLength( sBuilder.length() - 1 );
			setResult( Activity.RESULT_OK, new Intent().putExtra( "Uids", sBuilder.toString() ).
					putExtra("UCount", mSetUid.size()) );
			finish();
			break;
		}
		}
	}

	@Override
	protected void onListItemClick( ListView l, View v, int position, long id )
	{
		// Tapping anywhere on a row acts like tapping its check image.
		ImageView ig=(ImageView) v.findViewById(R.id.check) ;
		if( ig!=null )
			onClick( ig );
	}

	private void loadControls(){
		findViewById( R.id.back ).setOnClickListener( this );
		Button submit = (Button) findViewById( R.id.submit );
		submit.setOnClickListener( this );
		submit.setVisibility(View.VISIBLE);
		submit.setText("确定");
	}

	private void fillList()
	{
		mAdapterUsergeneral = new AdapterUsergeneral();

		// The adapter is attached empty. LoadAsyncFill captures it in its constructor, so it has
		// to exist before the task is created.
		setListAdapter( mAdapterUsergeneral );
		new LoadAsyncFill( this ).execute() ;
	}

	private class AdapterUsergeneral extends ListBaseAdapter<UserGeneral>
	{
		LayoutInflater mInflater;

		public AdapterUsergeneral(){
			mInflater = LayoutInflater.from( MyEnvironment.getThemeContext() );
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder vh;
			// A new row gets its views looked up once and stored in a ViewHolder tag. A recycled
			// row reuses that holder.
			if ( convertView == null )
			{
				vh=new ViewHolder() ;
				convertView = mInflater.inflate( R.layout.user_select_item, null );

				vh.profile = ( ImageView ) convertView.findViewById( R.id.profile );
				// Every row uses the activity as its click listener; the view id and the
				// UserGeneral tag identify the action and the row.
				vh.profile.setOnClickListener( SpecialUserSelAct.this );
				vh.nickname = ( TextView ) convertView.findViewById( R.id.nick_name );
				vh.checkBox = ( ImageView ) convertView.findViewById( R.id.check );
				vh.checkBox.setOnClickListener( SpecialUserSelAct.this );

				convertView.setTag( vh );
			}
			else
				vh = ( ViewHolder ) convertView.getTag();

			UserGeneral obj=getItem(position);
			vh.profile.setTag( obj );
			LoaderService.getService().drawView( vh.profile, obj );
			vh.nickname.setText( obj.nickName );
			// The check state is always taken from the set, because a recycled row still shows the
			// previous row's state.
			if( mSetUid.contains(obj.uid))
				vh.checkBox.setSelected(true);
			else
				vh.checkBox.setSelected(false);
			vh.checkBox.setTag( obj );
			return convertView;
		}
	}

	private class ViewHolder{// 标记viewHolder
		ImageView profile;
		TextView nickname;
		ImageView checkBox;
	}

	private class LoadAsyncFill extends LoaderAsyncTask
	{
		public LoadAsyncFill( Context context ){
			super( context );
			// Sets the LoaderAsyncTask fields mListAdapter, mService, mListData and mToastStr for
			// its base class.
			mListAdapter = mAdapterUsergeneral;
		}

		@Override
		protected Boolean doInBackground( Void... params )
		{
			UserService service = new UserService() ;
			mService = service ;
			// Loads the friends of CacheService.User_Id on the background thread.
			mListData = service.loadFriends( CacheService.User_Id ) ;

			// A null or empty friend list only sets the toast text; the task still returns true.
			if( Helper.isNullList( mListData ) )
			{
				mToastStr = "您还没有好友可选择,快去找好友吧!" ;
			}
			return true;
		}
	}
}
