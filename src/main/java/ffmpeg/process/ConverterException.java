package ffmpeg.process;

/**
 * The converter cannot be used or cannot take a command now.
 */
public class ConverterException extends Exception {

	public ConverterException(String message) {
		super(message);
	}
}
