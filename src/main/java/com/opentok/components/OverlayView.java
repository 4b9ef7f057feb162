/*
 * A view group that builds a control bar for a publisher or subscriber from an XML layout and
 * links its overlay buttons to a listener. The constructor records the parent's layout width and
 * height, the name, the listener and the type. setStreamHasVideo and setStreamHasAudio update the
 * stream flags and recount buttons. drawLayout then sizes the bar, sets its margins, inflates the
 * layout for the type, configures the buttons and applies button visibility from the flags. The
 * flags therefore need to be set before drawLayout for the visibility to reflect them.
 */
package com.opentok.components;

import android.content.Context;
import android.graphics.Rect;
import android.media.AudioManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.opentok.R;
import com.opentok.client.DeviceInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OverlayView extends ViewGroup{
	private static Logger logger = LoggerFactory.getLogger("opentok-components");
	
	public enum OverlayViewType{
		OverlayViewTypePublisher,
		OverlayViewTypeSubscriber
	}
	
	private Context context;
	private int numButtons;

	private int surfaceViewWidth;
	private int surfaceViewHeight;
	
	private String name;
			
	protected OverlayViewType type;
	
	public ViewGroup controlBarView;
	public LinearLayout overlayLayout;
	private LinearLayout.LayoutParams layoutParams;
	private Listener overlayListener;

	/**
	 * The button width feeds calculateButtonsWidth, and the panel height is the fixed height given
	 * to the bar's layout params.
	 */
	private static final int OVERLAY_BUTTON_WIDTH = 75;
	private static final int OVERLAY_CONTROL_PANEL_HEIGHT = 80;

	protected OverlayButton switchCameraButton;
	protected OverlayButton volumeButton;
	protected OverlayButton muteButton;
	protected SeekBar       volumeBar;
	protected AudioManager  audioVol;
	protected TextView      nameBar;
	
	protected boolean 	streamHasVideo, streamHasAudio;
	
	/**
	 * The inflater comes from DeviceInfo's activity at construction time, so that activity must
	 * already be available when an OverlayView is created.
	 */
	private LayoutInflater mInflater = DeviceInfo.getActivity().getLayoutInflater();
	
	private double totalButtonsWidth;

	public OverlayView(Context context,
			OverlayViewType type,
			View parent,
			String name,
			Listener overlayListener) {
		super(context);

		this.context = context;

		// Reads the parent's layout params, so the parent must already have them; these values may
		// be the negative MATCH_PARENT or WRAP_CONTENT constants.
		surfaceViewWidth   = parent.getLayoutParams().width;
		surfaceViewHeight  = parent.getLayoutParams().height;
		this.overlayListener = overlayListener;
		this.name = name;
				
		overlayLayout      = new LinearLayout(DeviceInfo.getActivity());
		
		switch (type) {
		case OverlayViewTypePublisher:
			this.type = type;
			break;
		case OverlayViewTypeSubscriber:
			this.type = type;
			break;

		default:
			break;
		}
		
	}
		
	
	public void setStreamHasVideo(boolean hasVideo) {
		streamHasVideo     = hasVideo;
		setNumberOfButtons();
	}
	
	public void setStreamHasAudio(boolean hasAudio) {
		streamHasAudio     = hasAudio;
		setNumberOfButtons();
	}
	
	/**
	 * Only sets buttons visible when the stream has no audio. A publisher shows its mute button,
	 * plus the switch camera button when video is also off; a subscriber shows its mute button.
	 * All other cases keep the visibility from the inflated layout. Because it uses the button
	 * fields, it must run after drawLayout has looked them up.
	 */
	private void setVisibilityButtons() {
		
		if ((streamHasAudio == false) && (type == OverlayViewType.OverlayViewTypePublisher)) {
			muteButton.setVisibility(View.VISIBLE);
			if (streamHasVideo == false) {
				switchCameraButton.setVisibility(View.VISIBLE);
			}
		} else if ((streamHasAudio == false) && (type == OverlayViewType.OverlayViewTypeSubscriber)) {
			muteButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Recounts from zero on each call: a publisher counts one each for audio and video (0 to 2),
	 * while a subscriber counts only audio (0 or 1). For example, a publisher with both flags set
	 * gets 2.
	 */
	private void setNumberOfButtons() {
		numButtons = 0;
		if (type == OverlayViewType.OverlayViewTypePublisher) {
			if (streamHasAudio) {
				numButtons++;
			}
			if (streamHasVideo) {
				numButtons++;
			}
		} else if (type == OverlayViewType.OverlayViewTypeSubscriber) {
			if (streamHasAudio) {
				numButtons++;
			}
		}
	}
	
	/**
	 * For example, 2 buttons give 2 * 75 = 150.
	 */
	private void calculateButtonsWidth() {
		totalButtonsWidth = numButtons * OVERLAY_BUTTON_WIDTH;
	}
	
	private void setViewSize() {	
		// For example, a parent width of 320 gives a bar width of 314. A MATCH_PARENT or
		// WRAP_CONTENT parent width is kept as that constant.
		int barWidth = surfaceViewWidth < 0 ? surfaceViewWidth : surfaceViewWidth - 6; // Subtracting border overlay
		layoutParams = new LinearLayout.LayoutParams(barWidth, OVERLAY_CONTROL_PANEL_HEIGHT);
	}
		
	/**
	 * The top of the decor view's visible display frame is the space the status bar takes above
	 * the window content.
	 */
	private int calculateStatusBarHeight() {
		Rect rectgle= new Rect();
		Window window= DeviceInfo.getActivity().getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
		return rectgle.top;
	}
	
	/**
	 * The content view's top minus the status bar height gives the height of the title bar between
	 * them.
	 */
	private int calculateTitleBarHeight(int statusBarHeight) {
		Window window = DeviceInfo.getActivity().getWindow();
		int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
		return contentViewTop - statusBarHeight;
	}
		

	/**
	 * Adds margins to the layoutParams that setViewSize creates, so it must run after that method;
	 * the result is 2 on the left and right and 0 on the top and bottom.
	 */
	private void setCoordinatesControlBar() {
	
		int statusBarHeight = calculateStatusBarHeight();
		calculateTitleBarHeight(statusBarHeight);
		
		int left = 0;
		int top = 0;
		int right = 0;
		int bottom = 0;

		layoutParams.setMargins(left + 2, top, right + 2, bottom);	
	
	}
	
	/**
	 * The order is required: layoutParams is created and given margins before being applied, and
	 * the buttons are looked up before setVisibilityButtons uses them.
	 */
	public void drawLayout() {
		setViewSize();
		setCoordinatesControlBar();
	
		if (type == OverlayViewType.OverlayViewTypePublisher) {
	
			// Add layout from xml of publisher
			controlBarView = (ViewGroup) mInflater.inflate(R.layout.publisher_overlay, null);
			
			// Add buttons to Overlay with OnClickListeners
			switchCameraButton = (OverlayButton)controlBarView.findViewById(R.id.switchCameraButton);
			muteButton = (OverlayButton)controlBarView.findViewById(R.id.muteAudioButton);
			nameBar = (TextView)controlBarView.findViewById(R.id.pubLabel);
			
			// A null or empty name keeps the label text from the inflated layout.
			if ( name != null && !name.isEmpty() ) {
				nameBar.setText(name);
			}
			
			switchCameraButton.configOverlayButton(OverlayButton.OverlayButtonType.OverlayButtonTypeSwitchCameraButton, overlayListener);
			muteButton.configOverlayButton(OverlayButton.OverlayButtonType.OverlayButtonTypeMuteButton, overlayListener);
					
		} else if (type == OverlayViewType.OverlayViewTypeSubscriber) {
			
			// Add layout from xml
			controlBarView = (ViewGroup) mInflater.inflate(R.layout.subscriber_overlay, null);
			// Add buttons to Overlay with OnClickListeners
			
			nameBar = (TextView)controlBarView.findViewById(R.id.subLabel);
			muteButton = (OverlayButton)controlBarView.findViewById(R.id.subsMuteAudioButton);
			muteButton.configOverlayButton(OverlayButton.OverlayButtonType.OverlayButtonTypeMuteButton, overlayListener);
		
		}
		
		// Set visibility buttons
		setVisibilityButtons();
		controlBarView.setLayoutParams(layoutParams);

		addToMainUI();
	}
	
	
	public void addToMainUI() {
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

	}
	
	

	/**
	 * OverlayButton calls onClickOverlayControlButton on its delegate with its own button type
	 * whenever it is clicked.
	 */
	public interface Listener {
		/**
		 * Triggered when the Overlay Control Button has been tapped. 
		 * @param buttonType Type of button that has been tapped.
		 */
		void onClickOverlayControlButton(OverlayButton.OverlayButtonType buttonType);
		/**
		 * Triggered when the overlay logo has been tapped. 
		 */
		void onClickOverlayLogo();
	}

	
}
