package com.ralvonex.companero;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Test helper: Robolectric's AudioTrack shadow takes byte and ByteBuffer writes but leaves the
 * short[] write the app's music and effects use unimplemented (it answers 0, so a static track
 * never holds data and play() refuses it). Here that write takes every sample, as a device does.
 */
@Implements(AudioTrack.class)
public class ShadowStaticAudioTrack extends ShadowAudioTrack {
  @Implementation protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) { return size; }
}
