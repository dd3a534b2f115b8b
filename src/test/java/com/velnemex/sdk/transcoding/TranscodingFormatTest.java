/*
 * Tests the two lookups of TranscodingFormat. Lookup by extension is case-sensitive and accepts an
 * optional leading dot. Lookup by FileType must list each format once under every distinct file
 * type it declares.
 */
package com.velnemex.sdk.transcoding;

import static org.junit.jupiter.api.Assertions.*;

import com.velnemex.sdk.session.FileType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class TranscodingFormatTest {

	@Test
	void findsFormatsByExtensionWithAndWithoutTheDot() {
		assertSame(TranscodingFormat.MP3, TranscodingFormat.getTranscodingFormatsByExtension("mp3"));
		assertSame(TranscodingFormat.MP3, TranscodingFormat.getTranscodingFormatsByExtension(".mp3"));
		// "MTV" matches while "MP3" doesn't, so the extension is compared with its case as stored.
		assertSame(TranscodingFormat.MTV, TranscodingFormat.getTranscodingFormatsByExtension("MTV"));
		assertNull(TranscodingFormat.getTranscodingFormatsByExtension("MP3"));
		// Neither a lone dot nor an empty string matches any format.
		assertNull(TranscodingFormat.getTranscodingFormatsByExtension("."));
		assertNull(TranscodingFormat.getTranscodingFormatsByExtension(""));
		// Each format must be found again from its own extension with a dot prepended. Two formats
		// sharing an extension would make one of these assertSame calls fail.
		for (TranscodingFormat format : TranscodingFormat.getAllTranscodingFormats()) {
			assertSame(format, TranscodingFormat.getTranscodingFormatsByExtension("." + format.getExtension()));
		}
	}

	@Test
	void listsEachFormatOnceForEveryFileTypeItHas() {
		List<TranscodingFormat> video = Arrays.asList(TranscodingFormat.GetTranscodingFormatsByFileType(FileType.Video));
		List<TranscodingFormat> audio = Arrays.asList(TranscodingFormat.GetTranscodingFormatsByFileType(FileType.Audio));
		assertEquals(video.size(), new HashSet<>(video).size());
		// MP4 is expected under both the Video and the Audio lists.
		assertTrue(video.contains(TranscodingFormat.MP4) && audio.contains(TranscodingFormat.MP4));
		assertFalse(video.contains(TranscodingFormat.MP3));
		// Adds up the lengths of the lists over every FileType and compares that total with the
		// count of distinct types each format declares. A format listed twice under one type, or
		// under a type it doesn't have, would make the two totals differ.
		int listed = 0;
		for (FileType fileType : FileType.values()) {
			listed += TranscodingFormat.GetTranscodingFormatsByFileType(fileType).length;
		}
		int expected = 0;
		for (TranscodingFormat format : TranscodingFormat.getAllTranscodingFormats()) {
			expected += new HashSet<>(Arrays.asList(format.getFileTypes())).size();
		}
		assertEquals(expected, listed);
		// A type with no formats gives an empty array, not null.
		assertEquals(0, TranscodingFormat.GetTranscodingFormatsByFileType(FileType.Document).length);
	}
}
