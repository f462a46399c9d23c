/*
 * Gives a camera's zoom a percentage scale across old and new camera APIs. setParams must be
 * called first: it records whether zoom is supported, the maximum zoom step and, on old APIs, the
 * parameter key to write. setZoomValue then maps 0–100 to a step between 0 and that maximum and
 * applies it to the camera.
 */
package com.bravatro.weibo.common;

import android.hardware.Camera;

import com.bravatro.weibo.config.MyEnvironment;

import java.lang.reflect.Method;

/*  zoom  control 
 * 
 * 
 * */
public class CameraParamExt
{

	Camera.Parameters mCameraParameters;
	public boolean mSupportdZoom;
	/**
	 * Stays 0 when no maximum is found, which makes every zoom request resolve to step 0.
	 */
	int mZoomMax = 0;

	String mZoomKey;
	Method mSetZoomMethod;

	public CameraParamExt()
	{
	}

	public void setParams(Camera.Parameters params)
	{
		mCameraParameters = params;

		// From API level 8 the zoom support and maximum are read through reflection; failures
		// leave mSupportdZoom and mZoomMax unchanged. Older devices fall back to vendor string
		// parameters.
		if (MyEnvironment.API_LEVEL >= 8)
			try
			{
				Method isSupportedMet = Camera.Parameters.class.getMethod("isZoomSupported");
				mSupportdZoom = (Boolean) isSupportedMet.invoke(mCameraParameters);
				Method getMaxMet = Camera.Parameters.class.getMethod("getMaxZoom");
				mZoomMax = (Integer) getMaxMet.invoke(mCameraParameters);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		else
			getSupportedZoomParam();
	}

	/**
	 * 按百分比设置缩放倍率
	 */
	public void setZoomValue(Camera mCamera, int value)
	{
		Camera.Parameters params = mCamera.getParameters();
		if (MyEnvironment.API_LEVEL >= 8)
			try
			{
				if (mSetZoomMethod == null)
					mSetZoomMethod = Camera.Parameters.class.getMethod("setZoom", int.class);
				// Integer division truncates, e.g. value 50 with a maximum of 30 gives 1500 / 100
				// = step 15. The reflected setter is looked up once and cached.
				mSetZoomMethod.invoke(params, value * mZoomMax / 100);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		else
			params.set(mZoomKey, value * mZoomMax / 100);

		mCamera.setParameters(params);
	}

	private void getSupportedZoomParam()
	{
		mSupportdZoom = false;
		// The "taking-picture-zoom" keys are tried first; the "zoom-supported" keys count only if
		// "max-zoom" is an integer and a "zoom" value is present. The key found is the one
		// setZoomValue later writes.
		String sts = mCameraParameters.get("taking-picture-zoom");
		if (sts != null)
		{
			sts = mCameraParameters.get("taking-picture-zoom-max");
			if (sts != null && Helper.isInteger(sts))
			{
				mZoomMax = Integer.parseInt(sts);
				mSupportdZoom = true;
				mZoomKey = "taking-picture-zoom";
			}
		}
		if (!mSupportdZoom)
		{
			sts = mCameraParameters.get("zoom-supported");
			if (sts != null && sts.equalsIgnoreCase("true"))
			{
				sts = mCameraParameters.get("max-zoom");
				if (sts != null && Helper.isInteger(sts))
				{
					mZoomMax = Integer.parseInt(sts);
					if (mCameraParameters.get("zoom") != null)
					{
						mSupportdZoom = true;
						mZoomKey = "zoom";
					}
				}
			}
		}

		return;
	}

}
