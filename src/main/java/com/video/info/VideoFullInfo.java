/*
 * Mutable holder for one video playback result: initial buffer time, stalling ratio, play
 * duration, bitrate, resolution and two codec values. The default constructor leaves every field
 * at zero, and each setter replaces its value. toString renders all seven fields on one line.
 */
package com.video.info;

public class VideoFullInfo {

    private double initialBufferTime;
    private double stallingRatio;
    private double videoPlayDuration;
    /**
     * Has a setter but no getter, so outside this class the bitrate is read only through toString.
     */
    private double videoBitrate;
    private int videoResolution;
    private int videoCode;
    private int videoCodeProfile;

    public VideoFullInfo() {
    }

    public double getInitialBufferTime() {
        return this.initialBufferTime;
    }

    public void setInitialBufferTime(double initialBufferTime) {
        this.initialBufferTime = initialBufferTime;
    }

    public double getStallingRatio() {
        return this.stallingRatio;
    }

    public void setStallingRatio(double stallingRatio) {
        this.stallingRatio = stallingRatio;
    }

    public double getVideoPlayDuration() {
        return this.videoPlayDuration;
    }

    public void setVideoPlayDuration(double videoPlayDuration) {
        this.videoPlayDuration = videoPlayDuration;
    }

    public void setVideoBitrate(double videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    public int getVideoResolution() {
        return this.videoResolution;
    }

    public void setVideoResolution(int videoResolution) {
        this.videoResolution = videoResolution;
    }

    public int getVideoCode() {
        return this.videoCode;
    }

    public void setVideoCode(int videoCode) {
        this.videoCode = videoCode;
    }

    public int getVideoCodeProfile() {
        return this.videoCodeProfile;
    }

    public void setVideoCodeProfile(int videoCodeProfile) {
        this.videoCodeProfile = videoCodeProfile;
    }

    @Override
    public String toString() {
        // Fields appear in declaration order, for example VideoFullInfo{initialBufferTime=0.0,
        // stallingRatio=0.0, ...} for a fresh instance.
        return "VideoFullInfo{initialBufferTime=" + this.initialBufferTime + ", stallingRatio=" + this.stallingRatio + ", videoPlayDuration=" + this.videoPlayDuration + ", videoBitrate=" + this.videoBitrate + ", videoResolution=" + this.videoResolution + ", videoCode=" + this.videoCode + ", videoCodeProfile=" + this.videoCodeProfile + '}';
    }
}
