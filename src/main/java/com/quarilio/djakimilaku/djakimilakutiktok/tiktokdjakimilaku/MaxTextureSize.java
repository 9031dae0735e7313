package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

/**
 * The largest bitmap size the hardware canvas can draw, as recorded by
 * MaxTextureSizeLinearLayout on its first draw. Both stay 0 until then.
 */
class MaxTextureSize {

	/** Maximum bitmap width in pixels. */
	static int width;

	/** Maximum bitmap height in pixels. */
	static int height;
}
