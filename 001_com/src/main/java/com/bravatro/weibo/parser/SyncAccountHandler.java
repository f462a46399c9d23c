/*
 * Parses account elements into SyncAccount objects and returns them with bound accounts first.
 * During parsing each account is appended to mList when its closing tag arrives; getValue then
 * filters and reorders that list.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.SyncAccount;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SyncAccountHandler extends DefaultHandler {

	StringBuilder builder = new StringBuilder();
	SyncAccount syncAccount;
	List<SyncAccount> mList = new LinkedList<SyncAccount>();



	/**
	 * Removes accounts whose accoutId exceeds 30, then moves each account whose binded is 1 into
	 * bound, keeping both groups in document order. For example, ids 5 (bound), 40, 7 (unbound)
	 * and 9 (bound) give 5, 9, 7. The removals change mList itself, so a second call works on the
	 * filtered list.
	 */
	public List<SyncAccount> getValue() {
		
		//按照已绑定和未绑定 对账号进行排序
		List<SyncAccount> bound = new LinkedList<SyncAccount>();
		
		for(Iterator<SyncAccount> iter=mList.iterator(); iter.hasNext();){
			SyncAccount syncAccount = iter.next();
			if (syncAccount.accoutId > 30){
				iter.remove();
				continue;
			}
			
			if (syncAccount.binded == 1){
				bound.add(syncAccount);
				iter.remove();
			}
		}
		
		// With nothing bound, the filtered mList itself is returned instead of a new list.
		if (bound.size() == 0)
			return mList;
		bound.addAll(mList);
		return bound;
	
	}

	
	public SyncAccountHandler(){
		
	}


	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		builder.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		if (localName.equals("account")) {
			syncAccount = new SyncAccount();
		}
		builder.setLength(0);

	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if (syncAccount == null)
			return;
		
		if (localName.equals("account_id")) {
			syncAccount.accoutId = Integer.parseInt(builder.toString());
		}else if (localName.equals("account_bind")){
			syncAccount.binded = Integer.parseInt(builder.toString());
		}else if (localName.equals("account_name")){
			syncAccount.accountName = builder.toString();
		}else if (localName.equals("account_flag")){
			syncAccount.flag = builder.toString();
		}else if (localName.equals("account_friends")){
			syncAccount.friendCount = Integer.parseInt(builder.toString());
		}else if (localName.equals("account")){
			this.mList.add(syncAccount);
			syncAccount = null;
		}
	}

}
