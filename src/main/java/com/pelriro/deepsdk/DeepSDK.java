/*
 * Process-wide entry point that sets up shared services once and then forwards most camera,
 * surface and focus calls to the CameraManager singleton. init must run before any method that
 * uses the stored context, the background handler or the time-of-flight manager, because those
 * fields stay null until then. init also decides from the device product string whether this
 * process is the host and tells the protocol layer. On a host it also starts looping audio and
 * initializes camera focus over UDP. Loading the class loads the native deepsdk library through
 * its static block.
 */
package com.pelriro.deepsdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.pelriro.deepsdk.camera.CameraConfig;
import com.pelriro.deepsdk.camera.CameraManager;
import com.pelriro.deepsdk.camera.CropParam;
import com.pelriro.deepsdk.camera.TofManager;
import com.pelriro.deepsdk.common.BackgroundThreadHandler;
import com.pelriro.deepsdk.common.CallbackTask;
import com.pelriro.deepsdk.common.Singleton;
import com.pelriro.deepsdk.io.socket.UdpManager;
import com.pelriro.deepsdk.protocol.ProtoFrame;
import com.pelriro.deepsdk.protocol.ProtocolManager;

import java.io.IOException;
import java.util.Optional;

public class DeepSDK implements IDeepSDK {

    public static final String TAG = DeepSDK.class.getSimpleName();
    /**
     * Static so other classes can read it without the instance; it stays false until init compares
     * Build.PRODUCT.
     */
    public static boolean isHost = false;

    /**
     * Built on the first getInstance call through Singleton's create hook; the private constructor
     * leaves this as the only way to get an instance.
     */
    private static final Singleton<DeepSDK> instance = new Singleton<DeepSDK>() {
        @Override
        protected DeepSDK create() {
            return new DeepSDK();
        }
    };

    private Context context;
    private BackgroundThreadHandler threadHandler;
    /**
     * Short counter: getSeq returns it and then increments it, so after 32767 the next value is
     * -32768.
     */
    private short seq;
    private TofManager tofManager;
    private TofManager.CallbackHandler tofCallbackHandler;

    private MediaPlayer mediaPlayer;

    private DeepSDK() {
    }

    public static DeepSDK getInstance() {
        return instance.get();
    }

    /**
     * Releases any previous player before building a new one, so a repeated call leaves one
     * player. The URI is built from the package name and the raw resource id. prepare() is
     * synchronous, and the prepared listener then starts looping playback. On IOException it logs
     * and returns without playing.
     */
    private void startDummyAudio(){
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
        }

