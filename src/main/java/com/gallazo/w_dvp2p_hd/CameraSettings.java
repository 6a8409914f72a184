/*
 * Serializable bag of one camera's settings, kept as public mutable fields. Defaults are an empty
 * label, a frame rate and quality of 30, a volume of 100 and zero for every other number.
 */
package com.gallazo.w_dvp2p_hd;

import java.io.Serializable;
import java.util.Date;

public class CameraSettings implements Serializable {
    public String label = "";
    public int sortOrder = 0;
    /**
     * Holds the time at which the instance was constructed.
     */
    public Date createdDate = new Date(System.currentTimeMillis());
    public int frameRate = 30;
    public int brightness = 0;
    public int contrast = 0;
    public int saturation = 0;
    public int hue = 0;
    public int volume = 100;
    public int resolution = 0;
    public int rotation = 0;
    public int flip = 0;
    public int quality = 30;
    public int sharpness = 0;
    public int denoise = 0;
    public int nightMode = 0;
    public int lockStatus = 0;
    public int passwordStatus = 0;
    public int sdStatus = 0;
    public int fileOpResult = 0;
    public int recordInterval = 0;
    public int modeValue = 0;
    public int frequency = 0;
    public int recordTime = 0;
}
