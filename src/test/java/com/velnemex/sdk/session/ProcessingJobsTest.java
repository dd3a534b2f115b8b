/*
 * Tests image resizing and audio and video transcoding through the overloads on File, checking
 * where each output lands and how its name is formed. Each test builds a child session with
 * folders in its root, uploads a source, runs the jobs, then downloads every file of the output
 * folders to check sizes or bytes. In the transcoding tests the outputs are compared byte for byte
 * with the source, so what they check is naming and placement rather than conversion.
 */
package com.velnemex.sdk.session;

import static com.velnemex.sdk.StandIn.code;
import static org.junit.jupiter.api.Assertions.*;

import com.velnemex.sdk.StandIn;
import com.velnemex.sdk.transcoding.AudioTranscodingOptionList;
import com.velnemex.sdk.transcoding.AudioTranscodingOptions;
import com.velnemex.sdk.transcoding.TranscodePresets;
import com.velnemex.sdk.transcoding.TranscodingFormat;
import com.velnemex.sdk.transcoding.VideoTranscodingOptionList;
import com.velnemex.sdk.transcoding.VideoTranscodingOptions;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class ProcessingJobsTest {

	/**
	 * Creates the named folders in the child's root; the page arguments only shape the root
	 * listing used to reach createFolders.
	 */
	private static Session child(String prefix, String... folders) throws Exception {
		Session session = StandIn.childSession(prefix);
		session.getRootFolder(1, 10, FolderSortCode.Name, false).createFolders(folders);
		return session;
	}

	/** The files of a folder by name, with their bytes. */
	private static Map<String, byte[]> contents(Session session, String folder) throws Exception {
		// Keyed by file name and limited to the first 100 files, sorted by name.
		Map<String, byte[]> contents = new HashMap<>();
		for (File file : session.getFolder(folder, 1, 100, FolderSortCode.Name, false).getFiles()) {
			contents.put(file.getName(), StandIn.get(file.getDownloadURL(60, false)));
		}
		return contents;
	}

	private static BufferedImage image(byte[] data) throws Exception {
		return ImageIO.read(new java.io.ByteArrayInputStream(data));
	}

	@Test
	void resizesImagesNextToTheSourceIntoAFolderAndToAPath() throws Exception {
		Session session = child("img", "pics", "thumbs");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The source is a blank 40 by 30 RGB PNG.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		File picture = StandIn.upload(session, "/pics", "p.png", png.toByteArray());
		// Loaded with a page size of 1 only to serve as a destination.
		Folder thumbs = session.getFolder("/thumbs", 1, 1, FolderSortCode.Name, false);

		// The four overloads write next to the source, next to it with a callback, into a Folder
		// object, and to a path with width and height first; outputs take the requested size
		// exactly, 20 by 10 from 40 by 30.
		picture.imageResize("small.png", 20, 10);
		picture.imageResize("cb.png", 4, 4, "http://localhost/callback");
		picture.imageResize("t.jpg", thumbs, 8, 6);
		picture.imageResize(5, 7, "/thumbs/path.bmp", null);
		Map<String, byte[]> pics = contents(session, "/pics");
		assertEquals(20, image(pics.get("small.png")).getWidth());
		assertEquals(10, image(pics.get("small.png")).getHeight());
		assertEquals(4, image(pics.get("cb.png")).getHeight());
		Map<String, byte[]> thumbnails = contents(session, "/thumbs");
		assertEquals(6, image(thumbnails.get("t.jpg")).getHeight());
		assertEquals(7, image(thumbnails.get("path.bmp")).getHeight());

		// An empty name or a null folder is refused with InvalidParameter, and a file that is not
		// an image with InvalidImage.
		assertEquals(ResponseCode.InvalidParameter.getResponseCode(), code(() -> picture.imageResize("", 2, 2)));
		assertEquals(ResponseCode.InvalidParameter.getResponseCode(),
				code(() -> picture.imageResize("x.png", null, 2, 2)));
		File text = StandIn.upload(session, "/pics", "not.png", "text".getBytes("UTF-8"));
		assertEquals(ResponseCode.InvalidImage.getResponseCode(), code(() -> text.imageResize("y.png", 2, 2)));
	}

	@Test
	void transcodesAudioWithTheTargetFormatsExtension() throws Exception {
		Session session = child("audio", "music", "out", "a.b");
		byte[] sound = "RIFF....WAVE".getBytes("UTF-8");
		File song = StandIn.upload(session, "/music", "song.wav", sound);
		AudioTranscodingOptions[] options = { new AudioTranscodingOptions(AudioTranscodingOptionList.BitRate, "128"),
				new AudioTranscodingOptions(AudioTranscodingOptionList.NumberOfChannels, "2") };

		// The target format replaces the given extension, so copy.wav becomes copy.mp3; a name
		// without one, folded, gains .aac.
		song.transcodeAudio("copy.wav", options, TranscodingFormat.MP3, null);
		song.TranscodeAudio("folded", session.getFolder("/out", 1, 1, FolderSortCode.Name, false), options,
				TranscodingFormat.AAC, "http://localhost/callback");
		// The dot in the folder name a.b is not taken as an extension, so the output is plain.ogg.
		song.TranscodeAudio(options, "/a.b/plain", TranscodingFormat.OGG, null);
		assertArrayEquals(sound, contents(session, "/music").get("copy.mp3"));
		assertArrayEquals(sound, contents(session, "/out").get("folded.aac"));
		assertArrayEquals(sound, contents(session, "/a.b").get("plain.ogg"));
	}

	@Test
	void transcodesVideoInItsThreeForms() throws Exception {
		Session session = child("video", "clips", "out");
		byte[] clip = new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' };
		File movie = StandIn.upload(session, "/clips", "m.mp4", clip);
		VideoTranscodingOptions[] options = { new VideoTranscodingOptions(VideoTranscodingOptionList.Width, "320"),
				new VideoTranscodingOptions(VideoTranscodingOptionList.FrameRate, "25") };

		// next.mp4 becomes next.flv in the source's folder.
		movie.TranscodeVideo("next.mp4", options, TranscodingFormat.FLV, null);
		movie.TranscodeVideo("folded", session.getFolder("/out", 1, 1, FolderSortCode.Name, false), options,
				TranscodingFormat.AVI, null);
		// Only the last extension is replaced: path.x.y becomes path.x.mov.
		movie.TranscodeVideo(options, "/out/path.x.y", TranscodingFormat.Mov, "http://localhost/callback");
		assertArrayEquals(clip, contents(session, "/clips").get("next.flv"));
		// /out holds exactly the two outputs, folded.avi and path.x.mov.
		assertEquals(2, contents(session, "/out").size());
		assertArrayEquals(clip, contents(session, "/out").get("path.x.mov"));
	}

	@Test
	void transcodesVideoByPreset() throws Exception {
		Session session = child("preset", "clips");
		File movie = StandIn.upload(session, "/clips", "m.mp4", new byte[] { 1, 2, 3 });
		VideoTranscodingOptions[] options = { new VideoTranscodingOptions(VideoTranscodingOptionList.Height, "240") };
		// A preset job takes a full output path and writes the file there under that name.
		movie.PresetTranscodeVideo("/clips/low.flv", options, TranscodePresets.H263FLVLow, null);
		assertArrayEquals(new byte[] { 1, 2, 3 }, contents(session, "/clips").get("low.flv"));

		// An empty output path throws SDKException.
		assertThrows(SDKException.class, () -> movie.PresetTranscodeVideo("", options, TranscodePresets.H263FLVHigh, null));
		// Once the source is deleted, the existing File object still makes the call, which fails
		// with FileNotFound.
		session.deleteFiles(new String[] { "/clips/m.mp4" });
		assertEquals(ResponseCode.FileNotFound.getResponseCode(), code(
				() -> movie.PresetTranscodeVideo("/clips/gone.flv", options, TranscodePresets.H263FLVMedium, null)));
	}
}
