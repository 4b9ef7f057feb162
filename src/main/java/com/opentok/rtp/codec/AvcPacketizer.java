/*
 * Turns encoded H.264 frames into RTP packets and passes them to the RtpProducer base class,
 * sending an RTCP sender report at most every two seconds. Each frame holds a 4-byte length prefix
 * and then one NAL unit. Units over 1400 bytes are split into type-28 fragmentation packets that
 * share one timestamp, with the marker set on the last. Smaller units go out as a single packet.
 * Packets come from a pool, each gets the next sequence number, and they go back to the pool when
 * consumers report completion through rtpPacketConsumptionCompleted.
 */
package com.opentok.rtp.codec;

import com.opentok.media.EncodedFrameListener;
import com.opentok.network.NetworkPublisher;
import com.opentok.rtp.RtcpSenderReport;
import com.opentok.rtp.RtpDataPacket;
import com.opentok.rtp.RtpPacket;
import com.opentok.rtp.RtpProducer;
import com.opentok.rtp.util.NtpTimeStamp;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvcPacketizer extends RtpProducer implements EncodedFrameListener {
  @SuppressWarnings("unused")
private static Logger logger = LoggerFactory.getLogger("opentok-avc-rtp");

  private ConcurrentLinkedQueue<RtpDataPacket> packetPool = new ConcurrentLinkedQueue<>();
  /**
   * A 16-bit counter that wraps from 65535 to 0, like the RTP sequence number field.
   */
  private char seqno = 0;
  /**
   * A random value in [0, Integer.MAX_VALUE), so never negative.
   */
  private int ssrc = (int)(Math.random()*Integer.MAX_VALUE);
  /**
   * Subtracting this base makes timestamps count 90 kHz ticks since construction; 20 ms later
   * gives 20 * 90 = 1800.
   */
  private long timestampOffset = System.currentTimeMillis() * 90;  // in 90khz clockrate time
  private byte rtpChannelId;
  private long lastSenderReportSent;
  public NetworkPublisher networkPublisher;


  @Override
  public boolean onFrameReceived(final EncodedFrame encodedFrame) {
    sendSR();
    ByteBuffer naluBuffer = ByteBuffer.wrap(encodedFrame.data, encodedFrame.offset, encodedFrame.length);
    long timestampRtp = (System.currentTimeMillis() * 90 - timestampOffset);

    RtpDataPacket packet = getPacket();
    packet.setTS(timestampRtp);

    // Get the encodedLength from encodedFrame
    int encodedLength= naluBuffer.getInt();
    int naluStartIndex = naluBuffer.position();
    int naluLength = encodedFrame.length - 4; // Skip the 4 bytes corresponding to the NALU length
    if (encodedLength != naluLength) {
      logger.warn("warning: naluLength does not match encodedLength");
    }

    // Reading the header here keeps it out of the fragment payloads; the receiver rebuilds it from
    // the FU indicator and header.
    byte nal_unit_header = naluBuffer.get();
    byte nal_unit_type = (byte)(nal_unit_header & 0x1f);
    byte nal_ref_idc = (byte)(nal_unit_header & 0x60);

    if (naluLength > 1400) {
      byte fragmentationUnitIndicator = (byte)(28 | nal_ref_idc);
      byte fragmentationUnitHeader = (byte)(nal_unit_type | 0x80);
      ByteBuffer packetPayloadBuffer;
      List<RtpPacket> fragmentationUnits = new LinkedList<>();
      // A 3000-byte unit leaves 2999 bytes after its header: two packets take 1398 each, leaving
      // 203, and the last packet carries 205 bytes.
      while (naluBuffer.remaining() + 2 > 1400) {
        packet.setM(0);
        packetPayloadBuffer = packet.getPayloadBuffer();
        packetPayloadBuffer.put(fragmentationUnitIndicator);
        packetPayloadBuffer.put(fragmentationUnitHeader);
        // This writes at the payload buffer's position without moving it, so the length is set by
        // hand to 1400 = 2 header bytes + 1398 data bytes.
        naluBuffer.get(packetPayloadBuffer.array(), packetPayloadBuffer.position(), 1398);
        packet.setPayloadLength(1400);
        fragmentationUnits.add(packet);
        packet = getPacket();
        packet.setTS(timestampRtp);
        fragmentationUnitHeader &= 0x7f; // Clear the start bit.
      }
      fragmentationUnitHeader |= 0x40; // Set the end bit.
      packetPayloadBuffer = packet.getPayloadBuffer();
      packetPayloadBuffer.put(fragmentationUnitIndicator);
      packetPayloadBuffer.put(fragmentationUnitHeader);
      packetPayloadBuffer.put(naluBuffer.array(), naluBuffer.position(), naluBuffer.remaining());
      packet.setPayloadLength(naluBuffer.remaining() + 2);
      packet.setM(1);
      fragmentationUnits.add(packet);
      super.rtpPacketsProduced(fragmentationUnits);
    } else {
      packet.setRtpChannelId(rtpChannelId);
      packet.setM(1);
      packet.setPayload(encodedFrame.data, naluStartIndex, naluLength);
      super.rtpPacketProduced(packet);
    }

    networkPublisher.didPublishedFramerate();
    networkPublisher.didOutVideoBitsPerSecond(encodedFrame.length);
    return true;
  }

  private void sendSR() {
    long now = System.currentTimeMillis();
    // lastSenderReportSent starts at 0, so the first frame always sends a report.
    if (now - lastSenderReportSent > 2000) {
      lastSenderReportSent = now;
      RtcpSenderReport sr = new RtcpSenderReport(0);
      // Reports go on the channel one above the data channel.
      sr.setRtpChannelId((byte)(rtpChannelId + 1));
      sr.setSsrc(ssrc);
      long timestampNtp = NtpTimeStamp.getCurrentTime().ntpValue();
      long timestampRtp = (System.currentTimeMillis() * 90 - timestampOffset);
      sr.setNtpTimestamp(timestampNtp);
      // Narrowed to 32 bits, the width of the RTP timestamp field.
      sr.setRtpTimestamp((int)timestampRtp);
      super.rtpPacketProduced(sr);
    }
  }

  private RtpDataPacket getPacket() {
    RtpDataPacket packet = packetPool.poll();
    // Header fields are set only on new packets; reused packets keep their old marker, so both
    // send paths set M themselves.
    if (packet == null) {
      packet = new RtpDataPacket();
      packet.setV(2);  // 2 == current RFC
      packet.setP(0);  // 0 == no padding
      packet.setPT(97);  // 97 == H.264
      packet.setM(0);  // marker for nalu, to update per nalu
      packet.setSSRC(ssrc);
      packet.setCC(0);  // contributing source count == 0
    }
    packet.setRtpChannelId(getRtpChannelId());
    packet.setSN(seqno++);
    return packet;
  }

  private void returnPacket(RtpDataPacket packet) {
    packetPool.offer(packet);
  }

  @Override
  public void rtpPacketConsumptionCompleted(final RtpPacket rtpPacket) {
    if (rtpPacket instanceof RtpDataPacket) {
      returnPacket((RtpDataPacket) rtpPacket);
    }
  }

  @Override
  public byte getRtpChannelId() {
    return rtpChannelId;
  }

  @Override
  public void setRtpChannelId(byte rtpChannelId) {
    this.rtpChannelId = rtpChannelId;
  }

  public void setNetworkPublisher(NetworkPublisher networkPublisher) {
    this.networkPublisher = networkPublisher;
  }

}
