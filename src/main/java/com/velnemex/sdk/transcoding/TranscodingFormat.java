/*
 * Builds a fixed registry of media formats, each with a display name, a description, the file
 * types it applies to and an extension key. Every public constant below is created through the
 * private constructor, which appends itself to a shared ordered list and indexes itself in a map
 * keyed by extension, so the registry holds exactly these constants in declaration order. The
 * static lookups then read that shared state: one copies the whole list, one finds a format by
 * extension, and one filters by file type. The shared collections must exist before the first
 * constant is built, which the order of the static initializers below ensures.
 */
package com.velnemex.sdk.transcoding;

import com.velnemex.sdk.session.FileType;

import java.util.ArrayList;
import java.util.HashMap;

public class TranscodingFormat {
	/**
	 * Holds every constructed format in creation order, which is the order callers see from
	 * getAllTranscodingFormats and GetTranscodingFormatsByFileType.
	 */
	private static ArrayList<TranscodingFormat> transcodingFormats;
	/**
	 * Maps each extension string to its format; keys are exact and case-sensitive, and a later
	 * format with the same extension would replace the earlier entry here while both stayed in the
	 * list.
	 */
	private static HashMap<String, TranscodingFormat> searchByExtension;
	private String name;
	private String description;
	/**
	 * Lists the categories this format counts for; a format with several entries is returned by
	 * the file-type lookup for each of them.
	 */
	private FileType[] fileTypes;
	/**
	 * Stored without a leading period and used as is for the map key.
	 */
	private String extension;

	static {
		// These collections are created here, above the constants, because static initializers run
		// top to bottom; if this block came after the first constant, its constructor would call
		// add on a null list and class loading would fail with ExceptionInInitializerError.
		transcodingFormats = new ArrayList<TranscodingFormat>();
		searchByExtension = new HashMap<String, TranscodingFormat>();
	}

	/**
	 * Private, so the only instances are the constants declared in this class; each call also
	 * registers the new object in both shared collections.
	 */
	private TranscodingFormat(String name, String description, FileType[] fileTypes,
			String extension) {
		this.name = name;
		this.description = description;
		this.fileTypes = fileTypes;
		this.extension = extension;
		// Registering inside the constructor means no constant can exist without being listed.
		transcodingFormats.add(this);
		// HashMap.put replaces any earlier value for the same key, so each constant stays
		// reachable by extension only while its extension is unique.
		searchByExtension.put(extension, this);
	}

	/**
	 * Get the full name of the TranscodingFormat.
	 * 
	 * @return Name of the TranscodingFormat.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets a description of the TranscodingFormat.
	 * 
	 * @return Description of the TranscodingFormat.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Gets the FileTypes that this TranscodingFormat belongs to.
	 * 
	 * @return array of FileTypes of this TranscodingFormat.
	 */
	public FileType[] getFileTypes() {
		// Returns the array held by this format, not a copy, and GetTranscodingFormatsByFileType
		// iterates that same array.
		return fileTypes;
	}

	/**
	 * Gets a default extension for the TranscodingFormat.
	 * 
	 * @return Default extension for the TranscodingFormat, without the period.
	 */
	public String getExtension() {
		return extension;
	}

	/**
	 * Statically get all TranscodingFormats supported by this SDK.
	 * 
	 * @return Array of all TranscodingFormats supported by this SDK.
	 */
	public static TranscodingFormat[] getAllTranscodingFormats() {
		// toArray with a zero-length array allocates a new array of the exact size, so callers may
		// reorder or overwrite it without touching the registry; its elements are the shared
		// constants, starting with THREE_GPP2 and ending with YUV4_MPEG_PIPE.
		return transcodingFormats.toArray(new TranscodingFormat[0]);
	}

	/**
	 * Returns a TranscodingFormat with the corresponding file extension.
	 * 
	 * @param extension
	 *            The file extension that this TranscodingFormat represents,
	 *            with or without a leading period.
	 * @return The TranscodingFormat that corresponds to that extension, or
	 *         null if there is none.
	 */
	public static TranscodingFormat getTranscodingFormatsByExtension(
			String extension) {
		// Only one leading period is removed: ".mp3" becomes "mp3", but "..mp3" becomes ".mp3" and
		// finds nothing. A null argument fails here with NullPointerException because startsWith
		// is called on it.
		if (extension.startsWith(".")) {
			// A lone "." is left unchanged rather than cut down to nothing, so it is looked up as
			// "." and yields null.
			if (extension.length() > 1) {
				extension = extension.substring(1);
			}
		}
		// Matching is exact, so case matters: "mtv" returns null while "MTV" returns the MTV
		// constant, and "avi" returns AVI while "AVI" returns null.
		return searchByExtension.get(extension);
	}

