package com.zenralix.doubleagent;

/**
 * Parts of an ELF file (a native library) that the engine reads.
 */
public class ElfFile
{
	/**
	 * The file header: its byte order decides how every later field is read.
	 */
	public static class ElfHeader
	{
		public boolean bigEndian;
	}

	/**
	 * One entry of the dynamic section (a tag such as DT_NEEDED and its value), read by
	 * Elf32Entry or Elf64Entry.
	 */
	public abstract static class ElfEntry
	{
		public long tag;
		public long value;
	}
}
