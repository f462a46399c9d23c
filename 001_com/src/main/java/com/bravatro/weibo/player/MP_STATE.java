/*
 * Lists six player states from idle to error; the notes after the enum say when a MediaPlayer
 * enters each one.
 */
package com.bravatro.weibo.player;

public enum MP_STATE {
	STATE_IDLE,
	STATE_PREPARED,
	STATE_STARTED,
	STATE_PAUSED,
	STATE_COMPLETED,
	STATE_ERR, };
// IDLE:当一个MediaPlayer对象刚刚创建，或者调用reset方法以后，就处于这个状态。
//PREPARED:当一个MediaPlayer对象调用prepare方法后，顺利进入此状态，这个状态核心事件就是准备完毕。
//STARTED:当前MediaPlayer正在播放多媒体文件，即mediaPlayer.start()。
//PAUSED:当前MediaPlayer已暂停播放，即mediaPlayer.pause()。
//COMPLETE:当MediaPlayer播放到多媒体文件的结尾时，就会处于这个状态。
//ERROR:当由于未知原因，MediaPlayer播放出错时，就会进入这种状态。