        @SuppressLint("DefaultLocale")
        String alarmPath = String.format("android.resource://%s/%s",
                getApplicationContext().getPackageName(), R.raw.dummy);
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(getApplicationContext(),
                    Uri.parse(alarmPath));
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                    .setUsage(AudioAttributes.USAGE_MEDIA).build());
            mediaPlayer.setLooping(true);
            mediaPlayer.setOnPreparedListener(MediaPlayer::start);
            mediaPlayer.prepare();
        } catch (IOException e) {
            Log.e(TAG,  "doSoundFix: failed");
            e.printStackTrace();
            return;
        }
        Log.i(TAG,  "doSoundFix: success");
    }

    /**
     * Order matters: the context is stored before TofManager and startDummyAudio use it, and
     * isHost is computed before registerLocalType and the host-only branch read it. TofManager
     * callbacks run on the main looper.
     */
    public void init(Context context) {
        this.context = context;
        tofCallbackHandler = new TofManager.CallbackHandler(Looper.getMainLooper());
        tofManager = new TofManager(context, tofCallbackHandler);
        threadHandler = new BackgroundThreadHandler();
        DeepSDK.isHost =  "sdm660_64".equals(Build.PRODUCT);
        ProtocolManager.getInstance().registerLocalType(DeepSDK.isHost);
        seq = 0;
        if (isHost){
            startDummyAudio();
            UdpManager.getInstance().initCameraFocus();
        }
    }

    @Override
    public Context getApplicationContext() {
        return context;
    }

    public void postRunnable(Runnable task) {
        threadHandler.postRunnable(task);
    }

    public void postCallbackTask(CallbackTask task) {
        threadHandler.postCallbackTask(task);
    }

    public ProtoFrame waitTask(CallbackTask task) {
        return threadHandler.waitTask(task);
    }

    /**
     * Post-increment: the first call returns 0, the next returns 1.
     */
    public short getSeq() {
        return seq++;
    }

    public void enableProtocol(ProtocolManager.ProtocolTask realTask) {
        ProtocolManager.getInstance().enableProtocol(realTask);
    }

    public void disableProtocol() {
        ProtocolManager.getInstance().disableProtocol();
    }

    /**
     * Empty while CameraManager holds no config, which is the case until setAndSaveCameraConfig
     * runs and again after the camera is released; setCamera alone does not store one.
     */
    public Optional<CropParam> getCropParam() {
        return Optional.ofNullable(CameraManager.getInstance().getCameraConfig())
                .map(CameraConfig::getCropParam);
    }

    /**
     * Same effect as updateCropOffset.
     */
    public void setCropParam(int dx, int dy) {
        CameraManager.getInstance().updateCropOffset(dx, dy);
    }

    public void finishCalibrate(int dx, int dy) {
        CameraManager.getInstance().finishCalibrate(dx, dy);
    }

    /**
     * A false result from CameraManager becomes a RuntimeException; reflection failures from
     * opening the camera propagate unchanged.
     */
    @Override
    public void openCamera() throws Exception {
        if (!CameraManager.getInstance().openCamera()) {
            throw new RuntimeException("Cannot get camera instance.");
        }
    }

    @Override
    public void setCamera(CameraConfig setting) {
        CameraManager.getInstance().setCamera(setting);
    }

    /**
     * Unlike setCamera, this also keeps the config in CameraManager, so crop and preview calls can
     * read it later.
     */
    public void setAndSaveCameraConfig(CameraConfig setting) {
        CameraManager.getInstance().SetAndSaveCameraConfig(setting);
    }

    @Override
    public void updateCropOffset(int dx, int dy) {
        CameraManager.getInstance().updateCropOffset(dx, dy);
    }

    public void startPreview() throws IOException {
        CameraManager.getInstance().startPreview();
    }

    public void stopPreview() {
        CameraManager.getInstance().stopPreview();
    }

    public void enableRender() {
        CameraManager.getInstance().enableRender();
    }

    public void disableRender() {
        CameraManager.getInstance().disableRender();
    }

    public void setCameraDataListener(CameraManager.CameraDataListener listener) {
        CameraManager.getInstance().setCameraDataListener(listener);
    }

    public void processImage(byte[] data) {
        CameraManager.getInstance().processImage(data);
    }

    public void onSurfaceCreated(Surface surface) {
        CameraManager.getInstance().onSurfaceCreated(surface);
    }

    public void onSurfaceChanged(Surface surface) {
        CameraManager.getInstance().onSurfaceChanged(surface);
    }

    public void onSurfaceDestroyed(Surface surface) {
        CameraManager.getInstance().onSurfaceDestroyed(surface);
    }

    @Deprecated
    public void enableAutoFocus() {
        CameraManager.getInstance().enableAutoFocus();
    }

    @Deprecated
    public void disableAutoFocus() {
        CameraManager.getInstance().disableAutoFocus();
    }

    /**
     * Goes to the serial time-of-flight manager rather than the camera, so init must have run.
     */
    public void enableAutoFocusTof(){
        tofManager.enableAutoFocus();
    }

    public void disableAutoFocusTof(){
        tofManager.disableAutoFocus();
    }

    public void addViewId(int id) {
        CameraManager.getInstance().addViewId(id);
    }

    /**
     * True when this removed the last view id and the camera was released.
     */
    public boolean removeViewId(int id) {
        return CameraManager.getInstance().removeViewId(id);
    }

    public void recyclePreviewBytes(byte[] bytes) {
        CameraManager.getInstance().recyclePreviewBytes(bytes);
    }

    static {
        // Runs when the class is first initialized, so the native library is loaded before
        // getInstance can return.
        Log.e(TAG, "DeepSDK: loadlibrary");
        System.loadLibrary("deepsdk");
    }
}
