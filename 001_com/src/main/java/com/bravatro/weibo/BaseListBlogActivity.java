/*
 * Shows blog entries in one of four styles (big image, weibo, square, grid), each with its own
 * adapter, and cycles through them when the relist button is tapped. The chosen style is saved in
 * preferences under a key picked by whether the layout has a title view, and is restored in
 * onCreate. A style change swaps the adapter but carries over the items already loaded. Playback
 * is released on pause.
 */
package com.bravatro.weibo;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.bravatro.weibo.adapters.BlogListAdapterBig;
import com.bravatro.weibo.adapters.BlogListAdapterGrid;
import com.bravatro.weibo.adapters.BlogListAdapterSquare;
import com.bravatro.weibo.adapters.BlogListAdapterWeibo;
import com.bravatro.weibo.clientService.LoadImgHandler;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.player.PlayerInner;
import com.bravatro.weibo.widget.ListBaseAdapter;

import java.util.List;

/** 记录动态条目显示逻辑(大图、微博、方块、网格) */
public class BaseListBlogActivity extends ListActivity
{
    /**
     * Icons are indexed by style index, so their order must match the STYLE_INDEX constants.
     */
    static final int[]       STYLE_ICOS   =
            {R.drawable.relist_big, R.drawable.relist_vb, R.drawable.relist_square,R.drawable.relist_grid};
    public static final int  STYLE_INDEX_BIG  = 0;
    public static final int  STYLE_INDEX_VB = 1;
    public static final int  STYLE_INDEX_SQUARE = 2;
    public static final int  STYLE_INDEX_GRID = 3;
    
    ListBaseAdapter<VBlog>  mAdapter;
    LoadImgHandler      mImgHandler = LoadImgHandler.get();

    int                 mStyleIndex;
    ImageView           mRelistButton;
    boolean             mHome;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Layouts with a title view use the "Style" key with a big default; others use "StyleHot"
        // with a square default. One is subtracted because switchBlogStyle increments first: the
        // big default 0 becomes -1 and then 0.
        mHome = (null != findViewById(R.id.layout_title));
        if (mHome)
            mStyleIndex = Prefers.getPrefers().getValue("Style", STYLE_INDEX_BIG) - 1;
        else
            mStyleIndex = Prefers.getPrefers().getValue("StyleHot", STYLE_INDEX_SQUARE) - 1;

        mRelistButton = (ImageView) (findViewById(R.id.relist));
        mRelistButton.setOnClickListener(new ClickListener());

        switchBlogStyle();
    }

    @Override
    protected void onPause()
    {
        // Releases the shared player before the screen goes to the background.
        PlayerInner.getThis().release();
        super.onPause();
    }

    /** 处理listview cell点击进入具体动态。 */
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // The adapter item is read at position - 1, so list position 1 opens adapter item 0.
        AppHelper.detailBlog(  mAdapter.getItem(position - 1),mAdapter, this);
    }

    /** 点击按钮，切换当前动态显示风格:大图、微博、方块、网格。 */
    private void switchBlogStyle()
    {
        List<VBlog> lsData = null;
        if (mAdapter != null)
        {
            lsData = mAdapter.getListItems();// 保留当前条目，换风格后重新设置。
        }
        // Cycles 0 big, 1 weibo, 2 square, 3 grid, then back to 0.
        mStyleIndex = (++mStyleIndex) % 4;
        if (mStyleIndex == STYLE_INDEX_VB)
            mAdapter = new BlogListAdapterWeibo(this);
        else if(mStyleIndex == STYLE_INDEX_GRID)
            mAdapter = new BlogListAdapterGrid(this);
        else if(mStyleIndex == STYLE_INDEX_BIG)
            mAdapter = new BlogListAdapterBig(this);
        else
            mAdapter = new BlogListAdapterSquare(this);

        // Grid drops the list divider; the other styles put it back only if it was removed.
        if(mStyleIndex ==STYLE_INDEX_GRID)
            getListView().setDivider(null);
        else if(getListView().getDivider()==null)
            getListView().setDivider(MyEnvironment.getDrawable(R.drawable.list_divider));

        mAdapter.setView(getListView(), null, null);
        mRelistButton.setImageResource(STYLE_ICOS[mStyleIndex]);
        // The new index is saved so the next onCreate restores this same style.
        Prefers.getPrefers().setValue(
                mHome ? "Style" : "StyleHot",
                        String.valueOf(mStyleIndex));

        mAdapter.setListItems(lsData);
        this.setListAdapter(mAdapter);
        // On first creation lsData is null and no refresh is requested; later switches redraw the
        // carried-over items in the new style.
        if (lsData != null)
        {
            mAdapter.notifyGetDataFinished(R.id.refresh);// 按新风格刷新一遍列表。
        }
    }

    private class ClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            if (v.getId() == R.id.relist)
            {// 切换显示风格。
                switchBlogStyle();
            }
        }
    }
}
