/*
 * Plays alarm-stream tones from its own audio thread: 2000 Hz while highToneOn is set, 500 Hz
 * while lowToneOn is set, and idling while silent is set. setRunning starts or stops that thread.
 * run() builds the AudioTrack and sine tables, loops until running is cleared or another thread
 * takes its place, then stops and releases the track. Other threads control playback only by
 * changing the volatile flags.
 */
package app.gps;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;

public final class ToneGenerator implements Runnable {

  public final int mode;
  /**
   * The thread currently allowed to play. run() compares itself to this field to decide whether to
   * keep going.
   */
  public volatile Thread thread;
  public double offset;
  public volatile boolean lowToneOn;
  public volatile boolean silent;
  public double gain;
  public volatile boolean running;
  public short[] highTable;
  public short[] lowTable;
  public AudioTrack audioTrack;
  public int bufferSize;
  public volatile boolean highToneOn;
  
  /**
   * Standard Constructor
   */
  public ToneGenerator( int mode ) {
    this.mode = mode;
    this.gain = 1;
    this.offset = -2;
    this.highToneOn = false;
    this.lowToneOn = false;
    this.silent = true;
  }
  
  
  /**
   * Does nothing if the state is unchanged. When stopping a live thread, it clears all three flags
   * so every inner loop exits, then interrupts the thread and forgets it. Otherwise it starts a
   * new maximum-priority thread with silent set, so the thread idles until a tone is chosen.
   */
  private synchronized void applyRunning( boolean on ) {
    if( this.running == on ) {
      // already in the requested state
      return;
    }
    this.running = on;
    if( on == false && this.thread != null ) {
      this.highToneOn = false;
      this.lowToneOn = false;
      this.silent = false;
      this.thread.interrupt();
      this.thread = null;
      return;
    }
    this.thread = new Thread( this );
    this.thread.setPriority( Thread.MAX_PRIORITY );
    this.highToneOn = false;
    this.lowToneOn = false;
    this.silent = true;
    this.thread.start();
  }
  

  
  /**
   * Same transition logic as applyRunning, used when mode is not 0.
   */
  private synchronized void applyRunningSecondary( boolean run ) {
    if( this.running == run ) {
      return;
    }
    this.running = run;
    if( ! run && this.thread != null ) {
      this.highToneOn = false;
      this.lowToneOn = false;
      this.silent = false;
      this.thread.interrupt();
      this.thread = null;
      return;
    }
    this.thread = new Thread( this );
    this.thread.setPriority( Thread.MAX_PRIORITY );
    this.highToneOn = false;
    this.lowToneOn = false;
    this.silent = true;
    this.thread.start();
  }

  /**
   * Ignored while no thread exists. It always turns the high tone off; true switches to the low
   * tone, and false returns to silence.
   */
  public final void setLowTone( boolean on ) {
    if( this.thread == null ) {
      return;
    }
    this.highToneOn = false;
    if( on ) {
      this.lowToneOn = true;
      this.silent = false;
      return;
    }
    this.lowToneOn = false;
    this.silent = true;
  }

  /**
   * Mode 0 goes to applyRunning and any other mode to applyRunningSecondary.
   */
  public final synchronized void setRunning( boolean run ) {
    switch( this.mode ) {
    case 0:
      applyRunning( run );
      break;
    default:
      applyRunningSecondary( run );
      break;
    }
  }

  @Override
  public final void run() {
    Process.setThreadPriority( Process.THREAD_PRIORITY_URGENT_AUDIO );
    // The thread ends at once if it was stopped or replaced before it began.
    if( this.thread != Thread.currentThread() ) {
      return;
    }
    // 8000 samples per second, mono, 16-bit PCM.
    int sampleRate = 8000;
    float angle = 0;
    // buffer size
    this.bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                                                        AudioFormat.ENCODING_PCM_16BIT);
    bufferSize = this.bufferSize * 1;
    // Create out stream
    final AudioTrack track = new AudioTrack(AudioManager.STREAM_ALARM, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                                     AudioFormat.ENCODING_PCM_16BIT,
                                     this.bufferSize, AudioTrack.MODE_STREAM);
    this.audioTrack = track;

    // Each table holds one buffer of samples. This first fill uses full amplitude Short.MAX_VALUE,
    // which the play loops overwrite at amplitude 10000.
    this.highTable = new short[this.bufferSize];
    this.lowTable = new short[this.bufferSize];
    // normal tone
    angle = 0;
    for (int i = 0; i < this.bufferSize; i++) // Fill the sound buffer with the
                                          // waveform
    {
      this.highTable[i] = (short) (Short.MAX_VALUE * Math.sin(angle));
      // The phase step per sample is 2π·2000/8000 = π/2, four samples per cycle. At 500 Hz below
      // it is 2π·500/8000 = π/8, sixteen samples per cycle.
      angle += (float) ((2 * Math.PI) * 2000. / sampleRate);
    }
    // normal tone
    angle = 0;
    for (int i = 0; i < this.bufferSize; i++) // Fill the sound buffer with the
                                          // waveform
    {
      this.lowTable[i] = (short) (Short.MAX_VALUE * Math.sin(angle));
      angle += (float) ((2 * Math.PI) * 500. / sampleRate);
    }
    // Start
    track.play();
    // Runs until running is cleared or this thread is replaced, then stops and releases the track.
    while (this.running && this.thread == Thread.currentThread()) {
      // Each pass refills highTable starting from the current angle, so consecutive buffers join
      // without a phase jump. The blocking streaming write sets the pace of the loop.
      while (this.highToneOn) {
        // Signalton
        for (int i = 0; i < this.bufferSize; i++) // Fill the sound buffer with
                                                // the waveform
        {
          this.highTable[i] = (short) ((10000 * Math.sin(angle)));
          angle += (float) ((2. * Math.PI) * 2000. / sampleRate);
        }
        // Den Ton abspielen
        track.write(this.highTable, 0, this.highTable.length);
      }
      // lowAngle restarts at 0 on every outer pass, while angle is reset only at the end of the
      // pass.
      float lowAngle = 0;
      while (this.lowToneOn) {
        // Signalton
        for (int i = 0; i < this.bufferSize; i++) // Fill the sound buffer with
                                                // the waveform
        {
          this.lowTable[i] = (short) (((double)10000) * Math.sin(lowAngle));
          lowAngle += (float) ((2 * Math.PI) * 500. / sampleRate);
        }
        // Den Ton abspielen
        track.write(this.lowTable, 0, this.lowTable.length);
      }
      // Nothing else to do. wait.
      try {
        // Polls silent every 200 ms. An interrupt from applyRunning ends the wait early.
        while( this.silent ) {
          Thread.sleep( 200 );
        }
      } catch (InterruptedException e) {
      }
      // Makes the next high tone start at phase 0.
      angle = 0;
    }
    // finished
    track.stop();
    track.release();
    // Clears audioTrack and thread only if they still belong to this run, so a thread started
    // after this one keeps its own references.
    synchronized( this ) {
      if( this.audioTrack == track ) {
        this.audioTrack = null;
      }
      if( this.thread == Thread.currentThread() ) {
        this.thread = null;
      }
    }
  }


}
