/*
 * Registers AacAudioFile for the aac and m4a extensions; create returns a reader with no listener,
 * and SoundFile.create sets the listener afterwards.
 */
package app.audio.cutter;

public final class AacAudioFileFactory implements AudioFile.Factory {
    @Override
    public String[] getSupportedExtensions() {
        // Extensions are listed without a leading dot.
        return new String[]{"aac", "m4a"};
    }

    @Override
    public AudioFile create() {
        // Each call returns a new instance.
        return new AacAudioFile(null);
    }
}
