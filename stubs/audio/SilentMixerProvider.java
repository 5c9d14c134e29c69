/*
 * Gives Java Sound a mixer with no device behind it: the provider hands out one SilentMixer, whose
 * getLine builds a new SilentLine on each call, and every line discards its PCM.
 */
package audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stands in for a sound card: a Java Sound mixer whose {@link SourceDataLine} takes PCM and
 * drops it at the line's real-time rate, so that the synthesizer MicroEmulator plays MIDI
 * through can open on a machine without a sound device. Registered in
 * META-INF/services; the JDK's own mixers come first, so a real sound card still wins.
 */
public class SilentMixerProvider extends MixerProvider {
    private static final Mixer.Info INFO =
            new Mixer.Info("Silent mixer", "RollerBot", "Drops PCM at real-time rate", "1.0") { };
    private static final Mixer MIXER = new SilentMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != INFO) {
            throw new IllegalArgumentException("Unknown mixer " + info);
        }
        return MIXER;
    }

    /**
     * A mixer offering any number of {@link SilentLine}s.
     */
    static class SilentMixer extends NoControls implements Mixer {
        private static final Line.Info LINE_INFO =
                new DataLine.Info(SourceDataLine.class, (AudioFormat) null);

        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] {LINE_INFO};
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info) {
            return info.getLineClass() == SourceDataLine.class;
        }

        public Line getLine(Line.Info info) {
            return new SilentLine();
        }

        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException();
        }

        public void unsynchronize(Line[] lines) {
            throw new IllegalArgumentException();
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        public void open() {
        }

        public void close() {
        }

        public boolean isOpen() {
            return true;
        }
    }

    /**
     * A line that takes PCM and drops it: write blocks until the frames written would have
     * played at the format's frame rate.
     */
    static class SilentLine extends NoControls implements SourceDataLine {
        private AudioFormat format;
        private int bufferSize;
        private boolean open;
        private boolean running;
        private long frames;
        /** When the frames written so far have finished playing, in System.nanoTime terms. */
        private long playedUntil;

        public void open(AudioFormat format, int bufferSize) {
            this.format = format;
            // Unspecified: half a second.
            this.bufferSize = bufferSize > 0
                    ? bufferSize : format.getFrameSize() * (int) format.getFrameRate() / 2;
            open = true;
        }

        public void open(AudioFormat format) {
            open(format, AudioSystem.NOT_SPECIFIED);
        }

        public void open() {
            throw new IllegalArgumentException("A format is needed");
        }

        /**
         * Java Sound's write blocks only while the line's buffer is full; this one sleeps until
         * the written frames would have finished playing at the format's frame rate. A len that is
         * not a whole number of frames loses its remainder here, where Java Sound throws
         * IllegalArgumentException.
         */
        public int write(byte[] b, int off, int len) {
            int frameCount = len / format.getFrameSize();
            long now = System.nanoTime();
            playedUntil = Math.max(playedUntil, now)
                    + (long) (frameCount * 1000000000.0 / format.getFrameRate());
            frames += frameCount;
            long wait = playedUntil - now;
            try {
                Thread.sleep(wait / 1000000, (int) (wait % 1000000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return frameCount * format.getFrameSize();
        }

        /**
         * This returns at once, whereas Java Sound's drain blocks until queued data has played.
         */
        public void drain() {
        }

        public void flush() {
        }

        public void start() {
            running = true;
        }

        public void stop() {
            running = false;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isActive() {
            return running;
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return bufferSize;
        }

        public int available() {
            return bufferSize;
        }

        public int getFramePosition() {
            return (int) frames;
        }

        public long getLongFramePosition() {
            return frames;
        }

        public long getMicrosecondPosition() {
            return (long) (frames * 1000000.0 / format.getFrameRate());
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }

        public Line.Info getLineInfo() {
            return SilentMixer.LINE_INFO;
        }

        public void close() {
            open = false;
            running = false;
        }

        public boolean isOpen() {
            return open;
        }
    }

    /**
     * What the mixer and its lines share: no controls, and no listeners to tell.
     */
    abstract static class NoControls {
        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("No controls");
        }

        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }
}
