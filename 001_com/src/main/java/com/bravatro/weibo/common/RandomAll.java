/*
 * Each round shuffles 0..size-1 with Fisher-Yates and returns one index per call, so no index
 * repeats within a round.
 */
package com.bravatro.weibo.common;

import java.util.Random;

/**
 * 随机遍历: 每轮把[0,size)全部取一遍再重新洗牌; size变化时重新开始.
 */
public class RandomAll {
	Random mRandom = new Random();
	int[] mOrder;
	int mIndex;

	public int getNext(int size) {
		// size must be at least 1; with 0 the array read below throws.
		if (mOrder == null || mOrder.length != size) {
			mOrder = new int[size];
			for (int i = 0; i < size; i++)
				mOrder[i] = i;
			// Setting mIndex to size forces a shuffle at the check below.
			mIndex = size;
		}
		if (mIndex >= size) {
			for (int i = size - 1; i > 0; i--) {
				int j = mRandom.nextInt(i + 1);
				int t = mOrder[i];
				mOrder[i] = mOrder[j];
				mOrder[j] = t;
			}
			mIndex = 0;
		}
		return mOrder[mIndex++];
	}
}
