/*
 * Stand-in for the youtubeExtractor library's YtFile, which no registry here serves: one stream
 * of a video, its URL and a short description of its format.
 */
package at.huber.youtubeExtractor;

public class YtFile {
	private final String url;
	private final String meta;

	public YtFile(String url, String meta) {
		this.url = url;
		this.meta = meta;
	}

	public String getUrl() {
		return url;
	}

	public String getMeta() {
		return meta;
	}
}
