/*
 * Streams live audio for one device number. start opens a ProxySocket, sends a Number header and
 * runs a receive thread that parses each collected packet and queues its payload in a ten-slot
 * ring. A separate playback thread empties the ring into a SourceDataLine. A change of channels,
 * rate or sample size reopens the line and restarts the playback thread, and stop ends both
 * threads, draining the line first.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;

public class MicrophoneSound implements Runnable {
	
	private String connectString;
	private ProxySocket s;
	private int number;
	private boolean noStopRequested;
	private volatile boolean stopSound;
	
	private int channels = 0;
	private int sampleSizeInBits = 0;
	private float sampleRate = 0;
	private SourceDataLine sdl;
	
	/**
	 * buffersCount is shared by both threads, so it is atomic; the receive side fills slot
	 * bufferToFill and the playback side nulls each slot once written out.
	 */
	private AtomicInteger buffersCount = new AtomicInteger(0);
	private int bufferToFill = 0;
	private ByteBuffer[] byteBuffer = new ByteBuffer[10];
	
	private static final int syncFactor = 100;
	
	protected FloatControl volumeControl;
	
	
	public MicrophoneSound(String connectString, int number) {
		this.connectString = connectString;
		this.number = number;
	}
	
	
	protected void start() {
		startSockThread();
	}
	
	protected void stop() {
		stopSockThread();
		stopSoundThread();
	}

	
	private void startSockThread() {
		try {
			s = new ProxySocket(connectString, "20");
			s.out.write("Number: " + String.valueOf(number) + "\r\n\r\n");
			s.out.flush();
		} catch (Exception e) {}
		noStopRequested = true;
		new Thread(this, "SocketSoundReceive" + String.valueOf(number)).start();
	}

	private void stopSockThread() {
		noStopRequested = false;
		try {
			s.close();
		} catch (Exception e) {}
		System.gc();
	}
	
    public void run() {
        socketReceive();
    }
	
    
    private void socketReceive() {
		while (noStopRequested) parseData(new DataInputStream((new ByteArrayInputStream(s.collectData()))));		
	}
    
	private void parseData(DataInputStream is) {
		int channels = 0;
		int sampleSizeInBits = 0;
		float sampleRate = 0;
		try {
			if (is.available() > 0) {
				// The fields are little-endian, hence reverseBytes on DataInputStream's big-endian
				// reads. The length is at byte 10, channels at 16, sample rate at 18 and sample
				// size at 28, and the payload starts at byte 142.
				is.skip(10);
				int count =  Integer.reverseBytes(is.readInt());
				is.skip(2);
				channels =  Short.reverseBytes((short) is.readUnsignedShort());
				sampleRate = Integer.reverseBytes(is.readInt());
				is.skip(6);
				sampleSizeInBits = Short.reverseBytes((short) is.readUnsignedShort());
				is.skip(2);
				is.skip(110);

				// A format change closes the old line and opens a new one for signed little-endian
				// PCM, as WAVE data comes, with the new parameters.
				if (channels != this.channels || sampleRate != this.sampleRate || sampleSizeInBits != this.sampleSizeInBits) {
					stopSoundThread();
					
					this.channels = channels;
					this.sampleRate = sampleRate;
					this.sampleSizeInBits = sampleSizeInBits;
					AudioFormat af = new AudioFormat(sampleRate, sampleSizeInBits, channels, true, false);
					sdl =  AudioSystem.getSourceDataLine(af);				
					sdl.open();
					sdl.start();
					startSoundThread();
					
					volumeControl = (FloatControl) sdl.getControl(FloatControl.Type.MASTER_GAIN);
				}
				
				// The payload read is count minus 128, clipped to what the packet still holds; for
				// example, count 1152 with 1000 bytes left reads 1000.
				count = count - 128;
				if (count > is.available()) count = is.available();
				
				byte[] buf;
				is.read(buf =  new byte[count], 0, count);
				// A full ring drops the packet. With fewer than 3 queued every packet is kept;
				// with 3 to 9 a packet is kept only when 1200 times a random value exceeds 100,
				// about 11 in 12.
				if (buffersCount.get() < 10) {
					if (buffersCount.get() > 2) {
						if ( 1200 * Math.random() > syncFactor ) { // случайно отбрасывать часть пакетов, чтобы не отставать
							byteBuffer[bufferToFill] = ByteBuffer.wrap(buf);
							buffersCount.incrementAndGet();
							bufferToFill++;
							if (bufferToFill == 10) bufferToFill = 0;
						}
					} else {
						byteBuffer[bufferToFill] = ByteBuffer.wrap(buf);
						buffersCount.incrementAndGet();
						bufferToFill++;
						if (bufferToFill == 10) bufferToFill = 0;
					}
				}
			}
		} catch (Exception e) {
			System.out.println("MicrophoneSound.parseData() exception: " + e);
		}
	}
	
	private void startSoundThread() {
		stopSound = false;
		Runnable r = new Runnable() {
			public void run() {
				playSound();
			}
		};
		new Thread(r, "SoundTimer").start();
	}

	/**
	 * drain blocks until queued audio has played; the catch covers a call before any line was
	 * opened, when sdl is null.
	 */
	private void stopSoundThread() {
		stopSound = true;
		try {
			if (sdl.isRunning()) {
		        sdl.drain();
		        sdl.stop();
			}
			sdl.close();
			sdl = null;
		} catch (NullPointerException npe) {}
	}
	
	private void playSound() {
		try {
			while (!stopSound) {
				for (int i = 0; i < 10; i++) {
					if (byteBuffer[i] != null) {
						// An odd byte count loses its last byte, so the line always gets an even
						// count.
						if (byteBuffer[i].remaining() % 2 == 0) sdl.write(byteBuffer[i].array(), 0, byteBuffer[i].remaining());
						else sdl.write(byteBuffer[i].array(), 0, byteBuffer[i].remaining()-1);
						byteBuffer[i].clear();						
						byteBuffer[i] = null;
						buffersCount.decrementAndGet();
					}
				}
			}
		} catch (Exception e) {
			System.out.println("MicrophoneSound.playSound() exception: " + e);
			// A failure while playback is still wanted closes the line and starts a fresh playback
			// thread.
			if (!stopSound) {
				stopSoundThread();
				startSoundThread();
			}
		}
	}
}
