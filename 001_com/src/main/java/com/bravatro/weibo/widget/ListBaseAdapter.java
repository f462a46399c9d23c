/*
 * Base list adapter that holds rows in mData and tracks paging: a page of 12 or more items, while
 * mShouldMore allows it, marks that more may be loaded and counts pages. Subclasses supply
 * getView, since the base returns null. A caller binds the ListView and footer with setView, then
 * brackets each load with notifyGetDataStart and notifyGetDataFinished, which update the footer,
 * tell a PullRefreshListView the load ended, toggle the scroll bar and reset the selection.
 */
package com.bravatro.weibo.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 模块的列表显示类
 * 
 */
public abstract class ListBaseAdapter<E>  extends BaseAdapter {

	protected List<E> mData = new LinkedList<E>(); // 列表的数据
	boolean mMore;
	boolean mShouldMore = true;
	int mHeadValid = 0;
	int mPageCount;
	TextView mFootDes;
	ListView mListView;
	Map<Integer,View> mMapView;
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	public void setListItems(List<?> ls) {
		if(ls!=null){
			// The given list becomes the data itself through an unchecked cast, so later adds also
			// change the caller's list.
			mData =(List<E>)ls;
		}else{
			mData.clear();
		}
		
		// A first page of 12 or more items sets mMore and restarts the page count at 1; fewer
		// items mean there is nothing more to load.
		if (mData.size()>=12 && mShouldMore) {
			mMore = true;
			mPageCount = 1;
		}else{
			mMore = false;
		}
		
		if(mMapView!=null)
			mMapView.clear();
		
	}
	
	public void addItems(List<?> ls) {
		// A null or empty page ends paging without touching the data; after a set and two full
		// adds, mPageCount is 3.
		if (ls==null || ls.size() == 0) {
			mMore = false;
		} else {
			List<E> tmp = (List<E>)ls;
			mData.addAll(tmp);
			if (tmp.size() >= 12 && mShouldMore) {
				mMore = true;
				mPageCount++;
			} else {
				mMore = false;
			}
		}
	}

	public void addItem(E object){
		mData.add(object);
	}
	
	public void addItem(int location,E object){
		mData.add(location,object);
	}
	
	public void setView(int pos,View view){
		if(mMapView==null)
			mMapView=new HashMap<Integer,View>();
		mMapView.put(pos,view);
	}

	public ListView getListView(){
		return mListView;
	}
	
	public View getView(int pos){
		return mMapView !=null ? mMapView.get(pos):null;
	}
	
	public boolean isHasMore() {
		return mMore;
	}

	public void setShouldMore(boolean more) {
		mShouldMore = more;
	}
	
	public void setHeadValidCount(int count){
		mHeadValid = count;
	}
	/**
	 * binds the list view and the footer description view
	 * 
	 * @param listView
	 * @param footView
	 * @param headView
	 */
	public void setView(ListView listView, View footView, View headView){
		
		mListView = listView;
		mListView.setFooterDividersEnabled(false);
		if(footView!=null)
			mFootDes = (TextView) footView.findViewById(R.id.foot_des);
	}
	
	public void notifyGetDataStart(int viewSrc){
		if(viewSrc==R.id.footview && mFootDes != null){
			mFootDes.setText(R.string.pull_to_refresh_refreshing_label);
		}
	}
	
	public void notifyGetDataFinished(int viewSrc){
		
		if(mFootDes != null){
			if(mMore){
				if(mFootDes.getVisibility()!=View.VISIBLE){
					mFootDes.setVisibility(View.VISIBLE);
					mListView.setFooterDividersEnabled(true);
				}
			}else{
				if(mFootDes.getVisibility()==View.VISIBLE){
					mFootDes.setVisibility(View.GONE);
					mListView.setFooterDividersEnabled(false);
				}
			}
			// The footer text goes back to the "more" string whenever the footer stays visible.
			if(mFootDes.getVisibility()==View.VISIBLE){
				mFootDes.setText(R.string.footer_more);
			}
		}
		if(mListView!=null){
			if(mListView instanceof PullRefreshListView){
				((PullRefreshListView) mListView).onOutterTaskComplete(viewSrc, mMore);
			}
			// The scroll bar shows only with more than 12 rows.
			if(getCount()>12){
				mListView.setVerticalScrollBarEnabled(true);
			}else{
				mListView.setVerticalScrollBarEnabled(false);
			}
			if(viewSrc != R.id.footview){
				// Loads not started from the footer select headerViewsCount minus mHeadValid; for
				// example, 2 headers with mHeadValid 1 select position 1.
				mListView.setSelection(mListView.getHeaderViewsCount() - mHeadValid);
			}
		}
	}

	public List<E> getListItems() {
		return mData;
	}
	
	public int getPageCount(){
		return mPageCount ;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	public int getDataSize() {
		return mData.size();
	}

	@Override
	public E getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void removeItem(int position) {
		// Positions at or past the end are ignored.
		if (position < mData.size()) {
			mData.remove(position);
		}
	}

	public void removeItem(E item) {
		mData.remove(item);
	}

	public void removeAllItem(Object item) {
		// This removes every equal element, since remove deletes one per call and returns false
		// once none is left.
		while(mData.remove(item)){
			
		}
	}

	public void clear() {
		mData.clear();
	}
}
