/*
 * Scans a QR code from the back camera. Preview needs both an open camera and a live surface, and
 * these become ready in either order: openCamera starts preview if the surface exists, and
 * surfaceCreated starts it if the camera is open. Frames arrive one at a time through a one-shot
 * callback that is re-armed after each failed decode. The first decoded text is returned under
 * "result" with RESULT_OK. onPause releases the camera and onResume opens it again.
 */
package com.jalrevex.zxing.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jalrevex.R;

import java.io.IOException;
import java.util.List;

/**
 * 扫描二维码：相机预览的每一帧交给zxing解码，解出后把文字放在"result"里返回
 */
public class CaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final int REQUEST_CAMERA = 1;

    private Camera camera;
    private SurfaceHolder holder;
    /**
     * Tracks whether the SurfaceView's surface exists, which startPreview needs for
     * setPreviewDisplay.
     */
    private boolean hasSurface;
    /**
     * The permission prompt pauses and resumes this activity, so onResume runs again while a
     * request is still open. This flag stops a second request from being issued then.
     */
    private boolean permissionAsked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.capture_surface);
        holder = surfaceView.getHolder();
        // The surface is created asynchronously; its callbacks below set hasSurface and may start
        // the preview.
        holder.addCallback(this);
        findViewById(R.id.capture_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button leaves with RESULT_CANCELED and no data.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else if (!permissionAsked) {
            permissionAsked = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 允许后onResume会打开相机，拒绝则退出
        if (requestCode == REQUEST_CAMERA
                && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            noCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The callback is cleared before stopping and releasing so no frame reaches a released
        // camera. Setting the field to null lets onResume reopen the camera and makes late frames
        // be ignored.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void openCamera() {
        // onResume can run repeatedly, so an already open camera is kept as it is.
        if (camera != null) {
            return;
        }
        try {
            // Camera.open throws a RuntimeException when the camera is in use or cannot be opened;
            // that case is handled like a missing camera.
            camera = Camera.open();// 后置摄像头，没有时返回null
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            noCamera();
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        // The supported list can be null. Continuous-picture mode keeps refocusing on its own,
        // with no autoFocus calls.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
        // A one-shot callback delivers a single frame, so decoding never overlaps. onPreviewFrame
        // re-arms it after each failure.
        camera.setOneShotPreviewCallback(this);
        // If the surface is not ready yet, surfaceCreated starts the preview later.
        if (hasSurface) {
            startPreview();
        }
    }

    private void startPreview() {
        try {
            // A failed setPreviewDisplay is only printed, and preview is started anyway.
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Only the on-screen image is rotated. Frames still arrive in the sensor's orientation,
        // and the decoder reads QR codes at any rotation.
        camera.setDisplayOrientation(90);// 竖屏
        camera.startPreview();
    }

    private void noCamera() {
        Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // A frame can still arrive after onPause has released the camera; it is dropped.
        if (camera == null) {
            return;
        }
        // NV21的前width*height字节就是亮度
        Camera.Size size = cam.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            // HybridBinarizer turns luminance into black and white. decode throws a
            // ReaderException subclass when no code is found or it cannot be read.
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            Intent intent = new Intent();
            intent.putExtra("result", result.getText());
            setResult(RESULT_OK, intent);
            finish();
        } catch (ReaderException e) {
            // 没解出来，等下一帧
            camera.setOneShotPreviewCallback(this);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Starts the preview here when the camera opened before the surface existed.
        hasSurface = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Only the flag is cleared; the camera itself is released in onPause.
        hasSurface = false;
    }
}
