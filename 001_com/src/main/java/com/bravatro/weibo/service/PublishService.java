/*
 * Drives a chunked video upload. setup sends an XML description of the recording and returns the
 * post id and upload URL the server assigns. post sends one chunk of bytes to that URL and returns
 * the start index the server expects next, while trace asks for that index again so an upload can
 * resume. pause, cancel and finish report the transfer state for the post id, and publish submits
 * the finished post's visibility, text, sharing and position as a form body.
 */
package com.bravatro.weibo.service;

import com.bravatro.weibo.Const;
import com.bravatro.weibo.SkinDef;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.ServerConst;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.HttpClientManager;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.model.ModelVideo;
import com.bravatro.weibo.model.PublishObject;
import com.bravatro.weibo.video.RecordProfile;

import java.io.File;
import java.net.URLEncoder;

public class PublishService extends AbstractService 
{
	/**
	 * 准备发布，给服务器告知本次发布所有信息
	 * @param param
	 * @return
	 */
	public PublishObject setup(PublishObject param)
	{
		StringBuilder sBuilder = new StringBuilder(ServerConst.PUBLISH_URL)
			.append("VideoSetupService?");
		String urlHead = sBuilder.toString();
		sBuilder.setLength(0);
		// The profile tag carries the recording profile text plus ",len" and the file's size in
		// bytes; live is true for any file type other than 0.
		sBuilder.append(ConstService.XML_HEADER).append("\n")
			.append("<payloads>")
			.append("<client><![CDATA[").append(SkinDef.CLIENT_IDENTIFIER).append("]]></client>")
			.append("<profile>").append(RecordProfile.getRecordProfile(0).toString())
		    .append(",len").append(new File(param.mStorePath).length()).append("</profile>")
			.append("<live>").append(param.mFileType != 0).append("</live>")
			.append("< file><![CDATA[")
			.append(Helper.getUrlTitle(param.mStorePath, true)).append("]]>< /file>")
			.append("<user_id>").append(CacheService.User_Id).append("</user_id>")
			.append("<channel>mix</channel>")
			.append("<video><encode>mp4v</encode><width>352</width><height>288</height></video>")
			.append("<audio><encode>amrnb</encode></audio>")
			.append("</payloads>");
		
		genericService = new GenericService();
		if (genericService.invoke(urlHead, sBuilder.toString(), null)==false) {
			return null;
		}
		String xml = genericService.getXml();
		if (xml ==null) {
			return null;
		}
		PublishObject out = new PublishObject();
		out.mPostId = Helper.getXmlContent(xml, "post_id");
		out.mPostUrl= Helper.getXmlContent(xml, "post_uri");
		// Null is returned on a failed call, a missing response, or when either post_id or
		// post_uri is absent.
		if (out.mPostId==null ||  out.mPostUrl == null) {
			return null;
		}
	    return out;
	}
	/**
	 * 发送一段数据
	 * @param url
	 * @param postId 所有post共用一个id
	 * @param sIndex
	 * @param media 发送内容
	 * @return
	 */
	public int post(String url, String postId, int sIndex, byte[] media)
	{
		// Both are reset so getErrDes reports only this chunk's failure and getXml returns null,
		// since this call bypasses GenericService.
		errDes=null;
		genericService=null;
		StringBuilder sBuilder=new StringBuilder();
		sBuilder.append(url);
		// postId and startindex are joined with '?' or '&' depending on whether the upload URL
		// already has a query.
		if (url.indexOf("?")==-1) {
			sBuilder.append("?");
		}
		else {
			sBuilder.append("&");
		}
		sBuilder.append("post_id=").append(postId).append("&channel=mix")
		.append("&startindex=").append(sIndex);
		
		client = new HttpClientManager();
		client.setPostData(null, media);
		
		// Sent through the raw client, so no token, IMEI or automatic re-login is added.
		String xml = client.requestUrlOnce(sBuilder.toString());

		// Stays -1 when there is no response or startindex is not an integer, in which case the
		// server description becomes errDes.
		int i = -1;
		if (xml!=null)
		{
			String sIdx= Helper.getXmlContent(xml, "startindex");
			if (sIdx != null && Helper.isInteger(sIdx))
			{
				i = Integer.parseInt(sIdx);
			}
			else {
				errDes= Helper.getXmlContent(xml, ConstService.ELE_RET_DES);
			}
			
			if (i<0)
			{
				Logger.e("post url ="+url+",id="+postId+",index="+sIndex);
				Logger.e(xml);
			}
		}
		return i;
	}
	/**
	 * 询问服务器已经访问记录
	 * @param id
	 */
	public int trace(String id)
	{
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ServerConst.PUBLISH_URL)
		.append("VideoTraceService?")
		.append("post_id=").append(id).append("&channel=mix");
		
