/*
 * Builds an image button whose normal and pressed pictures are PNG files loaded from the app's
 * assets. Subclasses supply the two base names, and every constructor leads to the three-argument
 * one, which calls init to load both images into a state list drawable and then makes the button
 * focusable.
 */
package cn.lorrizo.api;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageButton;

import java.io.InputStream;

public abstract class AbstractImageButton extends ImageButton {
	private static final String TAG="AbstractImageButton";
	public AbstractImageButton(Context context) {
		this(context, null);
	}

	public AbstractImageButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AbstractImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// init runs inside the superclass constructor, so a subclass's name getters run before
		// that subclass's own field initializers.
		init(context);
		setFocusable(true);
	}
	
	public void init(Context context) {
		AssetManager assetManager = context.getAssets();
		StateListDrawable stateListDrawable = new StateListDrawable();
		try {
			String imageName = getImageName();
			String nameForOnPressed = getImageNameOfOnPressed();
			Drawable normalDrawable;
			InputStream normalStream = assetManager.open(getImageFile(imageName));
			try {
				normalDrawable = Drawable.createFromStream(normalStream, imageName);
			} finally {
				normalStream.close();
			}
			Drawable pressedDrawable;
			InputStream pressedStream = assetManager.open(getImageFile(nameForOnPressed));
			try {
				pressedDrawable = Drawable.createFromStream(pressedStream,
						nameForOnPressed);
			} finally {
				pressedStream.close();
			}
			// A StateListDrawable picks the first matching entry, so the empty state set, which
			// matches anything, must be added last as the fallback.
			stateListDrawable.addState(PRESSED_ENABLED_STATE_SET,
					pressedDrawable);
			stateListDrawable.addState(FOCUSED_STATE_SET, pressedDrawable);
			stateListDrawable.addState(EMPTY_STATE_SET, normalDrawable);
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
		setImageDrawable(stateListDrawable);
	}
	/**
	 * For example, the base name "close" maps to the asset path "close.png".
	 */
	private String getImageFile(String imageName) {
		return imageName + ".png";
	}

	protected abstract String getImageName();

	protected abstract String getImageNameOfOnPressed();
}
