package in.solrato.common;

import java.io.Serializable;

/**
 * One image of a result list: its image and thumbnail URLs and its selection state. Serializable,
 * since lists of them travel in intents.
 */
public class CommonMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	private String image;
	private String thumbnail;
	private boolean select;
	private boolean showedThumbnail;

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}

	public void setShowedThumbnail(boolean showedThumbnail) {
		this.showedThumbnail = showedThumbnail;
	}
}
