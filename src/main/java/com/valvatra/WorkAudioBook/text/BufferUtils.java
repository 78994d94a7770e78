/*
 * Reads exactly count bytes from a mapped buffer, and the buffer's position moves only when enough
 * bytes remain; otherwise it throws a DataFormatException that names exceptionContext.
 */
package com.valvatra.WorkAudioBook.text;

import java.nio.MappedByteBuffer;

public final class BufferUtils
{

public static byte[] readBytes(MappedByteBuffer buffer, int count, String exceptionContext) throws Exception
	{
		byte[] data;
		if (buffer.remaining() < count)
			throw FormatErrors.formatError(exceptionContext);
		data = new byte[count];
		buffer.get(data);
		return data;
	}

}
