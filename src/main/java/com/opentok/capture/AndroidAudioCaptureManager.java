/*
 * Records 16 kHz mono 16-bit PCM from the voice-communication source and encodes it through the
 * supplied codec. Each 320-sample frame (20 ms) is encoded, and the result goes to the frame
 * listener while its byte length goes to the network publisher. The constructor builds the
 * AudioRecord and any available echo-cancel and noise-suppress effects. start enables the effects,
 * ensures a one-thread scheduled executor exists, starts recording and schedules
 * CombinedCaptureEncoderWorker. stop halts recording and shuts the executor down, and release does
 * the same and also frees the recorder and effects. The listener and publisher must be set before
 * start, because each worker run uses both.
 */
package com.opentok.capture;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import com.opentok.media.Codec;
import com.opentok.media.EncodedFrameListener;
import com.opentok.network.NetworkPublisher;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidAudioCaptureManager {

  private static Logger logger = LoggerFactory.getLogger("opentok-audio-capture");

  private SampleCapturer sampleCapturer;
  private EncoderWorker encoderWorker;
  private CombinedCaptureEncoderWorker combinedWorker;

  private ScheduledExecutorService audioExecutor;
  /**
   * These queues link SampleCapturer and EncoderWorker, which split capture and encoding across
   * two loops; start schedules only the combined worker.
   */
  private LinkedBlockingQueue<short[]> sampleQueue = new LinkedBlockingQueue<short[]>();
  private ConcurrentLinkedQueue<short[]> recycledSampleQueue = new ConcurrentLinkedQueue<short[]>();

  private AudioRecord audioCapture;
  private Codec<short[], byte[], ?, ?> audioCodec;
  private EncodedFrameListener frameListener;
  private LinkedList<AudioEffect> effectChain;
  private NetworkPublisher networkPublisher;

  public AndroidAudioCaptureManager(Codec<short[], byte[], ?, ?> codec) {
    // The minimum buffer size is in bytes and becomes the AudioRecord's internal buffer size.
    int minBufferSize = AudioRecord.getMinBufferSize(
        16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

    audioCapture = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
        16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        minBufferSize);

    effectChain = new LinkedList<AudioEffect>();
    // Effects are attached to the recorder's audio session, and only on API 16 or later when the
    // device reports them available.
    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
      if (AcousticEchoCanceler.isAvailable())
        effectChain.add(AcousticEchoCanceler.create(audioCapture.getAudioSessionId()));
      if (NoiseSuppressor.isAvailable())
        effectChain.add(NoiseSuppressor.create(audioCapture.getAudioSessionId()));
    }

    audioCodec = codec;
  }

  /**
   * stop runs first, so recording has ended and the executor is shut before the recorder is
   * released. start cannot follow release, because audioCapture is null afterwards.
   */
  public void release() {
    stop();
    if (audioCapture != null) {
      audioCapture.release();
      audioCapture = null;
    }
    for (AudioEffect effect : effectChain) {
      effect.release();
    }
    // Clearing the reference makes a later start build a fresh executor.
    audioExecutor = null;
  }

  public void stop() {
    // Stops the AudioRecord
    if (audioCapture != null && audioCapture.getRecordingState() ==  AudioRecord.RECORDSTATE_RECORDING) {
      audioCapture.stop();
    }
    if (audioExecutor != null) {
      // shutdownNow cancels the repeating schedule and interrupts a run in progress.
      audioExecutor.shutdownNow();
    }
  }

  public void start() {
    // Enables audio effects prior to starting the AudioRecord
    for (AudioEffect effect : effectChain) {
      logger.info(String.format("enabling audio effect %s", effect.getDescriptor().name));
      effect.setEnabled(true);
    }
    
    // A start after stop needs a new executor, because a shut-down one cannot accept tasks.
    if (audioExecutor == null || audioExecutor.isShutdown()) {
      audioExecutor = Executors.newScheduledThreadPool(1, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
          return new Thread(r, "opentok-audio-capture");
        }
      });
    }
    
    // Starts recording from the AudioRecord instance
    audioCapture.startRecording();
    
    combinedWorker = new CombinedCaptureEncoderWorker();
    // The delay between runs is 1 µs, so pacing comes from the blocking read of 320 samples, about
    // 20 ms per run.
    audioExecutor.scheduleWithFixedDelay(combinedWorker, 1, 1, TimeUnit.MICROSECONDS);
  }

  /**
   * A buffer from recycledSampleQueue is reused when one is queued; otherwise a new 320-sample
   * buffer is allocated.
   */
  private short[] getSampleBuffer() {
    short[] buffer = recycledSampleQueue.poll();
    if (buffer == null) {
      buffer = new short[320];
    }
    return buffer;
  }

  private class CombinedCaptureEncoderWorker implements Runnable {
    @Override
    public void run() {
      try {
        short[] sampleData = getSampleBuffer();
        // Only a full frame is encoded, as SampleCapturer does.
        if (320 != audioCapture.read(sampleData, 0, 320)) {
          // A short read drops the partial frame, and the next scheduled run tries again.
          return;
        }
        // One 320-sample input is expected to yield one encoded output, which is polled
        // immediately.
        audioCodec.offerEncoder(sampleData);
        byte[] encodedFrame = audioCodec.pollEncoder();
        networkPublisher.didOutAudioBitsPerSecond(encodedFrame.length);
        frameListener.onFrameReceived(new EncodedFrameListener.EncodedFrame(encodedFrame, 0,
            encodedFrame.length));
        // The encoded array goes back to the codec only after the listener returns, so the codec
        // may reuse it.
        audioCodec.recycleEncoderOutput(encodedFrame);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * SampleCapturer loops reading full frames into sampleQueue. After a short read it sleeps 20 ms,
   * one frame's duration, before retrying.
   */
  private class SampleCapturer implements Runnable {
    public boolean running = true;
    @Override
    public void run() {
      while (!Thread.currentThread().isInterrupted() && running) {
        short[] sampleData = getSampleBuffer();
        int shortsRead = audioCapture.read(sampleData, 0, 320);
        if (320 == shortsRead) {
          sampleQueue.offer(sampleData);
        } else {
          logger.warn("bleh");
          try {
            Thread.sleep(20);
          } catch (InterruptedException e) {
            e.printStackTrace();
            // Catching InterruptedException clears the thread's interrupt flag, so this field is
            // what ends the loop.
            running = false;
          }
        }
      }
    }
  }

  private class EncoderWorker implements Runnable {
    public boolean running = true;
    @Override
    public void run() {
      while (!Thread.currentThread().isInterrupted() && running) {
        try {
          // poll waits at most one second for a frame before returning.
          short[] sampleData = sampleQueue.poll(1, TimeUnit.SECONDS);
          audioCodec.offerEncoder(sampleData);
          byte[] encodedFrame = audioCodec.pollEncoder();
          frameListener.onFrameReceived(new EncodedFrameListener.EncodedFrame(encodedFrame,
              0, encodedFrame.length));
        } catch (InterruptedException e) {
          e.printStackTrace();
          // The interrupt flag is cleared when the exception is thrown, so the loop exits on
          // running instead.
          running = false;
        }
      }
    }
  }

  /**
   * The listener is called on the executor thread for every encoded frame.
   */
  public void setEncodedFrameListener(EncodedFrameListener listener) {
    frameListener = listener;
  }

  public void setNetworkPublisher ( NetworkPublisher networkPublisher ) {
    this.networkPublisher = networkPublisher;
  }

  public NetworkPublisher getNetworkPublisher () {
    return this.networkPublisher;
  }
}
