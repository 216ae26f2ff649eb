package jp.co.welmerel.hbmoni;

/**
 * One entry of a settings list: its icon and its label.
 */
public class ArrayItemForList {
	private int iconResource;
	private String text;

	public ArrayItemForList(int iconResource, String text) {
		this.iconResource = iconResource;
		this.text = text;
	}

	public int getIconResource() {
		return iconResource;
	}

	public String getText() {
		return text;
	}
}
