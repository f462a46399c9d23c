/*
 * Screen that shares the cached video blog with phone contacts by SMS. loadControls fills in a
 * message whose link holds the encoded user and video ids joined by "::". The contact picker
 * writes a comma-separated list of numbers back into the receivers field. On submit the input is
 * checked, and SmsThread sends one SMS per number in the background, putting each recipient's
 * encoded number into the "::" slot. It then logs the video id and the recipients through
 * AsyncRLogger. sBuilderLog is shared: loadControls writes the video part and the thread appends
 * the recipients.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bravatro.weibo.clientService.AsyncRLogger;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.Radix64;
import com.bravatro.weibo.common.ValidateHelper;
import com.bravatro.weibo.model.VBlog;

import java.util.LinkedList;
import java.util.List;

public class SmsShareAct extends Activity implements View.OnClickListener
{
	EditText mReceivers;
	EditText mContent;

	/**
	 * Collects a log line of the form "vid:tel1,tel2,...". It is handed to the logger only when at
	 * least one recipient was appended.
	 */
	StringBuilder sBuilderLog = new StringBuilder();
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		new BaseFrameHead( this, R.layout.sms_share,
				8, "短信分享" );

		findViewById( R.id.container_view ).setBackgroundDrawable(
				getResources().getDrawable( R.drawable.bg_float ) ) ;

		loadControls();
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode,
			Intent data )
	{
		// data is read only on RESULT_OK, and its "Tels" extra replaces whatever was typed.
		if( resultCode == Activity.RESULT_OK )
		{
			String tels = data.getStringExtra( "Tels" );
			mReceivers.setText( tels );
		}
	}

	@Override
	public void onClick( View v )
	{
		switch ( v.getId() )
		{
		case R.id.back:
			finish() ;
			break;
		case R.id.submit: {
			// Checks run in order: empty input, then no valid number, then message text shorter
			// than 10 characters.
			if( mReceivers.getText().toString().trim().length() == 0 )
			{
				Toast.makeText( this, "请输入分享手机号码", Toast.LENGTH_SHORT ).show();
				mReceivers.requestFocus() ;
				return;
			}
			List<String> ls = parseInputTels() ;
			if ( ls.size() == 0 )
			{
				Toast.makeText( this, "请输入 有效的分享手机号码", Toast.LENGTH_SHORT ).show();
				mReceivers.requestFocus() ;
				return;
			}
			if ( mContent.getText().toString().trim().length() < 10  )
			{
				Toast.makeText( this, "分享的内容格式无效！", Toast.LENGTH_SHORT ).show();
				return;
			}

			new SmsThread( ls ).start() ;
			Toast.makeText(this, "已向您的朋友短信分享"+SkinDef.APP_NAME+"视频", Toast.LENGTH_SHORT).show() ;
			finish() ;
		break ;
		}
		case R.id.linkman:   {
			Intent intent = new Intent( this, ContactsSelAct.class )
			.putExtra( "Func", 1 ) ;
			intent.putExtra( "Tels", mReceivers.getText().toString().trim() ) ;
			// onActivityResult does not check request code 100, so any OK result fills the
			// receivers field.
			startActivityForResult( intent, 100 ) ;
		break ;
		}
		}
	}

	private void loadControls(){
		findViewById( R.id.back ).setOnClickListener( this );
		findViewById( R.id.linkman ).setOnClickListener( this );

		Button bt = ( Button ) findViewById( R.id.submit );
		bt.setVisibility( View.VISIBLE );
		bt.setOnClickListener( this );

		mReceivers = (EditText) findViewById( R.id.receivers );
		mContent = ( EditText ) findViewById( R.id.content );

		VBlog blog = ( VBlog ) CacheService.get( "VBlog", true );
		if( blog != null )
		{
			String des=blog.des;
			// For a repost the source blog's description is used. Text over 15 characters is cut
			// to 15 plus "...", so a 20-character text becomes 18 characters.
			if( blog.blogSrc != null )
				des = blog.blogSrc.des;
			if( des == null )
				des = "";
			if( des.length() > 15 )
				des = des.substring(0, 15)+"...";
			Radix64 rdx = new Radix64() ;
			String uid = rdx.parse( CacheService.User_Id ) ;
			String vid = rdx.parse( blog.vId ) ;
			sBuilderLog.append(rdx.parse(blog.vId)).append(":");
			// The "::" between uid and vid is the slot SmsThread fills with each recipient's
			// encoded number.
			mContent.setText( "推荐你看 个精彩视频 \""+des+"\"\n地址:http://mo.video.example/vs/w/?p="
					+uid+"::"+vid );
		}
	}

	/**
	 * Splits on commas and keeps the last 11 characters of every entry that has at least 11. For
	 * example, "+8613800000000" (14 characters) gives "13800000000". Shorter entries are dropped
	 * silently. An entry is kept only when ValidateHelper.checkTel returns null.
	 */
	private List<String> parseInputTels(){
		String tels = mReceivers.getText().toString().trim() ;
		String[] ary = tels.split( "," ) ;
		int pos = 0 ;
		LinkedList<String> ls = new LinkedList<String>() ;
		for( String tel : ary )
		{
			if( tel.length() < 11 )
				continue ;
			pos = tel.length() - 11 ;
			if ( ValidateHelper.checkTel( tel.substring(pos) ) == null )
				ls.add( tel.substring(pos) );
		}
		return ls;
	}

	private class SmsThread extends Thread
	{
		List<String> mList ;

		public SmsThread( List<String> ls ){
			mList = ls ;
		}
		@Override
		public void run()
		{
			String tempSrc ;
			String content = mContent.getEditableText().toString().trim() ;
			Radix64 rdx = new Radix64();
			for( String s:mList )
			{
				// Numbers that Helper.isInteger rejects are skipped, so Long.parseLong below gets
				// only integer text.
				if ( Helper.isInteger(s) == false )
					continue ;

				// replace changes every "::". For example, "p=U::V" becomes "p=U:T:V", with T the
				// encoded recipient. If the user removed "::" from the text, the message goes out
				// without the recipient part.
				tempSrc = content.replace( "::", ":"+rdx.parse(Long.parseLong(s))+":" ) ;

				Helper.sendSms( s, tempSrc );
				// Waits one second between sends.
				Helper.threadSleep( 1000 );
				sBuilderLog.append( rdx.parse(Long.parseLong(s))).append(",") ;
			}
			// A trailing comma exists only if at least one number was processed. It is removed
			// before the line is logged with type 3.
			if( sBuilderLog.toString().endsWith(",") ){
				sBuilderLog.setLength( sBuilderLog.length()-1 );
				AsyncRLogger.getLogger().put( 3, sBuilderLog.toString() );
			}
		}
	}
}
