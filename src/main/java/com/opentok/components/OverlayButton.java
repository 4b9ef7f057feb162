/*
 * An image button that, after configOverlayButton gives it a type and a listener, reports each
 * click to that listener with its type. The mute type also flips a mute flag and swaps its icon
 * before reporting. configOverlayButton must run before any click, since the click handler reads
 * the type and the delegate it stores.
 */
package com.opentok.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.opentok.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OverlayButton extends ImageButton{
	private static Logger logger = LoggerFactory.getLogger("opentok-components");
	
	public enum OverlayButtonType {
		OverlayButtonTypeMuteButton,
		OverlayButtonTypeVolumeButton,
		OverlayButtonTypeSwitchCameraButton
	};
	
	protected OverlayButtonType typeButton;
	protected OverlayView.Listener listenerDelegate;
	protected String attributeNamespace = "http://schemas.android.com/apk/res-auto/com.opentok.components";
	/**
	 * Starts false; only the mute case of the click handler changes it.
	 */
	protected Boolean mute = false;
	
	public OverlayButton(Context context) {
		super(context);
	}
	
	public OverlayButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public OverlayButton(Context context, String attributeNamespace) {
		super(context);
		this.attributeNamespace = attributeNamespace;
	}

	
	/**
	 * Wraps the given listener in a delegate that forwards both callbacks unchanged, then installs
	 * the click handler that reads typeButton and listenerDelegate.
	 */
	public void configOverlayButton(OverlayButtonType buttonType, final OverlayView.Listener overlayListener) {
		typeButton = buttonType;
		listenerDelegate = new OverlayView.Listener() {
			
			@Override
			public void onClickOverlayControlButton(OverlayButtonType buttonType) {
				overlayListener.onClickOverlayControlButton(buttonType);
			}
			
			@Override
			public void onClickOverlayLogo() {
				overlayListener.onClickOverlayLogo();
			}
		};
		
		this.setOnClickListener(new OverlayListener());
	}

	

	private class OverlayListener implements OnClickListener {
		
		@Override
		public void onClick(View v) {
			
			switch (typeButton) {
			case OverlayButtonTypeMuteButton:
				// Flips the flag and shows the opposite icon: the first click sets mute to true
				// and shows icn_unmuted, the second sets it back to false and shows icn_muted.
				if (!mute) {
					setImageResource(R.drawable.icn_unmuted);
					mute = true;
				} else if (mute) {
					setImageResource(R.drawable.icn_muted);
					mute = false;
				}
			
				listenerDelegate.onClickOverlayControlButton(typeButton);
				break;
			case OverlayButtonTypeVolumeButton:
				
				listenerDelegate.onClickOverlayControlButton(typeButton);
				break;
			case OverlayButtonTypeSwitchCameraButton:
				logger.info("switch camera button");
				listenerDelegate.onClickOverlayControlButton(typeButton);
				break;
			default:
				break;
			}
			
		}
	};
}
