/*
 * Copies each incoming Speex RTP payload into a pooled byte array and passes it to the audio
 * renderer with the packet's timestamp and sequence number. It also reports the received byte
 * count to the network subscriber.
 */
package com.opentok.rtp.codec;

import com.opentok.media.AudioRenderer;
import com.opentok.media.EncodedFrameListener;
import com.opentok.network.NetworkSubscriber;
import com.opentok.rtp.RtpConsumer;
import com.opentok.rtp.RtpDataPacket;
import com.opentok.rtp.RtpPacket;
import com.opentok.sdp.MediaDescription;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpeexDepacketizer implements RtpConsumer {

  @SuppressWarnings("unused")
  private static Logger logger = LoggerFactory.getLogger("opentok-rtp-speex");

  private AudioRenderer renderer;

  /**
   * Arrays return here only when the renderer returns true for the frame they carried.
   */
  private ConcurrentLinkedQueue<byte[]> frameBufferPool = new ConcurrentLinkedQueue<>();
  private NetworkSubscriber networkSubscriber;

  private byte[] getFrameBuffer(int size) {
    byte[] buf = frameBufferPool.poll();
    // A pooled array is reused only if its length equals the payload length; otherwise a new one
    // is allocated, so a 38-byte array is not reused for a 20-byte payload.
    if (buf == null || buf.length != size) {
      buf = new byte[size];
    }
    return buf;
  }

  @Override
  public void consumeRtpPacket(final RtpPacket rtpPacket,
                               final CompletionHandler handler) {
    if (rtpPacket instanceof RtpDataPacket) {
      RtpDataPacket packet = (RtpDataPacket) rtpPacket;
      ByteBuffer payload = packet.getPayloadBuffer();
      byte[] frame = getFrameBuffer(packet.getPayloadLength());
      // Copies exactly frame.length bytes, starting at the payload buffer's current position.
      payload.get(frame);
      boolean res = false;
      if (renderer != null)
        res = renderer.onFrameReceived(new EncodedFrameListener.EncodedFrame(
                frame, 0, frame.length,
                packet.getTS(), packet.getSN()));
      if (res) {
        frameBufferPool.offer(frame);
      }
      networkSubscriber.didInAudioBitsPerSecond(frame.length);
    }
  }

  @Override
  public void consumeRtpPackets(final List<RtpPacket> rtpPackets,
                                final RtpConsumer.CompletionHandler handler) {
  }

  @Override
  public void setMediaDescription(MediaDescription mediaDescription) {
    logger.warn("unimplemnted function setMediaDescription");
  }

  @Override
  public void close() throws IOException {
    // Stops the renderer but leaves it set on this object.
    if (renderer != null) {
      renderer.stop();
    }
  }

  public void setRenderer(AudioRenderer renderer) {
    this.renderer = renderer;
  }

  public void setNetworkSubscriber(NetworkSubscriber networkSubscriber) {
    this.networkSubscriber = networkSubscriber;
  }

  public NetworkSubscriber getNetworkSubscriber() {
    return networkSubscriber;
  }

}
