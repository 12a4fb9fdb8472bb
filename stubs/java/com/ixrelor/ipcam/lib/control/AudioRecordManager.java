/*
 * Stand-in for com.ixrelor.ipcam.lib.control.AudioRecordManager of the P2P camera library: owns the
 * microphone recorder used for talking to a camera. With no device it holds no recorder until one is
 * started; uninitAudioRecord releases it.
 */
package com.ixrelor.ipcam.lib.control;

import android.media.AudioRecord;

public class AudioRecordManager {

	private static AudioRecordManager instance;
	private AudioRecord audioRecord;

	public static synchronized AudioRecordManager getInstance() {
		if (instance == null) {
			instance = new AudioRecordManager();
		}
		return instance;
	}

	public synchronized void uninitAudioRecord() {
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
	}
}
