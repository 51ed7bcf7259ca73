/*
 * Runs the full-screen ringing screen for an incoming call and ends with answering, declining or
 * closing it. onCreate shows the caller, wires the two buttons and a core event listener, and arms
 * a ringing timeout. onResume starts the alert, or closes the screen if the core no longer has a
 * call. startAlert starts a looping ring tone (normal ringer mode only) and a 500 ms timer that
 * toggles the vibrator and the camera flash. Every exit path goes through Cleanup, which sets the
 * shared aborted flag, cancels both timers and releases the player, vibrator, camera and torch.
 */
package se.dalnetro.mymmxtc.activity;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import se.dalnetro.mymmxtc.R;
import se.dalnetro.mymmxtc.androidwear.AndroidWearInterface;
import se.dalnetro.mymmxtc.base.ContactItem;
import se.dalnetro.mymmxtc.base.Contacts;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.CoreEventListener;
import se.dalnetro.mymmxtc.base.ImageList;
import se.dalnetro.mymmxtc.base.Settings;
import se.dalnetro.mymmxtc.base.myMMXtcApplication;

public class IncomingCallActivity extends BaseActivity {

    /**
     * Used only below API 23, where the alert timer opens the camera to drive the flash; released
     * by stopAlert or by FlashTick when aborted.
     */
    private Camera camera = null;

    private Timer alertTimer = null;
    /**
     * Fires decline once the core's ringing timeout has passed; Cleanup cancels it.
     */
    private Timer timeoutTimer = null;
    private Vibrator vibrator = null;
    /**
     * Alternates between vibrating and cancelling on successive 500 ms alert ticks.
     */
    private boolean vibratorSwitch = false;
    /**
     * When true, this instance skips all call setup in onCreate and the alert in onResume.
     */
    private boolean didChangeOrientation = false;
    /**
     * Makes answer and decline mutually exclusive, so a second tap on either button is ignored.
     */
    private boolean actionPerformed = false;

    private MediaPlayer player = null;
    /**
     * Created while the activity is constructed, so the timeout's decline is posted back to that
     * thread's looper rather than run on the Timer thread.
     */
    private Handler timeoutHandler = new Handler();

