/*
 * Reassembles H.264 NAL units from RTP payloads and hands each one to the configured AvcDecoder.
 * consumeRtpPacket reads the NAL type from the low five bits of the first payload byte. It sends
 * aggregation packets to unpackSingleTimeAggregationPacket, fragmentation units to
 * concatenateFragmentationUnit, and any other payload straight to the decoder. Fragments build up
 * across calls in one growable buffer, so the pieces of a unit must arrive in order. setAvcDecoder
 * must be called before any packets arrive and before setMediaDescription or close.
 */
package com.opentok.rtp.codec;

import com.opentok.media.avc.AvcDecoder;
import com.opentok.network.NetworkSubscriber;
import com.opentok.rtp.RtpConsumer;
import com.opentok.rtp.RtpDataPacket;
import com.opentok.rtp.RtpPacket;
import com.opentok.sdp.MediaDescription;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvcDepacketizer implements RtpConsumer {

  @SuppressWarnings("unused")
private static Logger logger = LoggerFactory.getLogger("opentok-rtp-avc");

  private AvcDecoder avcDecoder;
  /**
   * Holds the NAL unit being rebuilt from fragments; its position is the length assembled so far,
   * and it is swapped for a larger buffer when a fragment would not fit.
   */
  private ByteBuffer fragmentationUnitBuffer = ByteBuffer.allocate(4096);
  private NetworkSubscriber networkSubscriber;

  @Override
  public void consumeRtpPacket(final RtpPacket rtpPacket,
                               final RtpConsumer.CompletionHandler handler) {
    if (!(rtpPacket instanceof RtpDataPacket))
      return;
    RtpDataPacket rtpDataPacket = (RtpDataPacket)rtpPacket;
    byte[] data = rtpDataPacket.getData();
    int offset = rtpDataPacket.getPayloadOffset();
    int length = rtpDataPacket.getPayloadLength();
    // For example, a first byte of 0x7C gives 0x7C & 0x1f = 28, a fragmentation unit.
    int nal_unit_type = data[offset] & 0x1f;

    if (networkSubscriber != null){
      networkSubscriber.didInBitsPerSecond(data.length);
    }

    switch (nal_unit_type) {
      case 24: // single-time aggregation packet
      case 25:
        unpackSingleTimeAggregationPacket(nal_unit_type, data, offset, length);
        break;

      case 28: // fragmentation unit
      case 29: // fragmentation unit
        concatenateFragmentationUnit(nal_unit_type, data, offset, length);
        break;

      // The payload is one complete NAL unit, header byte included; the decoder input points at
      // the packet's own array, which is not copied.
      default: // NALU
        AvcDecoder.DecoderInput decoderInput = new AvcDecoder.DecoderInput();
        decoderInput.data = data;
        decoderInput.offset = offset;
        decoderInput.length = length;
        avcDecoder.offerDecoder(decoderInput);
        break;
    }
  }

  /**
   * Each aggregated NAL unit follows a 16-bit big-endian size; for example, header byte, 00 05 and
   * five bytes, then 00 03 and three bytes give two decoder inputs.
   */
  private void unpackSingleTimeAggregationPacket(int nal_unit_type, byte[] data, int offset, int length) {
    ByteBuffer packetDataBuffer = ByteBuffer.wrap(data, offset, length);
    byte header = packetDataBuffer.get();
    assert nal_unit_type == (header & 0x1f);
    assert 24 == nal_unit_type ||
            25 == nal_unit_type;
    if (25 == nal_unit_type) {
      packetDataBuffer.getChar();  // Skip the 16-bit DON field.
    }

    while (packetDataBuffer.remaining() >= 2) {
      char naluLength = packetDataBuffer.getChar();
      // A size larger than the bytes left means a truncated packet, so the rest is dropped instead
      // of read past the payload.
      if (naluLength > packetDataBuffer.remaining()) {
        break;
      }
      AvcDecoder.DecoderInput decoderInput = new AvcDecoder.DecoderInput();
      // array() is the whole packet array, so position() is already an absolute offset into it.
      decoderInput.data = packetDataBuffer.array();
      decoderInput.offset = packetDataBuffer.position();
      decoderInput.length = naluLength;
      avcDecoder.offerDecoder(decoderInput);
      packetDataBuffer.position(packetDataBuffer.position() + naluLength);
    }
  }

  /**
   * The first two payload bytes are the FU indicator and FU header; the fragment data after them
   * is appended, and the unit is offered once the end bit is seen.
   */
  private void concatenateFragmentationUnit(int nal_unit_type, byte[] data, int offset, int length) {
    int headerLength = (29 == nal_unit_type) ? 4 : 2; // FU-B also carries the 16-bit DON field.
    if (length < headerLength) {
      return;
    }
    // Growing whenever the free space is not greater than length leaves room for this fragment
    // plus the rebuilt header byte.
    if (fragmentationUnitBuffer.remaining() <= length) {
      expandFragmentationUnitBuffer(length);
    }
    int start_bit = 0x80 & data[offset + 1];
    int end_bit = 0x40 & data[offset + 1];
    // Rebuilds the original NAL header, taking the forbidden and NRI bits from the indicator and
    // the type from the FU header; 0x7C and 0x85 give 0x65.
    byte nal_header = (byte)(0xe0 & data[offset + 0] | 0x1f & data[offset + 1]);
    if (start_bit > 0) {
      // A unit whose end fragment was lost is dropped, not prepended to this one.
      fragmentationUnitBuffer.clear();
      fragmentationUnitBuffer.put(nal_header);
    }
    fragmentationUnitBuffer.put(data, offset + headerLength, length - headerLength);
    if (end_bit > 0) {
      AvcDecoder.DecoderInput decoderInput = new AvcDecoder.DecoderInput();
      // The offered input points into the reusable buffer, which is cleared right after and
      // refilled by later fragments.
      decoderInput.data = fragmentationUnitBuffer.array();
      decoderInput.offset = 0;
      decoderInput.length = fragmentationUnitBuffer.position();
      avcDecoder.offerDecoder(decoderInput);
      fragmentationUnitBuffer.clear();
    }
  }

  private void expandFragmentationUnitBuffer(int bytesNeeded) {
    ByteBuffer oldBuffer = fragmentationUnitBuffer;
    // With capacity 4096 and 5000 bytes needed, the new capacity is max(9096, 8192) = 9096; flip
    // then put carries over the bytes assembled so far.
    fragmentationUnitBuffer = ByteBuffer.allocate(Math.max(oldBuffer.capacity() + bytesNeeded, oldBuffer.capacity() * 2));
    oldBuffer.flip();
    fragmentationUnitBuffer.put(oldBuffer);
  }

  @Override
  public void consumeRtpPackets(final List<RtpPacket> rtpPackets,
                                final RtpConsumer.CompletionHandler handler) {
  }

  public AvcDecoder getAvcDecoder() {
    return avcDecoder;
  }

  @Override
  public void setMediaDescription(MediaDescription mediaDescription) {
    avcDecoder.setMediaDescription(mediaDescription);
  }

  @Override
  public void close() throws IOException {
    avcDecoder.close();
  }

  public void setAvcDecoder(AvcDecoder avcDecoder) {
    this.avcDecoder = avcDecoder;
  }

  public void setNetworkSubscriber(NetworkSubscriber networkSubscriber) {
    this.networkSubscriber = networkSubscriber;
  }

  public NetworkSubscriber getNetworkSubscriber() {
    return networkSubscriber;
  }

}
