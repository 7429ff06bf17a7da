/*
 * Reads one 64-bit ELF entry as a pair of longs, first the tag and then the value, in the byte
 * order recorded in the ELF header.
 */
package com.zenralix.doubleagent;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Elf64Entry extends ElfFile.ElfEntry {
    public Elf64Entry(ElfReader elfReader, ElfFile.ElfHeader elfHeader, long offset, int index) throws IOException {
        ByteBuffer byteBuffer = ByteBuffer.allocate(8);
        byteBuffer.order(elfHeader.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);

        // Each entry takes 16 bytes. For example, an offset of 0x100 and an index of 3 give a tag
        // at 0x130 and a value at 0x138.
        long entryOffset = offset + index * 16;
        tag = elfReader.readLong(byteBuffer, entryOffset);
        value = elfReader.readLong(byteBuffer, entryOffset + 8L);
    }
}
