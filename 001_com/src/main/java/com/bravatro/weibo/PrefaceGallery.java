/*
 * Shows a four-image intro slideshow with a row of page dots, then opens the main screen or the
 * login choice. Tapping an image advances one page. Tapping the last image, a leftward fling on
 * the last page, or onClick all lead to enter(). With the Help_show_only extra, enter() only
 * closes and Back behaves normally. Otherwise Back is swallowed with a toast, so the user has to
 * go through the slides. The listeners share state through prevPos and flingPos.
 */
package com.bravatro.weibo;

import a.Config;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.user.LoginChoiceAct;
import com.bravatro.weibo.widget.MyGallery;

public class PrefaceGallery extends Activity implements View.OnClickListener{

    int[] mImageIds = {
            R.drawable.i1,
            R.drawable.i2,
            R.drawable.i4,
            R.drawable.i5,
    };
    
    /**
     * Each dot id is indexed by the same position as mImageIds, so both arrays must have the same
     * length.
     */
    int[] mProgersss={
    		R.id.progress1,
    		R.id.progress2,
    		R.id.progress3,
    		R.id.progress4,
    };
    

    
    /**
     * This works because mImageIds is declared above it, so count is 4 when fields initialise.
     */
    int count=mImageIds.length;
    int prevPos=-1;
    /**
     * This holds the selection recorded by the previous fling, not the current one.
     */
    int flingPos=-1;
    boolean help_show_only=false;

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preface_gallery);
        help_show_only=getIntent().getBooleanExtra("Help_show_only", false);
        final Gallery g = (Gallery) findViewById(R.id.gallery);
        g.setSpacing(0);
        g.setUnselectedAlpha(1);
        g.setFadingEdgeLength(0);
        g.setAdapter(new ImageAdapter());
 
        g.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        	@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,long id){
        		// For positions 0 to 2 a tap moves to the next slide. On position 3, the last one,
        		// it enters the app.
        		if (position < (count-1)){
        			g.setSelection(position + 1);
        		}else if (position == (count-1)){
        			enter();
        		}
        	}
        });
        
        g.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,int pos, long arg3) {
				((ImageView)findViewById(mProgersss[pos])).setBackgroundResource(R.drawable.page_gray);
				if(pos-1>=0)
					((ImageView)findViewById(mProgersss[pos-1])).setBackgroundResource(R.drawable.page_black);
				if(pos+1<=(count-1))
					((ImageView)findViewById(mProgersss[pos+1])).setBackgroundResource(R.drawable.page_black);
				prevPos=pos;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}});
        ((MyGallery)g).setOnFlingListener(new MyGallery.OnFlingListener(){
        	@Override
			public void onFling(MotionEvent e1,MotionEvent e2,float velocityX,float velocityY){
        	  	// The check uses the position saved by the previous fling, and e1.x greater than
        	  	// e2.x means the finger moved left. Entering therefore takes a leftward fling that
        	  	// starts while the saved position is the last page.
        	  	if(flingPos==(count-1)&&e1.getX()>e2.getX())
        		  	enter();
				flingPos=g.getSelectedItemPosition();
			}});
        loadContrls();
    }
    
  	public void onClick(View v) {
    	enter();
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
    	boolean handled=false;
    	// Back is consumed only outside help mode. In help mode it falls through to the default
    	// handling, which closes the screen.
    	if(keyCode==KeyEvent.KEYCODE_BACK&&!help_show_only){
			Toast.makeText(PrefaceGallery.this,"试试左右滑动，后点击进入！", Toast.LENGTH_SHORT).show();
			handled=true;
    	}else
			handled=super.onKeyDown(keyCode, event);
    	return handled;
    }
	
	/**
	 * The initial dots match the first selection: dot 0 is gray and the rest are black.
	 */
	private void loadContrls(){
		for(int i=1,j=mProgersss.length;i<j;i++)
			((ImageView)findViewById(mProgersss[i])).setBackgroundResource(R.drawable.page_black);
		((ImageView)findViewById(mProgersss[0])).setBackgroundResource(R.drawable.page_gray);
	}
	private void enter(){
		// When logged in, it opens Config.DEFAULT_INTENT_CLASS; otherwise it opens LoginChoiceAct.
		// In help mode it skips both and just closes.
		if(!help_show_only){
			if(CacheService.logined())
				startActivity(new Intent(this,Config.DEFAULT_INTENT_CLASS));
			else 
				startActivity(new Intent(this, LoginChoiceAct.class));
		}
		finish();
	}

    public class ImageAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return mImageIds.length;
        }
 
        @Override
        public Object getItem(int position) {
            return position;
        }
 
        @Override
        public long getItemId(int position) {
            return position;
        }
 
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new ImageView is built for every call without reusing convertView. FIT_XY
            // stretches each image to fill the gallery.
            ImageView i =new ImageView(PrefaceGallery.this);
            i.setImageResource(mImageIds[position]);
            i.setScaleType(ImageView.ScaleType.FIT_XY);
            i.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
            return i;
        }
    }  
}
