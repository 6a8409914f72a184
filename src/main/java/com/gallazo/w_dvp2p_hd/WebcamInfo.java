/*
 * Holds one camera's settings as public fields with defaults, plus a few pass-through accessors.
 * The database layer fills it per row: user, password, ip, mediaPort, port, path, remark, secret,
 * mode and name, as CameraListTest checks. It travels between activities as a Serializable intent
 * extra. The snapshot Bitmap is transient, so it is never written to the stream and is null in any
 * copy read back.
 */
package com.gallazo.w_dvp2p_hd;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * Serializable with no declared serialVersionUID, so changing the field list changes the stream
 * class identity. Only some fields have accessors; the rest are read and written directly.
 */
public class WebcamInfo implements Serializable {
    /**
     * Defaults: stream port 7070 and control (media) port 5566.
     */
    public int port = 7070;
    public int mediaPort = 5566;
    /**
     * The nickname the camera list shows as a row's first line.
     */
    public String name = "Cam_Default";
    public String ip = "10.10.10.254";
    /**
     * Holds two entries separated by ';'.
     */
    public String path = "webcam;mjwebcam";
    public String uid = "sportdv000";
    public int mode = 1;
    public String user = "admin";
    public String password = "admin";
    public int id = 1;
    public int deviceType = 1;
    public int streamType = 1;
    /**
     * Holds the camera's P2P UID. The list shows it under the nickname, sends it as "stkp2pid",
     * and delete and edit lookups match on it.
     */
    public String remark = "";
    /**
     * The P2P password paired with remark, sent to the live view as "stkp2ppass".
     */
    public String secret = "888888";
    public String note = "";
    public int flags = 0;
    public transient Bitmap snapshot;
    public String debugLog = "";
    /**
     * Starts at 0. The status search sets 1 for a camera that answered and 3 for one that did not,
     * and the list dims rows that are not found.
     */
    public int onlineState = 0;

    /**
     * Getters and setters pass values through as given, with no null, empty or range check.
     */
    public String getUser() {
        return this.user;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public int getId() {
        return this.id;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUid() {
        return this.uid;
    }

    public void setMediaPort(int mediaPort) {
        this.mediaPort = mediaPort;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPath() {
        return this.path;
    }

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getIp() {
        return this.ip;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getPort() {
        return this.port;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getMediaPort() {
        return this.mediaPort;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getStreamType() {
        return this.streamType;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getPassword() {
        return this.password;
    }

    public String getRemark() {
        return this.remark;
    }

    public String getSecret() {
        return this.secret;
    }
}
