package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

/**
 * What a stream's ICY headers and its first metadata block tell. The file tasks use it too, with
 * stationName holding the text of the file's tags.
 */
class IcyData {
	/** icy-name. */
	public String stationName;
	/** icy-br, in kbps. */
	public int bitrate;
	/** StreamTitle of the first metadata block, null when none was read. */
	public String streamTitle;
}