		genericService = new GenericService();
		if (genericService.invoke(sBuilder.toString(), null, null))
		{
			// Returns the stored start index, or -1 on a failed call or a non-integer value.
			String sIdx = Helper.getXmlContent(genericService.getXml(), "startindex");
			if ( sIdx!=null && Helper.isInteger(sIdx))
			{
				return Integer.parseInt(sIdx);
			}
		}
		return -1;
	}
	
	/**
	 * 本次传输暂停
	 */
	public boolean pause(String id)
	{
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ServerConst.PUBLISH_URL)
		.append("VideoPauseService?")
		.append("post_id=").append(id);
		
		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null, null);
	}
	
	/**
	 * 本次传输取消
	 */
	public boolean cancel(String id)
	{
		Logger.w("cancel tranfer postid="+id);
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ServerConst.PUBLISH_URL)
		.append("VideoCancelService?")
		.append("post_id=").append(id);
		
		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null, null);
	}
	
	
	/**
	 * 通知服务器，创作全部发送完毕
	 * @param id
	 * @param media.
	 * @return
	 */
	public boolean finish(String id, byte[] media) {

		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ServerConst.PUBLISH_URL)
		.append("VideoFinishService?")
		.append("post_id=").append(id).append("&mxlen=")
		.append(Const.DURATION_MAX_NORMAL*60+60)
		;
		
		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null,media);
	}
	
	
	/**
	 * 通知服务器，发布完毕
	 * @param model
	 * @return
	 */
	public boolean publish(String postId,ModelVideo model) {
		if (postId==null) {
			return false;
		}
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL)
		.append("oVideoAction!videoPublish.do?");
		
		String url = sBuilder.toString();
		sBuilder.setLength(0);
		
		// A missing description is sent as "...", and the post id and text are URL-encoded here
		// because the form-body invoke sends content as given.
		sBuilder.append("visibility=").append(model.visibility)
			.append("&des=").append((model.des==null?"...":URLEncoder.encode(model.des)))
			.append("&post_id=").append(URLEncoder.encode(postId))
			.append("&cpId=").append(SkinDef.APP_CP);
	
		
		// Restricted user ids are sent only for visibility 3.
		if (model.visibility==3 && Helper.isNullEmpty(model.restrictUsers)==false) {
			sBuilder.append("&toUserIds=").append(model.restrictUsers);
		}
		
		//支持的同步账号
		//字串=	accountId,accountId
		if (Helper.isNullEmpty(model.syncAccs)==false) {
			sBuilder.append("&account_id=").append(model.syncAccs);
			// 26	短信，需要带上手机号.
			if (model.syncAccs.indexOf("26")!=-1 && model.shareTels!=null) {
				sBuilder.append("&mobiles=").append(model.shareTels);
			}	
		}
		
		if (Helper.isNullEmpty(model.lbsInfo)== false) {
			sBuilder.append("&position=").append(model.lbsInfo);
		}

		sBuilder.append("&clientType=").append(URLEncoder.encode(SkinDef.CLIENT_IDENTIFIER));
		
		genericService=new GenericService();
		// Uses the two-argument invoke, so the parameters travel as a form body with the token or
		// IMEI on the URL.
		return genericService.invoke(url, sBuilder.toString());
	}
}
