/*
 * Keeps the editing state of one video: an optional clip range, optional background music, a list
 * of short sounds, and the output file made for each stage. Stages run in the order clip, music,
 * sound. Changing a stage sets mChanged and clears that stage's output path and the paths of later
 * stages, so the is...Changed checks show which stage must be rendered again. The output getters
 * fall back step by step (sound output, then music output, then clip output, then the original),
 * and completeEffect clears the flag once rendering is done.
 */
package com.bravatro.weibo.video;

import com.bravatro.weibo.common.Helper;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class EffectStorage {
	String mVideoOriPath;
	String mVideoClipPath; 
	String mVideoMusicedPath;
	String mVideoSoundedPath;
	EffectAction mActionClip,mActionMusic;
	List<EffectAction> mListSound = new LinkedList<EffectAction>();
	boolean mChanged; 
	
	
	public EffectStorage(String video) {
		mVideoOriPath = video;
	}
	
	public String getOriVideo() {
		return mVideoOriPath;
	}
	
	public String getVideoSuffix() {
		return Helper.getSuffixOfFile(mVideoOriPath);
	}

	
	public boolean isExistEffectSet() {
		// True when music or any sound is set, or when a clip has a nonzero begin or a
		// nonzero end.
		return !(mActionMusic == null && mListSound.size() <= 0) || (mActionClip != null && (mActionClip.begin != 0 || mActionClip.end != 0));
	}
	
	//视频剪切
	public void setEffectClip(EffectAction clip) {
		// A missing old or new clip counts as 0–0. For example, old 1000–5000 and new 1300–5400
		// differ by 300 and 400 ms, so nothing changes. New 1000–5600 differs by 600 at the end,
		// so the clip is replaced.
		int begin=0,end=0,newBegin=0,newEnd=0;
		if (mActionClip != null) {
			begin = mActionClip.begin;
			end = mActionClip.end;
		}
		if (clip != null) {
			newBegin = clip.begin;
			newEnd = clip.end;
		}
		
		//如果时间误差在半秒以内，就认为不需要重新编辑了
		if (Math.abs(newBegin-begin)>500 || Math.abs(newEnd-end)>500) {
			mChanged = true;
			mActionClip = clip;
			mVideoClipPath = null;
			mVideoMusicedPath = null;
			
			// Sounds are placed on the clipped timeline, so a new clip drops all of them.
			resetEffectSound();
		}
	}
	
	public EffectAction getEffectClip() {
		return mActionClip;
	}
	
	public boolean isClipExist() {
		return mVideoClipPath != null;
	}
	
	public boolean isClipChanged() {
		return mChanged && mActionClip != null && mVideoClipPath == null;
	}

	//添加背景音乐
	public void setEffectMusic(EffectAction music) {
		// A music action with an empty mixpath counts as removing the music.
		if (music != null && Helper.isNullEmpty(music.mixpath)) {
			music = null;
		}
		
		if (music != null || mActionMusic != null) {
			// The music is replaced only when it is added, removed, or changes in mixpath or
			// scale. Passing the same track with the same scale keeps the existing action.
			if (mActionMusic == null 
					|| music == null
					|| !mActionMusic.mixpath.equals(music.mixpath)
					|| mActionMusic.scale != music.scale) {
				mChanged = true;
				mActionMusic = music;
			}
		}
		
		// mChanged may already be set by an earlier edit, and then the music and sound outputs
		// are cleared here as well.
		if (mChanged){
			mVideoMusicedPath = null;
			mVideoSoundedPath = null;
		}
	}
	
	//背景音乐比例FG/BG
	public void setEffectMusicScale(int scale) {
		// This changes the held action in place, so the caller's EffectAction object sees the new
		// scale.
		if (mActionMusic != null && mActionMusic.scale != scale) {
			mActionMusic.scale = scale;
			mChanged = true;
			mVideoMusicedPath = null;
			mVideoSoundedPath = null;
		}
	}
	
	public boolean isEffectMusicChanged() {
		return mChanged && mActionMusic != null && mVideoMusicedPath == null;
	}
	
	public EffectAction getEffectMusic() {
		return mActionMusic;
	}
	
	//添加短语音
	public void addEffectSound(EffectAction sound) {
		// The first sound whose range overlaps the new one is replaced, with touching ends
		// counting as overlap. For example, 2000–3000 is replaced by 3000–4000. Any later
		// overlapping sounds stay in the list. sound must be non-null.
		int posEqual=-1,ix=0;
		for (EffectAction action : mListSound) {				
			if (sound.begin <= action.end
					&& sound.end >= action.begin) {
				posEqual = ix;
				break;
			}
			ix++;
		}
		if (posEqual == -1) {
			mListSound.add(sound);
		}
		else {
			mListSound.set(posEqual, sound);
		}
		
		mChanged = true;
		if (mChanged){
			mVideoSoundedPath = null;
		}
	}
	
	/**
	 * Returns the live list, so changes made by the caller bypass mChanged.
	 */
	public List<EffectAction> getEffectSound() {
		return mListSound;
	}
	
	public void resetEffectSound() {
		if (mListSound.size() > 0 ) {
			mListSound.clear();
			mVideoSoundedPath = null;
			
			mChanged = true;
		}
	}
	
	///////////////////////////////////////////////////////////////////
	//视频编辑结果 完成态和中间态
	public boolean isChanged() {
		return mChanged;
	}
	public boolean isExistEffectVideo() {
		String path = getCurEffectVideoPath(); 
		// True only when some stage has produced a file other than the original and that file is
		// on disk.
		return path != null && !path.equals(mVideoOriPath) && new File(path).exists();
	}
	public void completeEffect() {
		mChanged = false;
	}
	public void setVideoClipPath(String path) {
		mVideoClipPath = path;
	}
	public String getVideoClipPath() {
		return (mVideoClipPath!=null ? mVideoClipPath : mVideoOriPath);
	}
	public void setVideoMusicPath(String path) {
		mVideoMusicedPath = path;
	}
	public void setVideoSoundPath(String path) {
		mVideoSoundedPath = path;
	}
	public String getEffectMusicPath() {
		return (mVideoMusicedPath!=null ? mVideoMusicedPath : getVideoClipPath());
	}
	public String getCurEffectVideoPath() {
		return (mVideoSoundedPath!=null ? mVideoSoundedPath : getEffectMusicPath());
	}
	
}
