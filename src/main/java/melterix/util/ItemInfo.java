package melterix.util;

public class ItemInfo {
	String summary;
	String title;
	String url;
	public String getSummary() {
		return summary;
	}
	public String getTitle() {
		return title;
	}
	public String getUrl() {
		return url;
	}
	/**
	 * Width and height are accepted and discarded; only summary, title and url are stored.
	 */
	public void setHeight(int height) {
		
	}
	public void setWidth(int width) {
		
	}
	public void setSummary(String desc) {
		this.summary = desc;
	}
	public void setTitle(String string) {
		this.title = string;
	}
	public void setUrl(String string) {
		url = string;
	}

}
