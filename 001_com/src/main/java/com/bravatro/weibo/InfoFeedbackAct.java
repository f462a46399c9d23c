/*
 * Feedback screen: the submit button checks the input and runs AsyncSubmit, which posts the typed
 * text through UserService together with carrier and network details. If the log option
 * (mCheckBox2) is selected, it also starts LogSendThread. That thread builds a temporary log file
 * from a logcat dump and the app's log.txt, then mails it over authenticated SMTP. The activity
 * closes only when the background task reports true.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.common.FileIO;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.NetManager;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.widget.LoaderAsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Writer;

import org.apache.commons.net.smtp.AuthenticatingSMTPClient;
import org.apache.commons.net.smtp.SMTPReply;
import org.apache.commons.net.smtp.SimpleSMTPHeader;

/**意见反馈
 * 
 *
 */
public class InfoFeedbackAct extends Activity implements View.OnClickListener {
	EditText mEditText;
	ImageView mCheckBox1;
	ImageView mCheckBox2;
	String strThanks="反馈已发送,感谢您对Vlook的支持!";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this,R.layout.info_feedback,8,"信息反馈");
		loadControls();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.back:
				finish();
				break;
			case R.id.submit:
				// Submitting is refused only when the text is empty and the log option is off. For
				// example, empty text with the log box ticked still submits, and only the logs are
				// sent.
				if(!mCheckBox2.isSelected() && mEditText.getText().toString().length()==0){
					Toast.makeText(this,"您可啥也没说，这个真不能发送！", Toast.LENGTH_SHORT).show();
					break;
				}
				new AsyncSubmit().execute();
				break;
			case R.id.layout1:
				mCheckBox1.setSelected(!mCheckBox1.isSelected());
				break;
			case R.id.layout2:
				mCheckBox2.setSelected(!mCheckBox2.isSelected());
				break;
		}
	}
	
	private void loadControls(){
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.layout1).setOnClickListener(this);
		findViewById(R.id.layout2).setOnClickListener(this);
		Button btn=(Button)findViewById(R.id.submit);
		btn.setVisibility(View.VISIBLE);
		btn.setOnClickListener(this);
		mEditText=(EditText)findViewById(R.id.content);
		mCheckBox1=(ImageView)findViewById(R.id.check1);
		mCheckBox2=(ImageView)findViewById(R.id.check2);
	}
	
	private class AsyncSubmit extends LoaderAsyncTask{

		public AsyncSubmit() {
			super(InfoFeedbackAct.this);
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			// Sets the inherited mToastStr to the thanks message before any work, whatever the
			// outcome below.
			mToastStr=strThanks;
			String mesg=mEditText.getText().toString().trim();
			if(mesg.length()>0){
				UserService userService=new UserService();
				mService=userService;
				// The posted text becomes "text,operator,networkType", with ",proxy" appended when
				// mNetType is 1.
				mesg+=","+NetManager.getOperator()+","+NetManager.getTelNetWrokType();
				if(NetManager.mNetType==1)
					mesg+=",proxy";
				// A failed post returns at once, so no log mail is sent either.
				if(!userService.advise(mesg))
					return false;
			}
			// The mail thread is started without waiting for it, so the task reports true even if
			// the mail later fails.
			if(mCheckBox2.isSelected())
				new LogSendThread().start();
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A null result counts as failure. Only true closes the screen, and the base class
			// still gets the result afterwards.
			if(result==null)	result=false;
			if(result)	finish();
			super.onPostExecute(result);
		}
	}
	
	/**辅助发送log信息线程
	 * 
	 *
	 */
	private class LogSendThread extends Thread{

		@Override
		public void run() {
			sendLog();
		}
		
		/**
		 * Steps in order: build the body, connect, check that the greeting reply is positive,
		 * EHLO, AUTH LOGIN, sender, recipient, then DATA. A null body returns before any
		 * connection. Any exception is printed and dropped, and the finally block disconnects
		 * whenever the client is still connected.
		 */
		private void sendLog(){
			String user="feedback@mail.example";
			String mailServer="smtp.mail.example";
		    String mailfrom=user;
		    String mailto="support@mail.example";
		    String mailbody=getData();
		    if(mailbody==null)	return;
		    try{
		    	AuthenticatingSMTPClient client=new AuthenticatingSMTPClient();
		    	try{
			    client.connect(mailServer);
			    int reply=client.getReplyCode();
		
			    if(!SMTPReply.isPositiveCompletion(reply)){
			      client.disconnect();
			      return ;
			    }    
		
			    client.elogin();
		
			    //AUTH_METHOD从AuthenticatingSMTPClient.AUTH_METHOD里取所需的验证模式（验证不通过会抛异常）
			    client.auth(AuthenticatingSMTPClient.AUTH_METHOD.LOGIN, user, "SMTP_PASSWORD");
		    
			    //发件人的邮箱
			    client.setSender(mailfrom);
		    
			    //收件人的邮箱
			    client.addRecipient(mailto);
			    
			    //邮件头
			    String subject="melrato log,"+CacheService.User_Id;
			    SimpleSMTPHeader header =new SimpleSMTPHeader(mailfrom, mailto, subject);
			    // sendMessageData returns null when the server refuses DATA; in that case nothing
			    // is written and the code goes straight to logout.
			    Writer writer=client.sendMessageData();
			    if(writer!=null){
			    	//邮件写入头部信息
			        writer.write(header.toString());
			        //具体内容(mailbody为邮件内容字符串)
			        writer.write("\n"+SkinDef.CLIENT_IDENTIFIER+","+SkinDef.APP_SUB);
		        	writer.write(" net="+NetManager.getTelNetWrokType());
		        	if(NetManager.mNetType==1)
		        		writer.write("\nproxy net,host:"+NetManager.mProxyHost+",port:"+NetManager.mProxyPort);
			        writer.write(mailbody);
			        writer.close();  
			          
			        // Closing the writer ends the message data, and this call reads the server's
			        // final reply so the transaction completes before logout.
			        client.completePendingCommand();  
			    }
			      
			    client.logout();  
		    	}finally{
		    		if(client.isConnected())
		    			client.disconnect();
		    	}
		    }catch (Exception e) {
				e.printStackTrace();
			}
		  }
		
		/**
		 * Builds sending.log from a byte budget of 50*1024 = 51200. When the log option is set, up
		 * to 10000 logcat lines go into sys.log, up to 10*1024 of that is copied, and copyNew's
		 * return value is subtracted from the budget. log.txt is then copied with what remains.
		 */
		private String getData(){
			File fileSend=new File(MyEnvironment.APP_PATH,"sending.log");
			long fileSize=50*1024;
			if(mCheckBox2.isSelected()){
				File fileSys=new File(MyEnvironment.APP_PATH,"sys.log");
				try{
					// "-d" makes logcat dump its buffer and exit, so readLine reaches the end. The
					// filter spec keeps AndroidRuntime errors and verbose BDtN lines and silences
					// every other tag.
					Process mLogcatProc=Runtime.getRuntime().exec(new String[] {"logcat",  "-d", "AndroidRuntime:E BDtN:V *:S"});
					BufferedReader reader=new BufferedReader(new InputStreamReader(mLogcatProc.getInputStream()));
					String data;
					int count=0;
					FileWriter writer=new FileWriter(fileSys,false);
					// The line cap bounds the size of sys.log even when the log buffer is large.
					while(null!=(data=reader.readLine()) && count<10000){
						count++;
						writer.write(data);
						writer.write("\r\n");
					}
					reader.close();
					writer.close();
				}catch(Exception e){
					e.printStackTrace();
				}
				fileSize-=FileIO.copyNew(fileSys, fileSend, 10*1024);
			}
			if(mCheckBox2.isSelected())
				FileIO.copyNew(new File(MyEnvironment.APP_PATH,"log.txt"), fileSend, fileSize);
			
			String result=null;
			// A body is returned only when the file exists and is over 300 bytes. The temporary
			// file is deleted in every case.
			if(fileSend.exists() && fileSend.length()>300)
				result=FileIO.readFile(fileSend.getAbsolutePath(),"utf-8");
			fileSend.delete();
			return result;
		}
	}
}
