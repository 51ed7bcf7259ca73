/*
 * Runs the screen shown during a call. It wakes the device past the lock screen, binds the video
 * surfaces to the shared Core, and lays out the text, video, menu and button views for the media
 * the call has. It also forwards DTMF key presses and typed characters to Core as they happen.
 * Flags such as showing-options, DTMF-active and inside-call-view live in Core, and the update
 * methods re-read them after each change. A CoreEventListener set in onCreate receives call events
 * and posts most of its view work to Core's UI handler; onCreate builds everything, onResume
 * reattaches the video window and text watchers, onPause detaches them, and both hangup and
 * callClosed end with finish.
 */
package se.dalnetro.mymmxtc.activity;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.mediastream.video.AndroidVideoWindowImpl;
import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;
import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration.AndroidCamera;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.asynctask.GetMessagesAsyncTask;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.CoreEventListener;
import se.dalnetro.mymmxtc.base.InCallStats;
import se.dalnetro.mymmxtc.base.InCallStatsCallback;
import se.dalnetro.mymmxtc.base.Settings;
import se.dalnetro.mymmxtc.base.Util;
import se.dalnetro.mymmxtc.incall.InCallButton;
import se.dalnetro.mymmxtc.incall.InCallDtmfButton;
import se.dalnetro.mymmxtc.incall.InCallMuteMicButton;
import se.dalnetro.mymmxtc.incall.InCallSwitchCameraButton;
import se.dalnetro.mymmxtc.incall.InCallToggleMuteVideoButton;
import se.dalnetro.mymmxtc.incall.InCallToggleSpeakerButton;
import se.dalnetro.mymmxtc.incall.InCallToggleTextBackgroundButton;
import se.dalnetro.mymmxtc.ui.Dtmf;

/**
 * Activity for displaying the call view.
 */
public class InCallActivity extends BaseActivity {

  /**
   * Wraps the remote-video and local-preview SurfaceViews. It is created in onCreate, handed to
   * Core in onResume, replaced by null in onPause and released and nulled in onDestroy.
   */
  private AndroidVideoWindowImpl androidVideoImpl = null;
  /**
   * Rendering surface reported by onVideoRenderingSurfaceReady. It stays null until that callback
   * fires, so onResume and onPause skip the GLSurfaceView resume and pause calls before then.
   */
  private SurfaceView videoView = null;

  /**
   * Buttons for the current media mix, rebuilt by setupButtons. Each gets onCreate when built, and
   * onResume in onResume and after a re-INVITE.
   */
  private List<InCallButton> buttonList = new ArrayList<InCallButton>();

