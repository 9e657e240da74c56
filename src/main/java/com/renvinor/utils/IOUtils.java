package com.renvinor.utils;

import com.renvinor.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {

	/**
	 * Reads the stream into memory.
	 * 
	 * @param inputStream
	 *            read data source
	 * @return byte array containing the actual data read from input stream
	 */
	public static byte[] readFully(InputStream inputStream) {
		// The reader handles a null stream or a read error by logging it and returning an empty
		// array; a null stream is not handled before close().
		ByteArrayOutputStream outputStream = null;
		byte[] result;

		byte[] buffer = new byte[1024];
		try {
			outputStream = new ByteArrayOutputStream();
			int count;
			// Stops only at end of stream; the caller still owns inputStream and must close it.
			while ((count = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, count);
			}
			outputStream.flush();
			result = outputStream.toByteArray();
		} catch (IOException e) {
			Log.error(IOUtils.class.getName()
					+ ": Failed to read the stream. " + e.getMessage());
			result = new byte[0];
		} finally {
			try {
				outputStream.close();
			} catch (IOException e) {
				Log.error(IOUtils.class.getName()
						+ ": Failed to close the stream. " + e.getMessage());
			}
		}
		return result;
	}

	/**
	 * InputStream's skip() method is not guaranteed to skip the given number
	 * of bytes. To ensure a skip of the desired number of bytes, this code
	 * iterates and calls InputStream's skip() method.
	 * 
	 * @param stream
	 *            the stream to skip
	 * @param desiredBytes
	 *            number of bytes desired to skip
	 * @param bufferSize
	 *            max bytes to skip at a time
	 * @return actual number of bytes skipped, less than desiredBytes only if
	 *         the end of the stream is reached
	 * @throws IOException
	 */
	public static int skip(InputStream stream, int desiredBytes, int bufferSize)
			throws IOException {
		int skiped = 0;
		long skipCount = 0;

		// Stops once desiredBytes is reached or skip() returns a negative count.
		while (skiped < desiredBytes && skipCount >= 0) {
			// Limits each skip to at most bufferSize bytes. For example, 2500 bytes with a
			// bufferSize of 1024 takes 1024, 1024 and then 452.
			long count = desiredBytes - skiped > bufferSize ? bufferSize
					: (long) desiredBytes - skiped;

			skipCount = stream.skip(count);
			if (skipCount > 0) {
				skiped += skipCount;
			} else if (stream.read() == -1) {
				// skip() returns 0 at end of stream; stop instead of looping forever
				break;
			} else {
				// The single byte read to test for end of stream also counts as skipped.
				skiped++;
			}
		}
		return skiped;
	}
}
