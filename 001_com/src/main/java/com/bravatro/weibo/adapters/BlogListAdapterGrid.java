/*
 * Shows VBlog covers three per list row: getCount returns the number of rows, and each getView
 * binds cols consecutive items. Each cover is tagged with its flat data index for the shared
 * BlogItemClickListener. Cells past the end of the data are hidden.
 */
package com.bravatro.weibo.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.event.BlogItemClickListener;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.widget.ListBaseAdapter;

public class BlogListAdapterGrid extends ListBaseAdapter<VBlog> {
	BlogItemClickListener mClickListener;
	LoaderService mLoaderService;
	LayoutInflater mInflater;
	Activity mActivity;
	int cols=3;
	public BlogListAdapterGrid(Activity activity) {
		mActivity=activity;
		mInflater=LayoutInflater.from(activity);
		mClickListener=new BlogItemClickListener(this, activity);
		mLoaderService=LoaderService.getService();
	}
	@Override
	public int getCount() {
		// Ceiling division: 7 items give 7/3 = 2 with remainder 1, so 3 rows; 6 items give 2; null
		// data gives 0.
		return mData==null?0:(mData.size()%cols==0?mData.size()/cols:(mData.size()/cols+1));
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder=null;
	    if(convertView==null){
	    	convertView=mInflater.inflate(R.layout.blog_item_grid, null);
			viewHolder=new ViewHolder();
			// Only three ids exist, so cols cannot exceed 3.
			int[] ids={R.id.vprofile0,R.id.vprofile1,R.id.vprofile2};
			viewHolder.vprofiles=new ImageView[cols];
			for(int i=0;i<cols;i++){
				viewHolder.vprofiles[i]=(ImageView) convertView.findViewById(ids[i]);
				viewHolder.vprofiles[i].setOnClickListener(mClickListener);
				ViewGroup.LayoutParams pm=viewHolder.vprofiles[i].getLayoutParams();
				// Height is a quarter of the screen width in integer arithmetic: 1080 gives
				// 1080*240/960 = 270.
				pm.height=(int) (MyEnvironment.ScreenW*240/960);
				viewHolder.vprofiles[i].setLayoutParams(pm);
			}
			convertView.setTag(viewHolder);
	    }else{
	    	viewHolder=(ViewHolder) convertView.getTag();
	    }
	    
		viewHolder.layout_ad=mClickListener.adViewCheck(position, viewHolder.layout_ad, convertView);
	    for(int i=0;i<cols;i++){
	    	// Flat data index: row 2, cell 1 gives 2*3+1 = 7.
	    	int index=position*cols+i;
		    if(index<mData.size()){
		    	VBlog vBlog=getItem(index);
				mLoaderService.drawView(viewHolder.vprofiles[i],0,vBlog);
				// A recycled cell hidden on an earlier short row is shown again here.
				if(viewHolder.vprofiles[i].getVisibility()!=View.VISIBLE)
					viewHolder.vprofiles[i].setVisibility(View.VISIBLE);
				viewHolder.vprofiles[i].setTag(index);
		    }else{
		    	// INVISIBLE rather than GONE keeps the empty cell's space, so a partial last row
		    	// stays aligned.
		    	viewHolder.vprofiles[i].setVisibility(View.INVISIBLE);
		    }
	    }
		
		
		return convertView;
	}

	private class ViewHolder{
		ImageView[] vprofiles;
		View layout_ad;
	}
}