   /**
   * OnCreate callback method.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // When the device is locked, these flags let the call screen dismiss the keyguard, show over
    // the lock screen, switch the display on and keep it on. When the device is unlocked, the
    // window flags are left unchanged.
    KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
    if(km.inKeyguardRestrictedInputMode()) {
      final Window window = getWindow();
      window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
      window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
      window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
      window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // Setting view
    setContentView(R.layout.incall_activity);

    // Setting hang up button
    findViewById(R.id.btn_incall_hangup).setContentDescription(getString(R.string.button_in_call_hangup_accessibility_text));
    // Ends the call through Core, starts a message fetch and finishes this screen.
    findViewById(R.id.btn_incall_hangup).setOnClickListener(new OnClickListener() {
      
    	@Override
      public void onClick(View v) {
    		hangup();
      }
    });

    // Setting toggle options button
    View toggleOptionsButton = findViewById(R.id.btn_incall_toggle_options);
    // The toggle is looked up with a null check because not every layout variant contains it.
    if (toggleOptionsButton != null) {
    	toggleOptionsButton.setContentDescription(getString(R.string.button_in_call_options_accessibility_text));
    	toggleOptionsButton.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			// While the DTMF dialer is open, the toggle closes it through onBackPressed, which
    			// also clears the options flag, instead of flipping the options menu.
    			if (Core.getInstance().isCallDtmfActive()) {
    				onBackPressed();
    			} else {
    				getCore().setIsShowingCallOptions(!getCore().isShowingCallOptions());
    				updateToggleOptionsButton();
    			}
    		}
    	});
    }

    // Setting knock knock button
    findViewById(R.id.view_incall_knock_knock).setOnClickListener(new OnClickListener() {
		// A tap on the flashing banner stops the flash timer, hides the banner and tells Core to
		// stop the knock. A second tap finds the timer null and does nothing.
		public void onClick(View arg0) {
			if (knockKnockTimer != null) {
				knockKnockTimer.cancel();
				knockKnockTimer.purge();
				knockKnockTimer = null;
				setVisibility(R.id.view_incall_knock_knock,View.GONE);
				Core.getInstance().stopKnockKnock();
			}
		}
    });
    // Syncs the options menu visibility and the toggle icon with Core's flag before the first
    // frame.
    updateToggleOptionsButton();


    // Setting listener
    listener = new CoreEventListener() {
      
    	@Override
      public void onKnockKnock() {
    		// The flash is started through Core's UI handler, so the timer and banner are set up
    		// from that handler's thread rather than the callback's.
    		Core.getInstance().getUiHandler().post(new Runnable(){
    			public void run() {
    				startKnockKnockNotification();
    			}
    		});

      }

    	@Override
      public void onCallClosed() {
    		// Execute in UI
    		Core.getInstance().getUiHandler().post(new Runnable(){
    			public void run() {
    				// callClosed disables the send fields, releases the wakelock, turns off the
    				// speaker and finishes.
    				callClosed();
    			}
    		});
    	}
    	@Override
      public void onOutgoingCallDeclined(int reason) {
    		// A declined outgoing call takes the same path as a closed call.
    		onCallClosed();
    	}
    	@Override
		public void onReceivedSafeText(String from, int type) {
			// Both text notifications only refresh the received pane from Core's buffer; the
			// sender and type arguments are not read.
			updateReceivedText();
		}

		@Override
		public void onReceivedText(String from) {
			updateReceivedText();
		}

		@Override
		public void onReInvite() {
    		// Execute in UI
    		Core.getInstance().getUiHandler().post(new Runnable(){
    			// A re-INVITE can change which media the call carries, so views and buttons are
    			// recomputed. Buttons also need onResume here, because setupButtons only calls
    			// onCreate on them.
    			public void run() {
    				// Setup text and video views
    				setupTextAndVideoViews(true);
    				// Setup call buttons
    				setupButtons();

    				for (InCallButton button : buttonList) {
    				  button.onResume(InCallActivity.this);
    				}

    			}
    		});
		}

		@Override
    	public void onOutgoingCallAnswered() {
    		// Once the far end answers, this instance is finished and a fresh InCallActivity is
    		// started, whose onCreate rebuilds the layout for the answered call.
    		getCore().setIsInsideCallView(true);
    		setResult(Activity.RESULT_OK, null);

    		finish();
    		Intent myIntent = new Intent().setClass(getApplicationContext(), InCallActivity.class);
    		startActivity(myIntent);
    	}
    };

    // Initialize streams if not done yet
    if (!getCore().isStreamsInitialized()) {
    	// The front camera is chosen only on the first setup, so a camera switched earlier in the
    	// call is kept when this screen is created again.
    	setFrontFacingCameraActive();
	}
	initStreams();

    // Setting surface view with camera capture preview
    SurfaceView mVideoView = (SurfaceView) findViewById(R.id.video_surface);
    SurfaceView mVideoCaptureView = (SurfaceView) findViewById(R.id.video_capture_surface);

    // Layering: the preview surface sits on top and the remote video below, so the preview stays
    // visible where they overlap.
    mVideoView.setZOrderOnTop(false);
    mVideoCaptureView.setZOrderOnTop(true);

    androidVideoImpl = new AndroidVideoWindowImpl(mVideoView, mVideoCaptureView);
    androidVideoImpl.setListener(new AndroidVideoWindowImpl.VideoWindowListener() {
    	// Core gets the whole video window wrapper, and the surface is kept so the activity can
    	// pause and resume its GL rendering.
    	public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
    		getCore().setVideoWindow(vw);
    		videoView = surface;
    	}

    	public void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw) {}

    	// For video calls the media streams start only here, after the preview surface exists and
    	// has been given to Core.
    	public void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
    		getCore().setVideoPreviewWindow(surface);
    		// We can now start streams
    		getCore().startMediaStreams();
    	}

    	public void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw) {}
      });

    // init follows setListener, so the surface callbacks above are registered when it runs.
    androidVideoImpl.init();

    // Start streams (if not started already)
    if (!getCore().isCallUsingVideo()) {
    	// Without video there is no preview to wait for, so the streams start immediately.
    	getCore().startMediaStreams();
	}

    updatePreviewView();
    updateReceivedText();

    // Add listeners
    addDialerNumberKey(R.id.btn_ui_dialer_0, "0");
    // Each key sends its single character on touch-down; the star and hash keys send "*" and "#".
    addDialerNumberKey(R.id.btn_ui_dialer_1, "1");
    addDialerNumberKey(R.id.btn_ui_dialer_2, "2");
    addDialerNumberKey(R.id.btn_ui_dialer_3, "3");
    addDialerNumberKey(R.id.btn_ui_dialer_4, "4");
    addDialerNumberKey(R.id.btn_ui_dialer_5, "5");
    addDialerNumberKey(R.id.btn_ui_dialer_6, "6");
    addDialerNumberKey(R.id.btn_ui_dialer_7, "7");
    addDialerNumberKey(R.id.btn_ui_dialer_8, "8");
    addDialerNumberKey(R.id.btn_ui_dialer_9, "9");
    addDialerNumberKey(R.id.btn_ui_dialer_star, "*");
    addDialerNumberKey(R.id.btn_ui_dialer_block, "#");

    // Set boolean to stay in call
    Core core = getCore();
    // These Core flags mark that the user is on the call screen. onPause clears the
    // inside-call-view flag again.
    core.setIsComingFromCall(true);
    core.setIsInsideCallView(true);
    // Entering the call screen also stops any knock signal that Core is still giving.
    core.stopKnockKnock();

	Settings s = Core.getInstance().getSettings();
	TextView receiveTextView = (TextView) findViewById(R.id.edit_incall_received_text);
	TextView sendTextView = (TextView) findViewById(R.id.edit_incall_sent_text);

	// Colour and size for the overlay text come from Settings. The stored size is converted
	// through getTextSize before use.
	setupDisplayText(receiveTextView, s.getReceivedTextColor(), s.getTextSize(s.getReceivedTextSize()));
	setupDisplayText(sendTextView, s.getSentTextColor(), s.getTextSize(s.getSentTextSize()));

	// A solid background is painted behind the overlay text when the full-screen text layout
	// exists or the call has no video. Otherwise the layout's own background stays.
	if (findViewById(R.id.incall_text_view_no_video) != null || !Core.getInstance().isVideoAvailable()) {
		receiveTextView.setBackgroundColor(s.getReceivedBackgroundColor());
		sendTextView.setBackgroundColor(s.getSentBackgroundColor());
	}

	// The full-screen text pair gets the same colours and sizes, but no shadow, since
	// setupDisplayText is not applied to it.
	if (findViewById(R.id.incall_text_view_no_video) != null) {

		receiveTextView = (TextView) findViewById(R.id.edit_incall_received_text_no_video);
		receiveTextView.setTextColor(s.getReceivedTextColor());
		receiveTextView.setBackgroundColor(s.getReceivedBackgroundColor());
		receiveTextView.setTextSize(s.getTextSize(s.getReceivedTextSize()));

		sendTextView = (TextView) findViewById(R.id.edit_incall_sent_text_no_video);
		sendTextView.setTextColor(s.getSentTextColor());
		sendTextView.setBackgroundColor(s.getSentBackgroundColor());
		sendTextView.setTextSize(s.getTextSize(s.getSentTextSize()));

	}

	final View activityRootView = findViewById(R.id.video_view);
	// Runs on every layout pass of video_view and shows or hides the bottom menu from how much
	// shorter video_view is than the window root.
	activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		  @Override
		  public void onGlobalLayout() {
		    // Example: a root height of 1920 and a video_view height of 1100 give diff 820, so the
		    // menu is hidden and options are closed. A diff of 60 shows the menu.
		    int diff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();

		    // On landscape phones whose bottom menu is already hidden, diff is forced past the 100
		    // px threshold, so a layout pass does not bring the menu back.
		    if (Core.getInstance().isLandscape() && !Core.getInstance().isTablet() && 
					findViewById(R.id.incall_bottom_menu).getVisibility() != View.VISIBLE)
		    	diff = 1000;
		    
		    if (diff > 100) {
	    		setVisibility(R.id.incall_bottom_menu,View.GONE);
			    getCore().setIsShowingCallOptions(false);
				updateToggleOptionsButton();
		    } else {
	    		setVisibility(R.id.incall_bottom_menu,View.VISIBLE);
		    }
		  }
	});

    // Store device rotation before setting video device
    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    // Stores the display rotation in Core as degrees before updateCall, so the video orientation
    // matches the screen.
    int rotation = windowManager.getDefaultDisplay().getRotation();

	// Tablet rules: with a landscape natural orientation and a landscape layout, ROTATION_180
	// gives 180 and anything else 0. With a landscape natural orientation and a portrait layout,
	// ROTATION_270 gives 270 and anything else 90. On portrait-natural tablets the rotation maps
	// directly to 0, 90, 180 or 270.
	if (core.isTablet()) {
		boolean isDefLandscape = isDeviceDefaultOrientationLandscape();

		// Tablets with landscape mode as default orientation has different rotation handling
		if (core.isLandscape() && isDefLandscape) {
			core.setDeviceRotation(rotation == Surface.ROTATION_180 ? 180 : 0);
		} else {
			if (isDefLandscape) {
				core.setDeviceRotation(rotation == Surface.ROTATION_270 ? 270 : 90);
			} else {
				switch (rotation) {

					case Surface.ROTATION_0:
						core.setDeviceRotation(0);
						break;
					case Surface.ROTATION_90:
						core.setDeviceRotation(90);
						break;

					case Surface.ROTATION_180:
						core.setDeviceRotation(180);
						break;
					case Surface.ROTATION_270:
						core.setDeviceRotation(270);
						break;
				}

			}
		}
	}
	else {
		// Phone rules: in landscape, ROTATION_270 gives 270 and any other rotation 90. In
		// portrait, ROTATION_180 gives 180 and any other rotation 0.
		if (core.isLandscape()) {
			core.setDeviceRotation(rotation == Surface.ROTATION_270 ? 270 : 90);
		} else {
			core.setDeviceRotation(rotation == Surface.ROTATION_180 ? 180 : 0);
		}
	}

    // Runs after setDeviceRotation, so Core sees the rotation just stored.
    core.updateCall();

    // The stats panel starts hidden. With debugging enabled, the debug button toggles it and a
    // Core timer fills its labels.
    setVisibility(R.id.view_incall_debug_stats,View.GONE);
    if (core.isDebugEnabled()) {
        findViewById(R.id.view_incall_debug_stats).setOnClickListener(new OnClickListener() {
    		public void onClick(View arg0) {
    			hideDebugInfo();
    		}
        });
    	setVisibility(R.id.btn_incall_debug_info,View.VISIBLE);
        findViewById(R.id.btn_incall_debug_info).setOnClickListener(new OnClickListener() {
    		public void onClick(View arg0) {
    			if (findViewById(R.id.view_incall_debug_stats).getVisibility() == View.VISIBLE) {
    				hideDebugInfo();
    			} else {
    				showDebugInfo();
    			}
    		}
        });

        // Each callback fills labels only for streams whose stats are non-null. For example,
        // sendKbs 256 and recvKbs 512 produce "Bitrate: send 256kb/s - recv 512kb/s". A null text
        // codec is shown as "RTT", any other as "RFC4103".
        core.startCallDebugTimer(new InCallStatsCallback() {
        	public void onStats(InCallStats videoStats, InCallStats audioStats, InCallStats textStats,String sendSize,String recvSize) {
        		if (videoStats != null) {
        			setLabel(R.id.label_incall_video,"Video: " + videoStats.codec);
        			setLabel(R.id.label_incall_video_bitrate,"Bitrate: send " + videoStats.sendKbs + "kb/s - recv " + videoStats.recvKbs + "kb/s");
        			setLabel(R.id.label_incall_video_size,"Size: send " + sendSize + " - recv " + recvSize);
        			setLabel(R.id.label_incall_video_packet_loss,"Packet loss: " + videoStats.packetLossPrc + "%");
        		}
        		if (audioStats != null) {
        			setLabel(R.id.label_incall_audio,"Audio: " + audioStats.codec);
        			setLabel(R.id.label_incall_audio_bitrate,"Bitrate: send " + audioStats.sendKbs + "kb/s - recv " + audioStats.recvKbs + "kb/s");
        			setLabel(R.id.label_incall_audio_packet_loss,"Packet loss: " + audioStats.packetLossPrc + "%");
        		}
        		if (textStats != null) {
        			setLabel(R.id.label_incall_text,"Text: " + (textStats.codec == null ? "RTT" : "RFC4103"));
        			setLabel(R.id.label_incall_text_bitrate,"Bitrate: send " + textStats.sendKbs + "kb/s - recv " + textStats.recvKbs + "kb/s");
        			setLabel(R.id.label_incall_text_packet_loss,"Packet loss: " + textStats.packetLossPrc + "%");
        		}
        	}
        });
    } else {
        findViewById(R.id.view_incall_rtp_status).setVisibility(View.GONE);
    }
    findViewById(R.id.view_incall_rtp_status).setVisibility(View.GONE);

	// Labels for media the call lacks are hidden, so the panel lists only the available streams.
	if (!core.isVideoAvailable()) {
		setVisibility(R.id.label_incall_video, View.GONE);
		setVisibility(R.id.label_incall_video_bitrate, View.GONE);
		setVisibility(R.id.label_incall_video_size, View.GONE);
		setVisibility(R.id.label_incall_video_packet_loss, View.GONE);
	}
	if (!core.isAudioAvailable()) {
		setVisibility(R.id.label_incall_audio, View.GONE);
		setVisibility(R.id.label_incall_audio_bitrate, View.GONE);
		setVisibility(R.id.label_incall_audio_packet_loss, View.GONE);
	}
	if (!core.isTextAvailable()) {
		setVisibility(R.id.label_incall_text, View.GONE);
		setVisibility(R.id.label_incall_text_bitrate, View.GONE);
		setVisibility(R.id.label_incall_text_packet_loss, View.GONE);
	}

	setupButtons();
  }

	/**
	 * The shadow is black when Util.textColorNeedsToChange(textColor, WHITE) returns WHITE, and
	 * white otherwise. Radius 10 with zero offset draws a halo of the opposite colour around each
	 * glyph over the video.
	 */
	private void setupDisplayText(TextView tv, int textColor, float textSize) {
		tv.setTextColor(textColor);
		tv.setTextSize(textSize);

		int shadowColor = Util.textColorNeedsToChange(textColor, Color.WHITE) == Color.WHITE ? Color.BLACK : Color.WHITE;  
		tv.setShadowLayer(10, 0, 0, shadowColor); 
	}

