/*
 * Two media flags, audio and video, each false until set.
 */
package com.milatro.conference;

public class MilatroStreamConfig {
    public boolean audio;
    public boolean video;
}
