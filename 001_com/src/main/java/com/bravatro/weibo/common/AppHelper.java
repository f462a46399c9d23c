/*
 * Static helpers shared by the app's screens: they style list and scroll views, hide the soft
 * keyboard, query contacts and the media store, convert units, and launch the web, detail,
 * comment, relay, letter and player screens. Several launchers hand objects to the next screen by
 * storing them in CacheService under string keys just before startActivity, rather than putting
 * them in the Intent. Network-dependent actions go through checkNetWork; a nonzero result from it
 * stops runMedia, and it may open the system network settings through openNetSetAction. Playback
 * goes to PlayerFullAct, either from startPlayer with an annotated stream URL or from runFile and
 * runMedia for local or remote files.
 */
package com.bravatro.weibo.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.bravatro.weibo.LetterAct;
import com.bravatro.weibo.R;
import com.bravatro.weibo.SkinDef;
import com.bravatro.weibo.WebviewAct;
import com.bravatro.weibo.blog.BlogCommentAct;
import com.bravatro.weibo.blog.BlogDetailAct;
import com.bravatro.weibo.blog.BlogRelayAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.config.Define;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.NetManager;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.AdItem;
import com.bravatro.weibo.model.Comment;
import com.bravatro.weibo.model.Letter;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.player.PlayItemInfo;
import com.bravatro.weibo.player.PlayerFullAct;
import com.bravatro.weibo.user.GuestRegistAct;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class AppHelper
{


	/** 旋转图片 */
	public static void RoateImage(int resID, float fRoationAngle, ImageView target)
	{
		Matrix m = new Matrix();
		m.setRotate(fRoationAngle); // rotationAngle为图片需要旋转的角度
		Bitmap b = BitmapFactory.decodeResource(target.getResources(), resID);
		// createBitmap can hand back the source bitmap itself when no new one is needed, so the
		// source is recycled only when a distinct copy was made; recycling it otherwise would free
		// the bitmap now shown by target.
		Bitmap nb = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
		target.setImageBitmap(nb);
		if (nb != b)
			b.recycle();
	}
	public static void defalutListView(ListView lv)
	{
		if (lv != null)
		{
			lv.setDivider(MyEnvironment.getDrawable(R.drawable.list_divider));// 分割线
			lv.setBackgroundColor(MyEnvironment.getColor(R.color.list_bg));
			lv.setSelector(MyEnvironment.getDrawable(R.drawable.list_item_selector));

			if (MyEnvironment.API_LEVEL >= 9)
			{
				try
				{
					// The overscroll methods are looked up by reflection because they only exist
					// from API level 9; any lookup or invoke failure is printed and ignored,
					// leaving the list with the styling already applied above.
					Method setOverScrollMode = ListView.class.getMethod("setOverScrollMode", int.class);
					setOverScrollMode.invoke(lv, View.OVER_SCROLL_NEVER);

					Method setOverscrollFooter = ListView.class.getMethod("setOverscrollFooter", Drawable.class);
					// The null is wrapped in an Object array so invoke receives one null argument,
					// which clears the footer drawable, instead of a null varargs array.
					setOverscrollFooter.invoke(lv, new Object[] { null });
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	public static void closeOverScrollMode(ScrollView view)
	{
		if (view != null)
		{
			if (MyEnvironment.API_LEVEL >= 9)
			{
				try
				{
					Method setOverScrollMode = ScrollView.class.getMethod("setOverScrollMode", int.class);
					setOverScrollMode.invoke(view, View.OVER_SCROLL_NEVER);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	static public void hideSoftInput(Activity ac, IBinder token)
	{
		InputMethodManager imm = (InputMethodManager) ac.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/** 获取联系人列表  联系人名称+电话号码.*/
	public static List<String> getContacts(Context context)
	{
		// 得到ContentResolver对象
		ContentResolver cr = context.getContentResolver(); // 取得电话本中开始一项的光标
		Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER }, null, null,
				null);

		String[] Com_PhoneNumber = new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER };
		// Returns null, not an empty list, when the contacts provider gives no cursor.
		if (cursor == null)
		{
			return null;
		}
		List<String> list = new ArrayList<String>(50);

		while (cursor.moveToNext())
		{
			String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
			String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			int nPhoneCount = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

			// 无名称 or no telephone
			if (name == null || name.length() == 0 || nPhoneCount < 1)
				continue;

			// 查询该联系人的电话号码
			Cursor phone = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, Com_PhoneNumber, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId, null, null);
			if (phone != null)
			{
				while (phone.moveToNext())
				{
					String strPhoneNumber = phone.getString(0);
					if (strPhoneNumber != null)
					{
						// Numbers shorter than 11 characters are dropped. Only an 11-character
						// number starting with '1' is kept, e.g. "+8613812345678" loses "+86" to
						// become "13812345678" and is stored as the trimmed name followed directly
						// by the digits. trim only strips outer whitespace, so a longer number
						// with inner spaces or dashes is not kept.
						if (strPhoneNumber.length() < 11) // comm error  not list
							continue;
						if (strPhoneNumber.charAt(0) == '+')
							strPhoneNumber = strPhoneNumber.replace("+86", "");
						if (strPhoneNumber.length() > 11)
							strPhoneNumber = strPhoneNumber.trim();
						if (strPhoneNumber.length() == 11 && strPhoneNumber.charAt(0) == '1')
						{
							StringBuilder sb = new StringBuilder();
							sb.append(name.trim());
							sb.append(strPhoneNumber);
							list.add(sb.toString());
							continue;
						}

					}
				}
				phone.close();
			}

		}

		cursor.close();
		// Sorted with a Chinese-locale collator, so entries order by the name prefix as the locale
		// collates it rather than by raw char codes.
		Collections.sort(list, Collator.getInstance(Locale.CHINESE));
		return list;
	}

	public static int getMediaID(Context context, String imagePath)
	{
		String[] projection = { MediaStore.Video.Media._ID };
		String selection = MediaStore.Video.Media.DATA + "=?";
		String[] selectionArgs = { imagePath };
		// Stays -1 when the provider returns no cursor or no row matches the file path; otherwise
		// it is the first matching row's ID.
		int nID = -1;
		Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
		if (cursor != null)
		{
			if (cursor.moveToNext())
				nID = cursor.getInt(0); // get first columns data
			cursor.close();
		}
		return nID;
	}

	/**
	 * Measures a view that has not been laid out yet, e.g. to learn its natural height before
	 * adding it. A missing LayoutParams is treated as MATCH_PARENT by WRAP_CONTENT.
	 */
	public static void measureView(View child)
	{

		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null)
		{
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		// A parent spec of 0 is UNSPECIFIED with size 0, so a fixed positive width is measured
		// exactly and MATCH_PARENT or WRAP_CONTENT leave the width unbounded.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		// Only a positive fixed height is enforced; MATCH_PARENT and WRAP_CONTENT are negative
		// constants and fall to UNSPECIFIED, letting the view report its own height.
		if (lpHeight > 0)
		{
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight, View.MeasureSpec.EXACTLY);
		} else
		{
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);

	}

	/** 检测登陆权限,游客登陆会弹出登陆页面. */
	static public boolean checkGuestPermission(Activity ac)
	{
		boolean bRight = true;
		// For a guest login this opens the registration screen and returns false, so callers
		// should abandon the guarded action; otherwise it returns true and does nothing.
		if (Prefers.getPrefers().isGuestLogin())
		{
			ac.startActivity(new Intent(ac, GuestRegistAct.class));
			bRight = false;
			ac.overridePendingTransition(android.R.anim.slide_in_left, 0);
		}
		return bRight;
	}

	/** 单位 转换 dip --> px */
	static public int dip2px(float dipValue)
	{
		// Adding 0.5 before truncation rounds half up for positive values, e.g. 11 dip at density
		// 1.5 gives 16.5 + 0.5 = 17 px.
		return (int) (dipValue * MyEnvironment.Density + 0.5f); // 四舍五入法
	}

	/** 单位 转换 px --> dip */
	static public int px2dip(float pxValue)
	{
		return (int) (pxValue / MyEnvironment.Density + 0.5f);// 四舍五入法
	}

	/*** 通过google服务根据当前经纬度刷新所在地址. */
	public static void refreshLocation(Context context)
	{
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm != null)
		{
			Location location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location != null)
			{

				// Looks up an address for the last network-provider fix; nothing happens if there
				// is no location manager or no cached location.
				String url = String.format("http://ditu.google.cn/maps/geo?output=csv&key=abcdef&q=%s,%s", location.getLatitude(), location.getLongitude());

				HttpClientManager hm = new HttpClientManager();
				String content = hm.requestUrl(url);
				if (content != null)
				{
					String[] retList = content.split(",");
					// The reply is read as comma-separated fields: the first must be "200" and the
					// third, with its quotes removed, is saved as the address under preference key
					// "1". Shorter or failed replies leave the stored value unchanged.
					if (retList.length > 2 && "200".equals(retList[0]))
					{
						String addr = retList[2].replace("\"", "");
						Prefers.getPrefers().setValue("1", addr);
					}
				}
			}
		}
	}

	/** 网络链接状态检测 */
	static public int checkNetWork(final Context context)
	{
		// The status is returned unchanged to callers: 1 only shows a toast, 2 prompts the user to
		// enable a network, and any other value shows nothing. runMedia proceeds only on 0.
		int nStatus = NetManager.checkNetState();

		// 连接中
		if (nStatus == 1)
		{
			Toast.makeText(context, "网络连接中...,请稍后重试!", Toast.LENGTH_LONG).show();
		} else
		// 接入网络
		if (nStatus == 2)
		{
			// On OMS builds the network is adjusted directly with APN 0; otherwise the user is
			// sent to the wireless settings page from a dialog.
			if (MyEnvironment.BE_OMS)
				openNetSetAction(context, null, 0);
			else
				new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert).setTitle("网络提示:").setMessage("当前需要网络接入,请启用移动网络或无线局域网络！")
						.setPositiveButton("检查设置", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								openNetSetAction(context, Settings.ACTION_WIRELESS_SETTINGS, 0);
							}
						}).setNegativeButton("取消", null).show();
		}
		return nStatus;
	}

	static public void detailAd(AdItem ad, Activity ac)
	{
		// Ads without a URL are ignored; the topic and topic ID travel with the URL to WebviewAct.
		if (ad != null && ad.url != null)
		{
			Intent intent = new Intent(ac, WebviewAct.class).putExtra("Url", ad.url);
			intent.putExtra("Topic", ad.topic).putExtra("TopicID", ad.topicID);
			ac.startActivity(intent);
		}
	}
 
 
	public static void sendWX(Context context, VBlog vb)
	{
		if (vb == null)
			return;

		// For a relayed post the title, author and time come from the source post in blogSrc,
		// while the video URL and thumbnail are still taken from vb itself.
		VBlog blog = vb.blogSrc == null ? vb : vb.blogSrc;
		String WX_APP_ID = "YOUR_WX_APP_ID";
		IWXAPI api = WXAPIFactory.createWXAPI(context, WX_APP_ID);
		
		// When WeChat is missing only a toast is shown; registerApp is called before each send.
		if (!api.isWXAppInstalled())
			Toast.makeText(context, "您还没有安装微信客户端，快去下载吧！", Toast.LENGTH_SHORT).show();
		else
		{
			api.registerApp(WX_APP_ID);

			WXVideoObject video = new WXVideoObject();
			video.videoUrl = vb.videoUrl;

			WXMediaMessage msg = new WXMediaMessage(video);
			msg.title = blog.des;
			msg.description = new StringBuilder(String.valueOf(blog.nickName)).append("\n").append(Helper.getDate(blog.timeAt)).toString();

			Bitmap image = LoaderService.getService().getBitmap(vb);
			msg.setThumbImage(image);

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The millisecond timestamp makes each request's transaction string distinct.
			req.transaction = "video" + System.currentTimeMillis();
			req.message = msg;
			api.sendReq(req);
		}

	}

	public static void letterSB(long uid, String vName, Activity ac)
	{
		Letter curL = new Letter();
		curL.nickName = vName;
		curL.uid = uid;

		// The target user is handed to LetterAct through CacheService under "LetterGroup" rather
		// than in the Intent.
		CacheService.set("LetterGroup", curL);
		ac.startActivity(new Intent(ac, LetterAct.class));
	}

	public static void commentReply(Comment c, Activity ac, ListBaseAdapter<?> adapter)
	{
		Intent intent = new Intent(ac, BlogCommentAct.class).putExtra("VBlogId", c.vid); // blog  id
		// Pre-fills the reply as "//@nick:text" quoting the comment; the list adapter is parked in
		// CacheService under "CommentAdapter" for the comment screen.
		intent.putExtra("Content", new StringBuilder().append("//@").append(c.nickName).append(":").append(c.txt).toString());
		intent.putExtra("RepliedComment", c.commentId); // reply id
		CacheService.set("CommentAdapter", adapter);
		ac.startActivity(intent);
	}
	
	/** 转发视频, 非公开视频不可转发. */
	public static boolean relayBlog(Activity ac, VBlog blog)
	{
		// Only posts with VISIBILITY_ALL can be relayed; for others a toast is shown and false is
		// returned without starting anything.
		if(blog.visibility != VBlog.VISIBILITY_ALL)
		{
			Toast.makeText(ac, "非公开视频不可转发！", Toast.LENGTH_SHORT).show();
			return false;
		}
		Intent intent = new Intent(ac, BlogRelayAct.class);
		intent.putExtra("VBlogId", blog.vId);
		// The "//@nick:text" quote is only added when this post is itself a relay, so the
		// relayer's own text is kept in the chain; a null description becomes empty text.
		if (blog.blogSrc != null)
			intent.putExtra("Content", new StringBuilder().append("//@").append(blog.nickName).append(":").append(blog.des == null ? "" : blog.des).toString());

		ac.startActivity(intent);
		return true;
	}

	/** 视频详情. */
	public static void detailBlog(VBlog nb, Adapter adapter, Activity ac)
	{
		// Posts with a visibility of 4 or more are silently not opened; otherwise the post and
		// adapter are passed through CacheService.
		if (nb.visibility < 4)
		{
			CacheService.set(VBlog.class.getSimpleName(), nb);
			CacheService.set("AdapterHome", adapter);
			ac.startActivity(new Intent(ac, BlogDetailAct.class));
		}
	}

	public static void startPlayer(VBlog blog, Activity ac)
	{
		if (null == blog || null == blog.videoUrl || blog.videoUrl.length() == 0)
		{
			Toast.makeText(ac, "源视频已删除或取消公开权限.", Toast.LENGTH_LONG).show();
			return;
		}

		String url = blog.videoUrl;

		if (url.indexOf("?") == -1)
			url += "?";
		// 播放地址 直交 .M3U8 地址!
		if (url.indexOf(".m3u8?") == -1)
		{
			if (!url.endsWith("client="))
				url = url + "&client=";
			url = url + URLEncoder.encode(SkinDef.CLIENT_IDENTIFIER);

			NetManager.checkNetWork();
			String netDes = NetManager.getTelNetWrokType().toLowerCase();
			// Any network type other than wifi or 3g is reported as 2g.
			if (!netDes.equals("wifi") && !netDes.equals("3g"))
				netDes = "2g";
			url = url + "&net=" + netDes;

			if (CacheService.User_token != null)
			{
				url += "&user_tocken=";
				url += CacheService.User_token;
			}
			url += "&imei=" + URLEncoder.encode(SkinDef.IMEI);
		}

		// The title comes from the source post of a relay and is cut by Helper.getStartSub with a
		// limit of 20; a null result becomes an empty title.
		String title = Helper.getStartSub(20, blog.blogSrc == null ? blog.des : blog.blogSrc.des);

		PlayItemInfo info = new PlayItemInfo(new StringBuilder().append(title == null ? "" : title).toString(), url);
		Intent myIntent = new Intent(ac, PlayerFullAct.class).putExtras(info.getBundle());
		if (blog.rotate != 0)
			myIntent.putExtra("Rotate", blog.rotate);
		ac.startActivity(myIntent);
	};

	/**
	 * Starts the activity, printing and dropping ActivityNotFoundException so a missing handler
	 * does not crash the caller.
	 */
	static public void startActivity(final Intent intent, final Context context)
	{
		try
		{
			context.startActivity(intent);
		} catch (ActivityNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	/** 网络设置进行切换  系统设置. */
	public static void openNetSetAction(Context context, String actString, int nDestApn)
	{
		// On OMS builds only nDestApn is used and actString is ignored; on other builds only
		// actString is used, and a failed launch asks the user to check settings by hand.
		if (MyEnvironment.BE_OMS)
		{
			NetManager.adjustNetwork(nDestApn);
			Toast.makeText(context, "正在进行网络配置,请稍候进行操作", Toast.LENGTH_LONG).show();
		} else
		{
			try
			{
				Intent intent = new Intent(actString);
				context.startActivity(intent);
			} catch (ActivityNotFoundException e)
			{
				Toast.makeText(context, "请手动检查网络及配置!", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
	}

	public void runFile(Activity curActivity, File aFile)
	{
		if (!aFile.exists())
		{
			Toast.makeText(curActivity, "目标文件不存在!", Toast.LENGTH_SHORT).show();
			return;
		}

		String ext = Helper.getUrlSuffix(aFile.getName());
		if (ext != null)
		{
			// 不区分大小写
			ext = ext.toLowerCase();
			// The extension plus ";" is searched in this list, so "mp4" matches "mp4;" and such
			// files go to the in-app player instead of an external viewer.
			String isVideo = "fun;mp4;3gp;mp3;";
			if (isVideo.indexOf(ext + ";") != -1) // media
			{
				PlayItemInfo info = new PlayItemInfo(Helper.getUrlTitle(aFile.getName(), true), aFile.getAbsolutePath());
				runMedia(curActivity, info);
				return;
			}

			int found = Define.FILE_ENDING.indexOf(ext);
			if (found == -1)
			{
				Toast.makeText(curActivity, "不支持的文件类型!", Toast.LENGTH_SHORT).show();
				return;
			}
			// The character offset is turned into an index into FILE_ENDING_MIMETYPE by dividing
			// by 5, which relies on each ending in FILE_ENDING taking five characters, e.g. offset
			// 10 gives index 2. Out-of-range indexes return silently.
			found = found / 5;
			if (found >= Define.FILE_ENDING_MIMETYPE.length)
				return;
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(aFile), Define.FILE_ENDING_MIMETYPE[found]);
			try
			{
				curActivity.startActivity(intent);
			} catch (ActivityNotFoundException e)
			{
				Toast.makeText(curActivity, "没有可用程序打开当前文件类型!", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
	}

	 // 获得播放时长- 毫秒
     static public int getDuration(String videoPath){
            Logger.d("getDuration="+videoPath);
           // Prepares a player just to read the length in milliseconds; it is released in finally,
           // also after a successful return. Any failure gives 0.
           MediaPlayer 	mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try { 
                mediaPlayer.setDataSource(videoPath);
            	mediaPlayer.prepare(); //播放准备
             
             return  mediaPlayer.getDuration();
            } catch (Exception e) 
            {
                  e.printStackTrace();
            }finally{
            	mediaPlayer.release();
            }
          return 0;
	}
	
	public void runMedia(final Activity curActivity, PlayItemInfo myMedia)
	{
		if (!myMedia.isValid())
			return;

		Intent myIntent;

		String url = myMedia.getUrl();
		// Only remote URLs need a usable network; checkNetWork has already shown a toast or prompt
		// when it returns nonzero.
		if (Helper.isNetFile(url))
		{
			if (AppHelper.checkNetWork(curActivity) != 0)
				return;
		}

		// 移动网络 RTSP
		if (NetManager.isWapNet() && Helper.getUrlProtocol(url).equals("rtsp:"))
		{
			// RTSP over a WAP connection stops here with a dialog offering the APN settings,
			// passing APN 2 for the OMS path.
			new AlertDialog.Builder(curActivity).setIcon(android.R.drawable.ic_dialog_alert).setTitle("网络提示:").setMessage("当前媒体文件为Rtsp类型需要  wifi或手机net 网络,请设置！")
					.setPositiveButton("网络设置", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							openNetSetAction(curActivity, Settings.ACTION_APN_SETTINGS, 2);
						}
					}).setNegativeButton("取消", null).show();
			return;
		}

		myIntent = new Intent(curActivity, PlayerFullAct.class);
		myIntent.putExtras(myMedia.getBundle());

		curActivity.startActivity(myIntent);

	}
}
