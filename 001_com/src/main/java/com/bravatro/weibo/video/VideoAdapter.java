package com.bravatro.weibo.video;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.model.ModelVideo;
import com.bravatro.weibo.widget.ListBaseAdapter;

/**
 * One row per local video: thumbnail, name, duration and size, date and publish state.
 */
public class VideoAdapter extends ListBaseAdapter<ModelVideo> {

	static final String[] RELEASE_DES = { "未发布", "发布中", "已发布", "发布失败" };
	LoaderService mLoaderService = LoaderService.getService();
	LayoutInflater mInflater;

	public VideoAdapter(Activity act, LayoutInflater inflater) {
		mInflater = inflater;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderVideo holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.local_video_item, null);
			holder = new ViewHolderVideo();
			holder.videoProfile = (ImageView) convertView.findViewById(R.id.video_profile);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.des = (TextView) convertView.findViewById(R.id.des);
			holder.status = (TextView) convertView.findViewById(R.id.status);
			convertView.setTag(holder);
		} else
			holder = (ViewHolderVideo) convertView.getTag();

		ModelVideo video = getItem(position);
		holder.title.setText(video.name);
		// duration is in ms, e.g. 65000 and 1572864 bytes give "01:05  1.5MB"; a video made in the
		// editor has no duration yet
		holder.des.setText((video.duration > 0 ? Helper.getDurationFormat(video.duration / 1000) + "  " : "")
				+ Helper.getSize(video.length) + "  " + Helper.getTimeDes(video.timeAt));
		// -1 (not in Video_Table yet) reads as not published
		holder.status.setText(RELEASE_DES[Math.max(0, Math.min(3, video.releaseStatus))]);
		mLoaderService.drawView(holder.videoProfile, video);
		return convertView;
	}

	private class ViewHolderVideo {
		ImageView videoProfile;
		TextView title, des, status;
	}
}