	/**
	 * Skips ids missing from the current layout variant, so callers can name views that only some
	 * layouts contain.
	 */
	private void setLabel(int id,String txt) {
		TextView tv = (TextView)findViewById(id);
		if (tv != null) tv.setText(txt);
	}

	/**
	 * Same null tolerance as setLabel, used for views present in only some layouts.
	 */
	private void setVisibility(int id, int v) {
		View view = findViewById(id);
		if (view != null) view.setVisibility(v);
	}
  
	private long lastReceivedVideo = 0;
	private long lastReceivedAudio = 0;
	private long lastReceivedText = 0;

	private InCallStats lastReceivedVideoStats = null;
	private InCallStats lastReceivedAudioStats = null;
	private InCallStats lastReceivedTextStats = null;

	private long lastReceivedVideoPacketLoss = 0;
	private long lastReceivedAudioPacketLoss = 0;
	private long lastReceivedTextPacketLoss = 0;


	private int videoResource = 0;
	private int audioResource = 0;
	private int textResource = 0;

	private Point soundVolumePos = null;
	private int soundVolumeValue = 0;

	/**
	 * Countdown from 20 to 0 that sets the banner's alpha, restarting at 20. The timer is non-null
	 * only while the banner is flashing, and it also serves as the running flag.
	 */
	private int knockKnockTicks;
	private Timer knockKnockTimer;

