package com.zenralix.doubleagent;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Reads fixed-size fields of an ELF file at absolute offsets, in the byte order already set on
 * the buffer passed in.
 */
public class ElfReader implements Closeable
{
	private final FileInputStream input;
	private final FileChannel channel;

	public ElfReader(File file) throws IOException
	{
		input = new FileInputStream(file);
		channel = input.getChannel();
	}

	/**
	 * An unsigned 32-bit value.
	 */
	public long readWord(ByteBuffer buffer, long offset) throws IOException
	{
		read(buffer, offset, 4);
		return buffer.getInt() & 0xFFFFFFFFL;
	}

	public long readLong(ByteBuffer buffer, long offset) throws IOException
	{
		read(buffer, offset, 8);
		return buffer.getLong();
	}

	private void read(ByteBuffer buffer, long offset, int length) throws IOException
	{
		buffer.position(0);
		buffer.limit(length);
		long position = offset;
		while(buffer.remaining() > 0)
		{
			int count = channel.read(buffer, position);
			if(count == -1)
			{
				throw new EOFException();
			}
			position += count;
		}
		buffer.position(0);
	}

	@Override
	public void close() throws IOException
	{
		input.close();
	}
}