	/**
	 * Returns an array of TranscodingFormats that correspond to the FileType.
	 * 
	 * @param fileType
	 *            Input FileType
	 * @return array of TranscodingFormats that correspond to the FileType
	 */
	public static TranscodingFormat[] GetTranscodingFormatsByFileType(
			FileType fileType) {
		// A new list is built per call, so a type that no format lists gives an empty array, never
		// null.
		ArrayList<TranscodingFormat> retVal = new ArrayList<TranscodingFormat>();
		for (TranscodingFormat current : transcodingFormats) {
			for (FileType currentFileType : current.getFileTypes()) {
				// Compared by reference with ==, not with equals.
				if (currentFileType == fileType) {
					retVal.add(current);
					// Stops scanning this format's types after the first hit, so a format is added
					// at most once even if its array repeated the type. Example: FileType.Image
					// yields GIF, GXF, IMAGE2, IMAGE2_PIPE and MP_Jpeg, in that declaration order.
					break;
				}
			}
		}
		return retVal.toArray(new TranscodingFormat[0]);
	}

	/**
	 * First constant built, so it is element 0 of the registry; moving a declaration changes the
	 * order that every lookup returns.
	 */
	public static final TranscodingFormat THREE_GPP2 = new TranscodingFormat(
			"3gp2 format",
			"Multimedia over 3G mobile networks with the option for QCELP audio and Movie Fragments.",
			new FileType[] { FileType.Video }, "3g2");
	public static final TranscodingFormat THREE_GPP = new TranscodingFormat(
			"3gp format", "Multimedia over 3G mobile networks",
			new FileType[] { FileType.Video }, "3gp");
	public static final TranscodingFormat FOUR_XM = new TranscodingFormat(
			"4X Technologies format",
			"Video intended for use in computer and console video games.",
			new FileType[] { FileType.Video }, "4xm");
	/**
	 * Its key is stored as "MTV" in upper case, so only that exact spelling finds it by extension.
	 */
	public static final TranscodingFormat MTV = new TranscodingFormat(
			"MTV format",
			"Royalty free video format for inexpensive Chinese MP4 players.",
			new FileType[] { FileType.Video }, "MTV");
	/**
	 * Registered under the mixed-case key "RoQ", so "roq" does not find it.
	 */
	public static final TranscodingFormat ROQ = new TranscodingFormat(
			"Id RoQ format",
			"Video intended for use in computer and console video games.",
			new FileType[] { FileType.Video }, "RoQ");
	/**
	 * Shares its name and description with ADTS below; the two differ only in extension, so names
	 * cannot identify a format uniquely.
	 */
	public static final TranscodingFormat AAC = new TranscodingFormat(
			"ADTS AAC",
			"A standardized, lossy compression and encoding scheme for digital audio.",
			new FileType[] { FileType.Audio }, "aac");
	public static final TranscodingFormat AC3 = new TranscodingFormat(
			"Raw ac3", "Dolby Digital audio format", new FileType[] {
					FileType.Audio }, "ac3");
	public static final TranscodingFormat ADTS = new TranscodingFormat(
			"ADTS AAC",
			"A standardized, lossy compression and encoding scheme for digital audio.",
			new FileType[] { FileType.Audio }, "adts");
	public static final TranscodingFormat AIFF = new TranscodingFormat(
			"Audio IFF", "Apple Computer audio file format.", new FileType[] {
					FileType.Audio }, "aiff");
	public static final TranscodingFormat ALAW = new TranscodingFormat(
			"pcm A law format", "European digital communications systems audio file.",
			new FileType[] { FileType.Audio }, "alaw");
	public static final TranscodingFormat AMR = new TranscodingFormat(
			"3gpp amr file format", "Audio over 3G mobile networks.",
			new FileType[] { FileType.Audio }, "amr");
	/**
	 * Lists both Audio and Video, so it appears in the results for either type.
	 */
	public static final TranscodingFormat APC = new TranscodingFormat(
			"CRYO APC format",
			"Multimedia intended for use in some CRYO video games.",
			new FileType[] { FileType.Audio, FileType.Video }, "apc");
	public static final TranscodingFormat ASF = new TranscodingFormat(
			"ASF format", "The file format used by Windows Media.",
			new FileType[] { FileType.Audio, FileType.Video }, "asf");
	/**
	 * Same name as ASF; only the extension key and description separate them.
	 */
	public static final TranscodingFormat ASF_STREAM = new TranscodingFormat(
			"ASF format",
			"The file format used by Windows Media for streaming.",
			new FileType[] { FileType.Audio, FileType.Video }, "asf_stream");
	public static final TranscodingFormat AU = new TranscodingFormat(
			"SUN AU Format", "Sun Microsystems audio file.", new FileType[] { FileType.Audio }, "au");
	public static final TranscodingFormat AVI = new TranscodingFormat(
			"AVI format", "Video for Windows.", new FileType[] { FileType.Video }, "avi");
	public static final TranscodingFormat AVS = new TranscodingFormat(
			"AVISynth",
			"Video intended for use in computer and console video games.",
			new FileType[] { FileType.Audio }, "avs");
	public static final TranscodingFormat BETH_SOFT_VID = new TranscodingFormat(
			"Bethesda Softworks 'Daggerfall' VID format",
			"Video intended for use in computer and console video games.",
			new FileType[] { FileType.Video }, "bethsoftvid");
	public static final TranscodingFormat C93 = new TranscodingFormat(
			"Interplay C93",
			"Video intended for use in computer and console video games.",
			new FileType[] { FileType.Video }, "c93");
	public static final TranscodingFormat DAUD = new TranscodingFormat(
			"D-Cinema audio format", "D-Cinema audio format.",
			new FileType[] { FileType.Audio }, "daud");
	public static final TranscodingFormat DSICIN = new TranscodingFormat(
			"Delphine CIN format", "Delphine Software International CIN format",
			new FileType[] { FileType.Video }, "dsicin");
	public static final TranscodingFormat DTS = new TranscodingFormat(
			"Raw dts", "Digital Theater System audio file.", new FileType[] { 
					FileType.Audio }, "dts");
	public static final TranscodingFormat DV = new TranscodingFormat(
			"DV video format", "Digital Video format.",
			new FileType[] { FileType.Video }, "dv");
	public static final TranscodingFormat DVD = new TranscodingFormat(
			"MPEG2 PS format (DVD VOB)", "Video ready to burn to DVD",
			new FileType[] { FileType.Video }, "dvd");
	public static final TranscodingFormat DXA = new TranscodingFormat(
			"DXA",
			"Videos in the Amiga and Macintosh versions of the Feeble Files.",
			new FileType[] { FileType.Video }, "dxa");
	public static final TranscodingFormat EA = new TranscodingFormat(
			"Electronic Arts Multimedia Format",
			"Video intended for use in some Electronic Arts video games.",
			new FileType[] { FileType.Video }, "ea");
	public static final TranscodingFormat FILM_CPK = new TranscodingFormat(
			"Sega FILM/CPK format",
			"Video intended for use in some Sega video games.",
			new FileType[] { FileType.Video }, "film_cpk");
	public static final TranscodingFormat FLAC = new TranscodingFormat(
			"Raw flac", "Free lossless audio codec", new FileType[] {
					FileType.Audio }, "flac");
	public static final TranscodingFormat FLIC = new TranscodingFormat(
			"FLI/FLC/FLX animation format",
			"FLI/FLC/FLX animation format", new FileType[] { FileType.Video }, "flic");
	public static final TranscodingFormat FLV = new TranscodingFormat(
			"FLV format", "Flash video format.",
			new FileType[] { FileType.Video }, "flv");
	public static final TranscodingFormat GIF = new TranscodingFormat(
			"GIF Animation", "GIF Animation",
			new FileType[] { FileType.Image }, "gif");
	public static final TranscodingFormat GXF = new TranscodingFormat(
			"GXF format", "GXF format",
			new FileType[] { FileType.Image }, "gxf");
	public static final TranscodingFormat H261 = new TranscodingFormat(
			"Raw h261", "Raw h261"
			, new FileType[] { FileType.Video }
			, "h261");
	public static final TranscodingFormat H263 = new TranscodingFormat(
			"Raw h263", "Raw h263"
			, new FileType[] { FileType.Video }
			, "h263");
	public static final TranscodingFormat H264 = new TranscodingFormat(
			"Raw H264 video format", "Raw H264 video format."
			, new FileType[] { FileType.Video }
			, "h264");
	public static final TranscodingFormat ID_CIN = new TranscodingFormat(
			"Id CIN format", "Id CIN format.",
			new FileType[] { FileType.Video }, "idcin");
	public static final TranscodingFormat IMAGE2 = new TranscodingFormat(
			"Image2 sequence", "Image2 sequence.",
			new FileType[] { FileType.Image }, "image2");
	public static final TranscodingFormat IMAGE2_PIPE = new TranscodingFormat(
			"Piped image2 sequence", "Piped image2 sequence.",
			new FileType[] { FileType.Image }, "image2pipe");
	public static final TranscodingFormat INGENIENT = new TranscodingFormat(
			"Ingenient MJPEG",
			"Ingenient MJPEG", new FileType[] { FileType.Video }, "ingenient");
	public static final TranscodingFormat IP_MOVIE = new TranscodingFormat(
			"Interplay MVE format", "Interplay MVE format",
			new FileType[] { FileType.Video }, "ipmovie");
	public static final TranscodingFormat M4V = new TranscodingFormat(
			"Raw MPEG4 video format", "Raw MPEG4 video format.",
			new FileType[] { FileType.Video }, "m4v");
	public static final TranscodingFormat MATROSKA = new TranscodingFormat(
			"Matroska file format", "Matroska file format.",
			new FileType[] { FileType.Video }, "matroska");
	public static final TranscodingFormat MJPEG = new TranscodingFormat(
			"MJPEG video", "MJPEG video",
			new FileType[] { FileType.Video }, "mjpeg");
	public static final TranscodingFormat MM = new TranscodingFormat(
			"American Laser Games MM format.",
			"Multimedia intended for use in some video games.",
			new FileType[] { FileType.Video }, "mm");
	public static final TranscodingFormat MMF = new TranscodingFormat(
			"MMF format", "MMF format.", new FileType[] { FileType.Audio }, "mmf");
	public static final TranscodingFormat Mov = new TranscodingFormat(
			"MOV format", "MOV format.", new FileType[] { FileType.Video }, "mov");
	/**
	 * MP4, M4A and MJ2 carry identical names and descriptions and the same two file types; each is
	 * reachable by extension only through its own key.
	 */
	public static final TranscodingFormat MP4 = new TranscodingFormat(
			"QuickTime/MPEG4/Motion JPEG 2000 format",
			"QuickTime/MPEG4/Motion JPEG 2000 format",
			new FileType[] { FileType.Video, FileType.Audio }, "mp4");
	public static final TranscodingFormat M4A = new TranscodingFormat(
			"QuickTime/MPEG4/Motion JPEG 2000 format",
			"QuickTime/MPEG4/Motion JPEG 2000 format",
			new FileType[] { FileType.Video, FileType.Audio }, "m4a");
	public static final TranscodingFormat MJ2 = new TranscodingFormat(
			"QuickTime/MPEG4/Motion JPEG 2000 format",
			"QuickTime/MPEG4/Motion JPEG 2000 format",
			new FileType[] { FileType.Video, FileType.Audio }, "mj2");
	public static final TranscodingFormat MP2 = new TranscodingFormat(
			"MPEG audio layer 2", "MPEG audio layer 2",
			new FileType[] { FileType.Audio }, "mp2");
	public static final TranscodingFormat MP3 = new TranscodingFormat(
			"MP3", "MPEG audio layer 3.",
			new FileType[] { FileType.Audio }, "mp3");
	public static final TranscodingFormat MPC = new TranscodingFormat(
			"Musepack", "Musepack audio.",
			new FileType[] { FileType.Audio }, "mpc");
	public static final TranscodingFormat MPEG = new TranscodingFormat(
			"MPEG1 System format", "MPEG1 System format.",
			new FileType[] { FileType.Audio }, "mpeg");
	public static final TranscodingFormat MPEG1Video = new TranscodingFormat(
			"MPEG video", "MPEG video",
			new FileType[] { FileType.Video }, "mpeg1video");
	public static final TranscodingFormat MPEG2Video = new TranscodingFormat(
			"MPEG2 video", "MPEG2 video",
			new FileType[] { FileType.Video }, "mpeg2video");
	public static final TranscodingFormat MPEG_TS = new TranscodingFormat(
			"MPEG2 transport stream format", "MPEG2 transport stream format.",
			new FileType[] { FileType.Audio }, "mpegts");
	public static final TranscodingFormat MPEG_TS_Raw = new TranscodingFormat(
			"MPEG2 raw transport stream format", "MPEG2 raw transport stream format"
			, new FileType[] { FileType.Audio }, "mpegtsraw");
	public static final TranscodingFormat MPEG_Video = new TranscodingFormat(
			"MPEG video", "MPEG video", new FileType[] { FileType.Video }, "mpegvideo");
	public static final TranscodingFormat MP_Jpeg = new TranscodingFormat(
			"Mime multipart JPEG format", "Mime multipart JPEG format",
			new FileType[] { FileType.Image }, "mpjpeg");
	public static final TranscodingFormat MU_LAW = new TranscodingFormat(
			"PCM mu law format", "PCM mu law format",
			new FileType[] { FileType.Audio }, "mulaw");
	public static final TranscodingFormat MXF = new TranscodingFormat(
			"MXF format", "MXF format",
			new FileType[] { FileType.Video, FileType.Audio }, "mxf");
	public static final TranscodingFormat NSV = new TranscodingFormat(
			"NullSoft Video format", "NullSoft Video format",
			new FileType[] { FileType.Video }, "nsv");
	public static final TranscodingFormat NUT = new TranscodingFormat(
			"Nut format", "Nut format",
			new FileType[] { FileType.Video }, "nut");
	public static final TranscodingFormat NUV = new TranscodingFormat(
			"NuppelVideo format", "NuppelVideo format",
			new FileType[] { FileType.Video }, "nuv");
	public static final TranscodingFormat OGG = new TranscodingFormat(
			"Ogg format", "Ogg format",
			new FileType[] { FileType.Audio }, "ogg");
	public static final TranscodingFormat PSP = new TranscodingFormat(
			"PSP mp4 format", "PSP",
			new FileType[] { FileType.Audio, FileType.Video }, "psp");
	public static final TranscodingFormat PSX_STR = new TranscodingFormat(
			"Sony Playstation STR format", "Sony Playstation STR format"
			, new FileType[] { FileType.Video, FileType.Audio }, "psxstr");
	public static final TranscodingFormat RAW_VIDEO = new TranscodingFormat(
			"Raw video format", "Raw video format"
			, new FileType[] { FileType.Video }, "rawvideo");
	public static final TranscodingFormat RM = new TranscodingFormat(
			"RM format", "Real Media format.", new FileType[] { FileType.Audio }, "rm");
	public static final TranscodingFormat S16BE = new TranscodingFormat(
			"PCM signed 16 bit big endian format", "PCM signed 16 bit big endian format"
			, new FileType[] { FileType.Audio }, "s16be");
	public static final TranscodingFormat S16lE = new TranscodingFormat(
			"PCM signed 16 bit little endian format", "PCM signed 16 bit little endian format"
			, new FileType[] { FileType.Audio }, "s16le");
	public static final TranscodingFormat S8 = new TranscodingFormat(
			"PCM signed 8 bit format", "PCM signed 8 bit format"
			, new FileType[] { FileType.Audio }, "s8");
	public static final TranscodingFormat SHN = new TranscodingFormat(
			"Raw shorten", "Raw shorten",
			new FileType[] { FileType.Audio }, "shn");
	public static final TranscodingFormat SMK = new TranscodingFormat(
			"Smacker Video", "Smacker Video",
			new FileType[] { FileType.Video }, "smk");
	public static final TranscodingFormat SOL = new TranscodingFormat(
			"Sierra SOL Format", "Sierra SOL Format",
			new FileType[] { FileType.Audio }, "sol");
	/**
	 * SVCD and VOB share a name and description, but only VOB also lists Audio, so only VOB is
	 * returned for FileType.Audio.
	 */
	public static final TranscodingFormat SVCD = new TranscodingFormat(
			"MPEG2 PS format (VOB)", "MPEG2 PS format (VOB)",
			new FileType[] { FileType.Video }, "svcd");
	public static final TranscodingFormat SWF = new TranscodingFormat(
			"Flash format", "Flash format",
			new FileType[] { FileType.Video, FileType.Audio }, "swf");
	public static final TranscodingFormat THP = new TranscodingFormat(
			"THP", "THP", new FileType[] { FileType.Audio }, "thp");
	public static final TranscodingFormat TIERTEX_SEQ = new TranscodingFormat(
			"Tiertex Limited SEQ format", "Tiertex Limited SEQ format"
			, new FileType[] { FileType.Video }, "tiertexseq");
	public static final TranscodingFormat TTA = new TranscodingFormat(
			"True-audio", "True-audio", new FileType[] { FileType.Audio }, "tta");
	public static final TranscodingFormat TXD = new TranscodingFormat(
			"TXD format", "TXD format",
			new FileType[] { FileType.Video }, "txd");
	/**
	 * The three unsigned PCM formats here list Video as well as Audio, so they are returned for
	 * both file types.
	 */
	public static final TranscodingFormat U16BE = new TranscodingFormat(
			"PCM unsigned 16 bit big endian format", ""
			, new FileType[] { FileType.Video, FileType.Audio }
			, "u16be");
	public static final TranscodingFormat U16lE = new TranscodingFormat(
			"PCM unsigned 16 little endian format", ""
			, new FileType[] { FileType.Video, FileType.Audio }
			, "u16le");
	public static final TranscodingFormat U8 = new TranscodingFormat(
			"PCM unsigned 8 bit format", ""
			, new FileType[] { FileType.Video, FileType.Audio }
			, "u8");
	public static final TranscodingFormat VC1 = new TranscodingFormat(
			"Raw vc1", "Raw vc1",
			new FileType[] { FileType.Video }, "vc1");
	public static final TranscodingFormat VCD = new TranscodingFormat(
			"MPEG1 System format (VCD)", "MPEG1 System format (VCD)",
			new FileType[] { FileType.Video }, "vcd");
	public static final TranscodingFormat VMD = new TranscodingFormat(
			"Sierra VMD format", "Sierra VMD format",
			new FileType[] { FileType.Video, FileType.Audio }, "vmd");
	public static final TranscodingFormat VOB = new TranscodingFormat(
			"MPEG2 PS format (VOB)", "MPEG2 PS format (VOB)",
			new FileType[] { FileType.Audio, FileType.Video }, "vob");
	public static final TranscodingFormat VOC = new TranscodingFormat(
			"Creative Voice File format", "Creative Voice File format",
			new FileType[] { FileType.Audio }, "voc");
	public static final TranscodingFormat WAV = new TranscodingFormat(
			"WAV format", "WAV format",
			new FileType[] { FileType.Audio }, "wav");
	public static final TranscodingFormat WC3_MOVIE = new TranscodingFormat(
			"Wing Commander III movie format", "Wing Commander III movie format"
			, new FileType[] { FileType.Video }, "wc3movie");
	public static final TranscodingFormat WSAUD = new TranscodingFormat(
			"Westwood Studios audio format", "Westwood Studios audio format"
			, new FileType[] { FileType.Audio }, "wsaud");
	/**
	 * Has the same name and description as WSAUD but lists Video, so the two fall into different
	 * file-type results.
	 */
	public static final TranscodingFormat WSVQA = new TranscodingFormat(
			"Westwood Studios audio format", "Westwood Studios audio format"
			, new FileType[] { FileType.Video }, "wsvqa");
	public static final TranscodingFormat WV = new TranscodingFormat(
			"WavPack", "WavPack", new FileType[] { FileType.Audio }, "wv");
	/**
	 * Last constant, so last in the list; a format declared after it would be appended at the end
	 * of every returned array.
	 */
	public static final TranscodingFormat YUV4_MPEG_PIPE = new TranscodingFormat(
			"YUV4MPEG pipe format", "YUV4MPEG pipe format"
			, new FileType[] { FileType.Video }, "yuv4mpegpipe");
}
