/*
 * Reads one 32-bit ELF entry as a pair of words, first the tag and then the value, in the byte
 * order recorded in the ELF header.
 */
package com.zenralix.doubleagent;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Elf32Entry extends ElfFile.ElfEntry {
    public Elf32Entry(ElfReader elfReader, ElfFile.ElfHeader elfHeader, long offset, int index) throws IOException {
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.order(elfHeader.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);

        // Each entry takes 8 bytes. For example, an offset of 0x100 and an index of 3 give a tag
        // at 0x118 and a value at 0x11C.
        long entryOffset = offset + index * 8;
        tag = elfReader.readWord(byteBuffer, entryOffset);
        value = elfReader.readWord(byteBuffer, entryOffset + 4L);
    }
}
