/*
 * Chooses which camera to open and opens it through the system camera service, building a
 * CameraInfo for each id from the resolution names set earlier.
 */
package com.nornezo.camera;

import android.content.Context;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;

import com.nornezo.App;

/**
 * Picks the camera to open, the front one first, and opens it with the wanted preview sizes.
 */
public final class ResolutionPicker {
    private static ResolutionPicker instance;
    /**
     * Empty until setResolutions runs; each CameraInfo built here receives whatever array is set
     * at that moment.
     */
    private static String[] resolutions = new String[0];

    public static void setResolutions(String[] names) {
        resolutions = names;
    }

    /**
     * Created on the first call and reused afterwards.
     */
    public static ResolutionPicker getInstance() {
        if (instance == null) instance = new ResolutionPicker();
        return instance;
    }

    private CameraManager manager() {
        return (CameraManager) App.instance.getSystemService(Context.CAMERA_SERVICE);
    }

    /** The front camera, else the first one, else "". */
    public String getCurrentCameraId() {
        // Stays empty when no camera exists or when listing throws before any id is seen, since
        // the exception is ignored.
        String first = "";
        try {
            for (String id : manager().getCameraIdList()) {
                // Returns the first front-facing id at once; otherwise the first listed id is kept
                // as the fallback.
                if (new CameraInfo(id, manager(), resolutions).isFront) return id;
                if (first.isEmpty()) first = id;
            }
        } catch (Exception ex) {
        }
        return first;
    }

    /**
     * The CameraInfo is built before openCamera, so an exception from it leaves the camera
     * unopened; the device itself arrives later through callback on handler.
     */
    public CameraInfo openCamera(String id, CameraDevice.StateCallback callback, Handler handler) throws Exception {
        CameraInfo info = new CameraInfo(id, manager(), resolutions);
        manager().openCamera(id, callback, handler);
        return info;
    }
}