	/**
	 * Returns early when a flash is already running, so repeated knock events do not stack timers.
	 */
	private void startKnockKnockNotification() {
		if (knockKnockTimer != null) return;
		setVisibility(R.id.view_incall_knock_knock,View.VISIBLE);

		knockKnockTicks = 20;
		knockKnockTimer = new Timer();
		// The timer thread only posts to the UI handler, so the banner view is changed from that
		// handler's thread.
		knockKnockTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				Core.getInstance().getUiHandler().post(new Runnable() {
					public void run() {
						// Alpha is ticks/20*255 on white. At 20 ticks this gives 255 (0xFFFFFFFF,
						// opaque); at 10 it gives 127 (0x7FFFFFFF); at 0 it gives 0 (fully
						// transparent). Post-decrement plus the reset below -1 gives 21 frames at
						// 70 ms, about 1.47 s per fade.
						findViewById(R.id.view_incall_knock_knock).setBackgroundColor(
								( ((int)((knockKnockTicks--)/20.0f*255.0f)<<24) + 0xff0000 + 0x00ff00 + 0xff)
								);
						if (knockKnockTicks < 0) knockKnockTicks = 20;
					}
				});
			}
		}, 70, 70);
	}

	/**
	 * Cancels and drops the timer only. The banner's visibility and Core's knock state are left
	 * unchanged.
	 */
	private void stopKnockKnockNotification() {
		if (knockKnockTimer != null) {
			knockKnockTimer.cancel();
			knockKnockTimer.purge();
			knockKnockTimer = null;
		}
	}

	/**
	 * Closes the options menu and hides both menus so the stats panel is not covered. On landscape
	 * phones the extra options are hidden too.
	 */
	private void showDebugInfo() {
		getCore().setIsShowingCallOptions(false);
		updateToggleOptionsButton();
		setVisibility(R.id.incall_bottom_menu,View.GONE);
		setVisibility(R.id.incall_top_menu,View.GONE);

		if (getCore().isLandscape() && !getCore().isTablet())
			setVisibility(R.id.incall_extra_options,View.GONE);

		setVisibility(R.id.view_incall_debug_stats,View.VISIBLE);
	}

	/**
	 * Hides the panel and restores both menus.
	 */
	private void hideDebugInfo() {
		setVisibility(R.id.view_incall_debug_stats,View.GONE);

		setVisibility(R.id.incall_top_menu,View.VISIBLE);
		setVisibility(R.id.incall_bottom_menu,View.VISIBLE);
		if (getCore().isCallUsingVideo()) {
			setVisibility(R.id.video_capture_surface,View.VISIBLE);
			setVisibility(R.id.image_incall_nowebcam_preview,View.VISIBLE);
		}
	}

	@SuppressWarnings("deprecation")
	private boolean isDeviceDefaultOrientationLandscape() {
		WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Configuration mCurrentConfiguration = getResources().getConfiguration();

		int rotation = mWindowManager.getDefaultDisplay().getRotation();
		boolean res = false;

		if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
				mCurrentConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE)
				|| ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
						mCurrentConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT)) {
			res = true;
		}

		return res;
	}

	// Sends the DTMF character as soon as the key is pressed down
	private void addDialerNumberKey(int id, final String character) {
		View key = findViewById(id);
		// The empty click listener makes the key clickable, so it shows a pressed state. Returning
		// false from onTouch leaves normal touch handling in place.
		key.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {}
		});
		key.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					getCore().sendDtmf(character);
				}
				return false;
			}
		});
	}

  /**
   * OnResume callback method.
   */
	@Override
  protected void onResume() {
    super.onResume();
	// With no call in Core the screen closes at once, before any view or video work.
	if (Core.getInstance().isCallNull()) {
		finish();
		return;
	}

    // Start video surface
    if (videoView != null) {
    	((GLSurfaceView)videoView).onResume();
	}
    // Re-registers the video window with Core under the wrapper's lock, undoing the null set in
    // onPause.
    if (androidVideoImpl != null) {
    	synchronized(androidVideoImpl) {
    		Core.getInstance().setVideoWindow(androidVideoImpl);
    	}
	}

    // Setup text and video views
    setupTextAndVideoViews(true);

    EditText sendTextViewNoVideo = (EditText) findViewById(R.id.edit_incall_sent_text_no_video);
    EditText sendTextView = (EditText) findViewById(R.id.edit_incall_sent_text);

    // The full-screen send field exists only in the layout that contains
    // incall_text_view_no_video.
    if (findViewById(R.id.incall_text_view_no_video) != null) {
    	setupSendTextView(sendTextViewNoVideo);
    }

    // Both fields end up sharing the one watcher instance, so typing in either one sends to Core.
    setupSendTextView(sendTextView);

	View extraMenu = findViewById(R.id.incall_top_menu);
	if (extraMenu != null) extraMenu.setVisibility(View.VISIBLE);

	// ADJUST_RESIZE shrinks the window when the keyboard opens, which the layout listener in
	// onCreate sees as a height difference. The keyboard starts hidden.
	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

	for (InCallButton button : buttonList) {
	  button.onResume(this);
	}

	// Setup landscape expand/collapse extra options button
	if (getCore().isLandscape() && !getCore().isTablet()) {
		// On landscape phones the menus start collapsed. The expand and collapse buttons swap
		// their visibility with that of the expand button.
		setVisibility(R.id.incall_extra_options,View.GONE);
		setVisibility(R.id.incall_bottom_menu,View.GONE);

        findViewById(R.id.btn_incall_landscape_expand).setOnClickListener(new OnClickListener() {
    		public void onClick(View arg0) {
    			setVisibility(R.id.incall_bottom_menu,View.VISIBLE);
    			setVisibility(R.id.incall_extra_options,View.VISIBLE);
    			setVisibility(R.id.btn_incall_landscape_expand,View.GONE);
    		}
        });

        findViewById(R.id.btn_incall_landscape_collapse).setOnClickListener(new OnClickListener() {
    		public void onClick(View arg0) {
    			setVisibility(R.id.incall_bottom_menu,View.GONE);
    			setVisibility(R.id.incall_extra_options,View.GONE);
    			setVisibility(R.id.btn_incall_landscape_expand,View.VISIBLE);
    		}
        });
	}
  }


	/**
	 * Wires a send field so each edit is sent to Core character by character, with the cursor kept
	 * at the end.
	 */
	public void setupSendTextView(final EditText tv) {
		// Detaching first keeps the watcher from being registered twice on the same field when
		// onResume runs again, which would send every change twice.
		if (textWatcher != null) {
			tv.removeTextChangedListener(textWatcher);
		}
		// Focus and any key press move the cursor to the end, so edits happen at the end of the
		// text.
		tv.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				EditText et = (EditText)v;
				et.setSelection(et.getText().length());
			}
		});
		tv.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				tv.setSelection(tv.getText().length());
				return false;
			}
		});
		if (textWatcher == null) {
			// Created once and reused for every field and every resume.
			textWatcher = new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (s != null) {
						// For an append of "a" to "hi" (start 2, before 0, count 1), res is 1 and
						// subSequence(2, 3) sends "a". Any change that shrinks the text (res < 0)
						// sends a single "\b" for that event.
						int res = count - before;
						if (res >= 0) {
							String txt = s.subSequence(before + start,start + count).toString();
							getCore().sendText(txt,0);
						} else if (res < 0) {
							getCore().sendText("\b",0);
						}
					}
				}
				// Keeps the cursor at the end after every change.
				public void afterTextChanged(Editable s) {
					tv.setSelection(tv.getText().length());
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			};
		}
		tv.addTextChangedListener(textWatcher);
		
	}

	/**
	 * Lazily created in setupSendTextView and shared by both send fields.
	 */
	private TextWatcher textWatcher = null;

  /**
   * OnPause callback method.
   */
	@Override
  protected void onPause() {
    super.onPause();

    // Leaving the screen stops the banner flash and tells Core the user is no longer inside the
    // call view.
    stopKnockKnockNotification();
    getCore().setIsInsideCallView(false);

    // Pause video surface
    if (androidVideoImpl != null) {
		// Detaches the window from Core under the same lock used in onResume.
		synchronized(androidVideoImpl) {
			Core.getInstance().setVideoWindow(null);
		}
	}

	if (videoView != null) {
		((GLSurfaceView)videoView).onPause();
	}
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    Log.d("myMMXtc", "################ InCallActivity.onDestroy()");
    if (androidVideoImpl != null) {
      androidVideoImpl.release();
      androidVideoImpl = null;
    }
  }

  /**
   * OnBackPressed callback method.
   */
  @Override
  public void onBackPressed() {
    // super is not called, so Back never leaves the call screen. It only closes the DTMF dialer
    // and the options menu.
    if (getCore().isCallDtmfActive()) {
      Dtmf dtmf = (Dtmf) findViewById(R.id.dialer_incall_dtmf);
      dtmf.hideMenu();
      dtmf.setVisibility(View.GONE);
      getCore().setIsCallDtmfActive(false);
    }
    getCore().setIsShowingCallOptions(false);
    updateToggleOptionsButton();
  }

	/** Method responsible for setup the appearance of text and video views.*/
	public void setupTextAndVideoViews(boolean userAction) {
		// Decides visibility from three Core flags per medium: available, agreed and in use by the
		// call.
		final Core core = getCore();

		Log.d("myMMXtc", "InCallActivity: Available v=" + core.isVideoAvailable() + ", a=" + core.isAudioAvailable() + ", t=" + core.isTextAvailable() +
				", Agreed v=" + core.isVideoAgreed() + ", a=" + core.isAudioAgreed() + ", t=" + core.isTextAgreed() +
				", CallUsing v=" + core.isCallUsingVideo() + ", a=" + core.isCallUsingAudio() + ", t=" + core.isCallUsingText());

		// Only the full-screen text layout contains this container, so its presence selects the
		// tablet text behaviour.
		boolean tabletFullScreenText = findViewById(R.id.incall_text_view_no_video) != null;

		// Check if the **current** call can use video and user allow it
		if (core.isVideoAvailable() && core.isVideoAgreed() && core.isCallUsingVideo()) {
			showVideo();
		} else {
			hideVideo();
		}

		// Check if the **current** call can use text and user allow it
		if (core.isTextAvailable() && core.isTextAgreed()) {
			
			// Check if the **current** call has video to enable certain layout
			if (core.isVideoAvailable() && core.isVideoAgreed() && core.isCallUsingVideo()) {
				// With video on, setting 0 shows the text without a background, 1 shows it with
				// the background and 2 hides it. Any other value leaves the text views as they
				// are.
				switch(core.getTextSetting()){
					case 0:
						if (tabletFullScreenText) {
							hideTabletFullscreenTextView();
							showTextView();
						} else {
							showTextView();
							hideTextBackground();
						}
						break;
					case 1:
						showTextView();
						showTextBackground();
						break;
					case 2:
						if (tabletFullScreenText) hideTabletFullscreenTextView();
						hideTextView();
						hideTextBackground();
						break;
					default: break;
				}
			} else if (tabletFullScreenText) {
				// Without video, the full-screen text layout takes over from the overlay text.
				showTabletFullscreenTextView();
				hideTextView();
				hideTextBackground();
			} else {
				showTextView();
				showTextBackground();
			}
		} else {
			// Without agreed text, every text view and the background are hidden.
			if (tabletFullScreenText) { 
				hideTabletFullscreenTextView();
			}

			hideTextView();
			hideTextBackground();
		}
	}

  /**
   * Method responsible for setup the appearance of the different present buttons.
   */
  public void setupButtons(){
    // Exactly one branch below matches any given mix of text, audio and video. With none
    // available, the list stays empty.
    final Core core = getCore();
      // Cleared first, because onReInvite calls this again on the same instance.
      buttonList.clear();
      
      // Call with text --> only dtmf
	if (core.isTextAvailable() && !core.isAudioAvailable() && !core.isVideoAvailable()) {
		// Buttons bind to fixed slot ids in the layout. A text-only call gets only the DTMF
		// button, in slot 1.
		buttonList.add(new InCallDtmfButton(R.id.btn_incall_number_1));
	} 

      // Call with video --> toggle video & switch camera & dtmf
    if (!core.isTextAvailable() && !core.isAudioAvailable() && core.isVideoAvailable()) {
    	buttonList.add(new InCallToggleMuteVideoButton(R.id.btn_incall_number_1));
    	buttonList.add(new InCallSwitchCameraButton(R.id.btn_incall_number_2));
    	buttonList.add(new InCallDtmfButton(R.id.btn_incall_number_3));
    } 

      // Call with audio --> mute mic + speaker + dtmf
    if (!core.isTextAvailable() && core.isAudioAvailable() && !core.isVideoAvailable()) {
    	// Tablets put DTMF before mute. The speaker button appears only on devices whose phone
    	// type is not NONE.
    	if (core.isTablet()) {
    		buttonList.add(new InCallDtmfButton(R.id.btn_incall_number_1));
    		buttonList.add(new InCallMuteMicButton(R.id.btn_incall_number_2));

	    	if (((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
	    		buttonList.add(new InCallToggleSpeakerButton(R.id.btn_incall_number_3));
	    	}
    	} else {
    		buttonList.add(new InCallMuteMicButton(R.id.btn_incall_number_1));
    		buttonList.add(new InCallToggleSpeakerButton(R.id.btn_incall_number_2));
    		buttonList.add(new InCallDtmfButton(R.id.btn_incall_number_3));
    	}
	} 

      // Call with audio and text --> mute mic + speaker + dtmf
	if (core.isTextAvailable() && core.isAudioAvailable() && !core.isVideoAvailable()) {
    	if (core.isTablet()) {
    		buttonList.add(new InCallDtmfButton(R.id.btn_incall_number_1));
    		buttonList.add(new InCallMuteMicButton(R.id.btn_incall_number_2));

	    	if (((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
	    		buttonList.add(new InCallToggleSpeakerButton(R.id.btn_incall_number_3));
	    	}
    	} else {
	    	buttonList.add(new InCallMuteMicButton(R.id.btn_incall_number_1));
	    	buttonList.add(new InCallToggleSpeakerButton(R.id.btn_incall_number_2));
	    	buttonList.add(new InCallDtmfButton(R.id.btn_incall_number_3));
    	}
	} 

      // Call with text and video --> toggle video + toggle text + dtmf + switch camera
	if (core.isTextAvailable() && !core.isAudioAvailable() && core.isVideoAvailable()) {
    	// Text plus video uses slots 1, 2, 6 and 7.
    	buttonList.add(new InCallDtmfButton(R.id.btn_incall_number_1));
    	buttonList.add(new InCallToggleMuteVideoButton(R.id.btn_incall_number_2));
    	buttonList.add(new InCallToggleTextBackgroundButton(R.id.btn_incall_number_6));
    	buttonList.add(new InCallSwitchCameraButton(R.id.btn_incall_number_7));
	}

      // Call with audio and video --> mute mic + toggle video + speaker + dtmf + switch camera
	if (!core.isTextAvailable() && core.isAudioAvailable() && core.isVideoAvailable()) {
		if (core.isTablet()) {
			buttonList.add(new InCallMuteMicButton(R.id.btn_incall_number_1));

			// On landscape tablets the video toggle and DTMF swap slots 2 and 3.
			if (core.isLandscape()) {
				buttonList.add(new InCallToggleMuteVideoButton(R.id.btn_incall_number_2));
				buttonList.add(new InCallDtmfButton(R.id.btn_incall_number_3));
			} else {
				buttonList.add(new InCallDtmfButton(R.id.btn_incall_number_2));
				buttonList.add(new InCallToggleMuteVideoButton(R.id.btn_incall_number_3));
			}

			buttonList.add(new InCallSwitchCameraButton(R.id.btn_incall_number_4));

	    	if (((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
	    		buttonList.add(new InCallToggleSpeakerButton(R.id.btn_incall_number_5));
	    	}
		} else{
			buttonList.add(new InCallMuteMicButton(R.id.btn_incall_number_1));
			buttonList.add(new InCallToggleSpeakerButton(R.id.btn_incall_number_2));
			buttonList.add(new InCallDtmfButton(R.id.btn_incall_number_3));
			buttonList.add(new InCallSwitchCameraButton(R.id.btn_incall_number_4));
			buttonList.add(new InCallToggleMuteVideoButton(R.id.btn_incall_number_5));
		}
	}
      
      // Call with audio, text and video --> toggle video + speaker + dtmf + switch camera + mute mic + toggle text background.
    if (core.isTextAvailable() && core.isAudioAvailable() && core.isVideoAvailable()) {
			if (core.isTablet()) {
				buttonList.add(new InCallMuteMicButton(R.id.btn_incall_number_1));

				if (core.isLandscape()) {
					buttonList.add(new InCallToggleMuteVideoButton(R.id.btn_incall_number_2));
					buttonList.add(new InCallDtmfButton(R.id.btn_incall_number_3));
				} else {
					buttonList.add(new InCallDtmfButton(R.id.btn_incall_number_2));
					buttonList.add(new InCallToggleMuteVideoButton(R.id.btn_incall_number_3));
				}

				buttonList.add(new InCallSwitchCameraButton(R.id.btn_incall_number_4));

		    	// With telephony the speaker takes slot 5 and the text background toggle slot 6.
		    	// Without it, the toggle moves to slot 5.
		    	if (((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
		    		buttonList.add(new InCallToggleSpeakerButton(R.id.btn_incall_number_5));
		    		buttonList.add(new InCallToggleTextBackgroundButton(R.id.btn_incall_number_6));
		    	} else {
		    		buttonList.add(new InCallToggleTextBackgroundButton(R.id.btn_incall_number_5));
		    	}
			} else{
				buttonList.add(new InCallMuteMicButton(R.id.btn_incall_number_1));
				buttonList.add(new InCallToggleSpeakerButton(R.id.btn_incall_number_2));
				buttonList.add(new InCallDtmfButton(R.id.btn_incall_number_3));
				buttonList.add(new InCallSwitchCameraButton(R.id.btn_incall_number_4));
				buttonList.add(new InCallToggleMuteVideoButton(R.id.btn_incall_number_5));
				buttonList.add(new InCallToggleTextBackgroundButton(R.id.btn_incall_number_6));
			}
    }

      // Each button binds to its view only after the whole list is built.
      for (InCallButton button : buttonList) {
        button.onCreate(this);
      }

  }

	/**
	 * The camera preview and the no-webcam image are mutually exclusive, chosen by Core's
	 * camera-muted flag.
	 */
	private void showVideo() {
		setVisibility(R.id.video_surface, View.VISIBLE);
		setVisibility(R.id.video_capture_surface, getCore().isCameraMuted() ? View.GONE : View.VISIBLE);
		setVisibility(R.id.image_incall_nowebcam_preview, getCore().isCameraMuted() ? View.VISIBLE : View.GONE);
	}

	private void hideVideo() {
		setVisibility(R.id.video_surface,View.GONE);
		setVisibility(R.id.video_capture_surface,View.GONE);
		setVisibility(R.id.image_incall_nowebcam_preview,View.GONE);
	}

	/**
	 * Shows the full-screen text pair and its container together.
	 */
	private void showTabletFullscreenTextView() {
		setVisibility(R.id.edit_incall_sent_text_no_video,View.VISIBLE);
		setVisibility(R.id.edit_incall_received_text_no_video,View.VISIBLE);
		setVisibility(R.id.incall_text_view_no_video,View.VISIBLE);
	}

	private void hideTabletFullscreenTextView(){
		setVisibility(R.id.edit_incall_sent_text_no_video,View.GONE);
		setVisibility(R.id.edit_incall_received_text_no_video,View.GONE);
		setVisibility(R.id.incall_text_view_no_video,View.GONE);
	}

	/**
	 * Shows the overlay send and receive fields and their container.
	 */
	private void showTextView() {
		setVisibility(R.id.edit_incall_sent_text,View.VISIBLE);
		setVisibility(R.id.edit_incall_received_text,View.VISIBLE);
		setVisibility(R.id.incall_text_view,View.VISIBLE);
	}
	
	private void hideTextView() {
		setVisibility(R.id.edit_incall_sent_text,View.GONE);
		setVisibility(R.id.edit_incall_received_text,View.GONE);
		setVisibility(R.id.incall_text_view,View.GONE);
	}
  
	private void showTextBackground() {
		setVisibility(R.id.image_incall_textbackground,View.VISIBLE);
	}
	private void hideTextBackground() {
		setVisibility(R.id.image_incall_textbackground,View.GONE);
	}

	/**
	 * Refills the send and receive fields from Core's chat buffers. The full-screen pair is filled
	 * only when present.
	 */
	private void copyTextFromBuffers() {
		EditText sendTextView = (EditText) findViewById(R.id.edit_incall_sent_text);
		EditText receiveTextView = (EditText) findViewById(R.id.edit_incall_received_text);

		EditText sendTextViewNoVideo = (EditText) findViewById(R.id.edit_incall_sent_text_no_video);
		EditText receiveTextViewNoVideo = (EditText) findViewById(R.id.edit_incall_received_text_no_video);

		sendTextView.setText(getCore().getCurrentSentChat());

		if (sendTextViewNoVideo != null) {
			sendTextViewNoVideo.setText(getCore().getCurrentSentChat());
		}

		receiveTextView.setText(getCore().getCurrentReceivedChat());

		if (receiveTextViewNoVideo != null) {
			receiveTextViewNoVideo.setText(getCore().getCurrentReceivedChat());
		}
	}

  /**
   * Method responsible for enabling or disabling the Dtmf dialer.
   */
	public void updateDtmfDialer() {

		// hideMenu runs before the visibility change, so no dialer submenu stays open over the
		// options.
		Dtmf dtmf = (Dtmf) findViewById(R.id.dialer_incall_dtmf);

		// Prevent Dtmf menu from showing while in  options
		dtmf.hideMenu();
		dtmf.setVisibility(getCore().isCallDtmfActive() ? View.VISIBLE : View.GONE);

		// When the dialer opens it closes the options menu, and in landscape the top menu too.
		// When it closes, the top menu returns.
		if (dtmf.getVisibility() == View.VISIBLE) {
			View optionsMenu = findViewById(R.id.incall_options_menu);

			if (optionsMenu != null) {
				optionsMenu.setVisibility(View.GONE);
				Core.getInstance().setIsShowingCallOptions(false);
			}
			if (getCore().isLandscape()) {
				View extraMenu = findViewById(R.id.incall_top_menu);
				if (extraMenu != null) extraMenu.setVisibility(View.GONE);
			}
		} else {
			getCore().setIsShowingCallOptions(false);
			View extraMenu = findViewById(R.id.incall_top_menu);
			if (extraMenu != null) extraMenu.setVisibility(View.VISIBLE);
    	}
  	}

	//Update toggle options button image based on whether not the options menu is showing
	public void updateToggleOptionsButton() {
		// Only layouts with an options menu are touched. The icon shows collapse while open and
		// expand while closed.
		final View optionsMenu = findViewById(R.id.incall_options_menu);

		if (optionsMenu != null) {
			optionsMenu.setVisibility(getCore().isShowingCallOptions() ? View.VISIBLE : View.GONE);

			ImageButton toggleOptionsButton = (ImageButton) findViewById(R.id.btn_incall_toggle_options);
			toggleOptionsButton.setImageResource(getCore().isShowingCallOptions() ? R.drawable.incall_button_collapse : R.drawable.incall_button_expand);
		}
	}
	
  /**
   * Method responsible for updating the text of the Received text edit text and moving the cursor to the end of the text.
   */
	public void updateReceivedText() {

		// Picks the overlay field when it is visible, and otherwise the full-screen field if that
		// layout exists.
		EditText textView = null;
		if (findViewById(R.id.edit_incall_received_text).getVisibility() == View.VISIBLE) {
			textView = (EditText) findViewById(R.id.edit_incall_received_text);
		} else if (findViewById(R.id.incall_text_view_no_video) != null) {
			textView = (EditText) findViewById(R.id.edit_incall_received_text_no_video);
		}

		if (textView != null && textView.getVisibility() == View.VISIBLE) {
			final EditText receiveTextView = textView;
			// The refresh is posted to the view, so it runs on the view's UI thread with Core's
			// current buffer at that moment.
			textView.post(new Runnable() {
				public void run() {
					receiveTextView.setCursorVisible(false);
					String txt = getCore().getCurrentReceivedChat();
					receiveTextView.setText(txt);
					// Moving the selection near the end scrolls the field to the latest text; for
					// "hello" it lands at index 4. Empty text is skipped because length - 1 would
					// be -1.
					if (txt.length() > 0)
						receiveTextView.setSelection(receiveTextView.getText().toString().length() - 1);
				}
			});
		}
	}

  /**
   * Method responsible for updating visibility of the preview based on incoming call.
   */
  public void updatePreviewView() {
    // Without video both preview views are hidden. With video, a muted camera shows the
    // placeholder instead of the preview.
    if (getCore().isCallUsingVideo()) {
      boolean isMuted = getCore().isCameraMuted();
      
      setVisibility(R.id.image_incall_nowebcam_preview, isMuted ? View.VISIBLE : View.GONE);
      setVisibility(R.id.video_capture_surface, isMuted ? View.GONE : View.VISIBLE);
    } else {
      setVisibility(R.id.image_incall_nowebcam_preview, View.GONE);
      setVisibility(R.id.video_capture_surface, View.GONE);
    }
  }
  
  /**
   * Method responsible for switching camera.
   */
	public void switchCamera() {
		// Picks the first camera whose id differs from the current one. With a single camera
		// nothing changes.
		final int currentCameraId = getCore().getCameraDeviceId();

		for (AndroidCamera androidCamera : AndroidCameraConfiguration.retrieveCameras()) {
			if (androidCamera.id != currentCameraId) {
				getCore().setCameraDevice(androidCamera.id);
				break;
			}
		}
	}

	public void setFrontFacingCameraActive() {
		// Falls back to camera id 0 when no camera reports front facing.
		int cameraId = 0;
		
		for (AndroidCamera androidCamera : AndroidCameraConfiguration.retrieveCameras()) {
			if(androidCamera.frontFacing) {
				cameraId = androidCamera.id;
				break;
			}
		}

	    // A return value of 0 from setCameraDevice is treated as failure and only logged.
	    if (Core.getInstance().setCameraDevice(cameraId) == 0) {
	    	Log.d("myMMXtc","InCallActivity: unable to set video device");
	    }
	}

	public void initStreams() {
		// Called from every onCreate, before the surfaces are set up.
		getCore().initOutgoingStream();
	}

	public void hangup() {
		// Turns the speaker off and releases the wakelock before terminating, then fetches
		// messages and closes.
		getCore().enableSpeaker(false);
		getCore().releaseWakelock();
		getCore().terminateCall();

		(new GetMessagesAsyncTask()).execute();
      
		finish();
	}

	public void callClosed() {
		// Runs when Core reports the call ended. Unlike hangup, it does not terminate the call; it
		// disables the send fields so no more text can be typed.
		Log.d("myMMXtc", "-- InCallActivity: call closed");
		
		getCore().releaseWakelock();
		findViewById(R.id.edit_incall_sent_text).setEnabled(false);
		if (findViewById(R.id.incall_text_view_no_video) != null)
			findViewById(R.id.edit_incall_sent_text_no_video).setEnabled(false);

		getCore().enableSpeaker(false);

		(new GetMessagesAsyncTask()).execute();
		
		Log.d("myMMXtc", "-- InCallActivity: calling finish");
		finish();
	}

}