    /**
     * Each screen has its own flag, so an older screen's Cleanup does not stop a newer one's
     * alert. Timer ticks read it so they stop acting once Cleanup has run.
     */
    private boolean aborted = false;
    /**
     * Torch state on API 23 and up, where there is no Camera object whose flash mode could be read
     * back.
     */
    private boolean flashIsOn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.incomingcall_activity);
        // Until Cleanup runs, the alert ticks act.
        aborted = false;

        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        Window window = getWindow();
        // The flags that lift the lock screen and wake the display are added only while the
        // keyguard is restricting input.
        if (km.inKeyguardRestrictedInputMode()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // Don't turn screen off during an active call

        didChangeOrientation = applyDeviceSpecificOrientation();

        if (!didChangeOrientation)
        {
            TextView txtCallFrom = (TextView) findViewById(R.id.label_incomingcall_from);
            // The raw address comes from the "address" intent extra; parsing also sets the
            // contact's picture if one is found.
            String incomingAddress = this.parseIncomingAddress((String) getIntent().getExtras().get("address"));
            txtCallFrom.setText(incomingAddress);

            AndroidWearInterface.showNotification(getString(R.string.label_incoming_call), incomingAddress, 1);

            View btnAnswer = findViewById(R.id.btn_incomingcall_answer);
            btnAnswer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (actionPerformed == false) {
                        actionPerformed = true;
                        answer();
                    }
                }
            });

            View btnDecline = findViewById(R.id.btn_incomingcall_decline);
            btnDecline.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (actionPerformed == false) {
                        actionPerformed = true;
                        decline();
                    }
                }
            });

            // Both a remote cancel and a closed call end this screen; each posts to the core's UI
            // handler so incomingCallCancelled runs on that handler's thread, not on the caller's.
            listener = new CoreEventListener()
            {
                @Override
                public void onIncomingCallCancelled() {
                    Core.getInstance().getUiHandler().post(new Runnable() {
                        public void run() {
                            incomingCallCancelled();
                        }
                    });
                }

                @Override
                public void onCallClosed() {

                    Core.getInstance().getUiHandler().post(new Runnable() {
                        public void run() {
                            incomingCallCancelled();
                        }
                    });
                }
            };

            timeoutTimer = new Timer();

            // First run is after getRingingTimeout() seconds, for example 30 gives 30000 ms, then
            // it repeats every second; the decline it posts calls Cleanup, which cancels this
            // timer.
            timeoutTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    timeoutHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            decline();
                        }
                    });
                }
            }, getCore().getRingingTimeout() * 1000, 1000L);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        if (!didChangeOrientation)
        {
            // If the call has already gone by the time the screen becomes visible, close it
            // instead of ringing.
            if (getCore().isCallNull()) {
                this.incomingCallCancelled();
            } else {
                startAlert();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the ringing and timers even when the activity is destroyed without a button being
        // pressed.
        Cleanup();
    }

    @Override
    public void onBackPressed() {
        // Ignore back button
    }

    /**
     * Picks the text to show for the caller, in this order: a quoted display name in the address,
     * then the matching contact's display name, then the part after the core's SIP prefix; returns
     * null if none of these apply.
     */
    public String parseIncomingAddress(String address) {

        String displayName = null;
        String s = null;

        // Displayname may be contained in address on format |"|Displayname|"|
        if (address.contains("\"")) {

            int startIndex = address.indexOf('"');
            int substringIndex = startIndex + 1;
            int endIndex = address.indexOf('"', substringIndex);
            int length = endIndex - startIndex;

            if (startIndex >= 0 && endIndex > 0 && length > 1) {
                displayName = address.subSequence(substringIndex, endIndex).toString();
            }
        }

        // Narrows the address to the text between the first '<' and the first '>', e.g.
        // "sip:alice@host", before the contact lookup and prefix split.
        if (address.contains("<") && address.contains(">")) {

            int startIndex = address.indexOf('<');
            int endIndex = address.indexOf('>');
            address = address.substring(startIndex + 1, endIndex);
        }

        int contactIndex = Contacts.indexOfAddress(address);
        if (contactIndex >= 0) {
            ContactItem contact = Contacts.getContact(contactIndex);

            // The picture is shown whenever a contact matches, even when the quoted name already
            // supplies the display name.
            Bitmap bm = ImageList.getImage(contact.getImageUrl());
            if (bm != null) {
                ImageView image = (ImageView) findViewById(R.id.image_incomingcall_image);
                image.setImageBitmap(bm);
            }

            // Fetch display name from contact
            if (displayName == null) {
                displayName = contact.getDisplayName();
            }
        }

        String sipPrefix = Core.getInstance().getSipPrefix();

        if (displayName == null) {
            if (address.contains(sipPrefix)) {
                // Everything after the first occurrence of the prefix; with prefix P, "Pbob@host"
                // yields "bob@host".
                String[] components = address.split(sipPrefix);
                s = components[1];
            }
        } else {
            s = displayName;
        }

        return s;
    }

    /**
     * Releases every alert resource and unregisters the core listener; each resource is nulled
     * afterwards, so calling it again does nothing further.
     */
    public void stopAlert() {

        if (listener != null) {
            Core.getInstance().removeEventListener(listener);
        }

        if (alertTimer != null) {
            alertTimer.cancel();
            alertTimer.purge();
            alertTimer = null;
        }

        // Below API 23 the flash is held through an open Camera, which must be released; from 23
        // on, the torch of the first listed camera is switched off and flashIsOn is reset.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        } else {
            try {
                CameraManager camManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                    String cameraId = camManager.getCameraIdList()[0];
                    camManager.setTorchMode(cameraId, false);
                }
                flashIsOn = false;
            } catch (CameraAccessException e) {
                Log.w("myMMXtc", "Caught exception setting flash OFF: " + e.getMessage());
            }
        }

        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }

        if (player != null) {
            player.stop();
            player.reset();
            player.release();
            player = null;
        }
    }

    /**
     * Called from the alert timer thread on every tick that uses the flash, and flips the torch
     * once per call, so at 500 ms ticks the light is on for 500 ms and off for 500 ms.
     */
    public void FlashTick() {

        boolean hasCameraFlash = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // In Marshmallow we can flash the light quite easily
            CameraManager camManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);

            // Checking aborted here stops a tick that races Cleanup from turning the torch back on
            // after stopAlert switched it off.
            if(hasCameraFlash && aborted == false) {
                if (flashIsOn) {
                    try {
                        String cameraId = camManager.getCameraIdList()[0];
                        camManager.setTorchMode(cameraId, false);
                        flashIsOn = false;
                    } catch (CameraAccessException e) {
                        Log.w("myMMXtc", "Caught exception setting flash OFF: " + e.getMessage());
                    }
                } else {
                    try {
                        String cameraId = camManager.getCameraIdList()[0];
                        camManager.setTorchMode(cameraId, true);
                        flashIsOn = true;
                    } catch (CameraAccessException e) {
                        Log.w("myMMXtc", "Caught exception setting flash ON: " + e.getMessage());
                    }
                }
            }
        } else {
            // Pre-Marshmallow needs to try to turn on/off the flash engine if the requested camera api is available
            if (aborted || camera == null) {
                // Early abort if we're no longer trying to flash, or camera already is closed on us
                if (camera != null) {
                    camera.release();
                    camera = null;
                }
                return;
            }

            if(hasCameraFlash) {
                Camera.Parameters params = camera.getParameters();

                if (aborted == false) {
                    // Below API 23 the current flash mode read from the camera is the toggle
                    // state: torch goes to off with the preview stopped, anything else goes to
                    // torch with the preview started.
                    if (params.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                        // Turn it off
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(params);
                        camera.stopPreview();
                    } else {
                        // Turn it on
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(params);
                        camera.startPreview();
                    }
                }
            }
        }
    }

    /**
     * Called from onResume, so it can run more than once per screen; any existing player and alert
     * timer are stopped first so only one of each is active.
     */
    public void startAlert() {

        final Settings settings = Core.getInstance().getSettings();
        vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);

        int ringerMode = ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).getRingerMode();

        // Only normal ringer mode plays the looping ring tone; silent and vibrate modes log and go
        // on to the timer, which still vibrates and flashes.
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_NORMAL: {
                // Regular ring mode

                if (player != null) {
                    player.stop();
                    player.reset();
                    player.release();
                }

                player = MediaPlayer.create(this, R.raw.ringsignal);
                player.setLooping(true);
                player.start();
                break;
            }
            case AudioManager.RINGER_MODE_SILENT: {
                // don't ring at all
                Log.d("myMMXtc", "Device is in silent mode, don't play ringsignal.");
                break;
            }
            case AudioManager.RINGER_MODE_VIBRATE: {
                // don't ring at all, vibrate only
                Log.d("myMMXtc", "Device is in vibrate mode, don't play ringsignal.");
                break;
            }
        }

        if (alertTimer != null) {
            alertTimer.cancel();
            alertTimer.purge();
        }

        alertTimer = new Timer();
        // Runs right away and then every 500 ms on the Timer's own thread until stopAlert cancels
        // it.
        alertTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                if (aborted == true) {
                    // Early abort
                    return;
                }

                // Initiate camera exclusively to ourselves, if the API level is lower than M
                boolean useFlash = false;

                // The camera is opened only when the flash setting is on and the device has a
                // flash, and only once; a failure is logged and leaves camera null.
                if (settings.isUseFlash() && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                    try {
                        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M && camera == null) {
                            // Get an instance of the Camera object ourselves.
                            camera = Camera.open();
                        }
                    } catch (Exception e) {
                        Log.w("myMMXtc", "Caught exception when opening camera: ", e);
                    }
                }

                // Check if flash is possible
                if (camera != null && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    Camera.Parameters params = camera.getParameters();

                    if (params != null && params.getFlashMode() != null) {
                        List<String> supportedFlashModes = params.getSupportedFlashModes();
                        if (supportedFlashModes != null && supportedFlashModes.isEmpty() == false) {
                            // Check if just "off" supported
                            if (supportedFlashModes.size() == 1 && supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF)) {
                                // Flash not supported
                                useFlash = false;
                            } else {
                                // Flash is supported
                                useFlash = true;
                            }
                        }
                    }
                } else {
                    // Check flash feature and camera permission
                    boolean hasCameraFlash = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
                    // Checked on every tick, so a permission granted while the phone rings takes
                    // effect on the next tick.
                    boolean hasMarshmallowRightCameraPermission = ContextCompat.checkSelfPermission(myMMXtcApplication.getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

                    Log.d("myMMXtc", "Flash: hasCameraFlash=" + hasCameraFlash + ", isEnabled=" + hasMarshmallowRightCameraPermission);

                    if (hasCameraFlash && hasMarshmallowRightCameraPermission) {
                        useFlash = true;
                    } else {
                        useFlash = false;
                    }
                }

                if (useFlash) {
                    // Tick alternating flash
                    FlashTick();
                }

                // Toggle vibrator. stopAlert may null the field meanwhile on the UI thread.
                Vibrator vibrator = IncomingCallActivity.this.vibrator;
                if (vibrator != null) {
                    if (vibratorSwitch) {
                        vibratorSwitch = false;
                        vibrator.cancel();
                    } else {
                        vibratorSwitch = true;
                        // With repeat -1 the pattern plays once: no delay, vibrate 250 ms, pause
                        // 250 ms; since every other tick cancels, there is one buzz per second.
                        vibrator.vibrate(new long[]{0, 250, 250}, -1);
                    }
                }
            }
        }, 0, 500);
    }

    public void Cleanup() {

        // Set before anything is stopped so that timer ticks already running see it and stop
        // acting.
        aborted = true;
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        stopAlert();
    }

    /**
     * To be called when an ringing call has be cancelled remotely.
     */
    public void incomingCallCancelled() {

        Cleanup();
        finish();
    }

    public void answer() {

        // The alert is stopped before the core answers, so the ring tone and flash do not carry
        // over into the call screen.
        Cleanup();

        Core.getInstance().answerCall();

        Intent inCallIntent = new Intent().setClass(this, InCallActivity.class);
        startActivity(inCallIntent);
        this.finish();
    }

    public void decline() {

        Cleanup();

        // The wake lock is released before the core declines the call; this path runs both on the
        // decline button and on the ringing timeout.
        Core.getInstance().releaseWakelock();

        Core.getInstance().declineCall();
        this.finish();
    }
}
