package se.dalnetro.mymmxtc.base;

/**
 * A codec the server offers and whether the user keeps it checked.
 */
public class CodecSettingItem {

	private String name;
	private boolean checked;

	public CodecSettingItem(String name, boolean checked) {
		this.name = name;
		this.checked = checked;
	}

	public String getName() {
		return name;
	}

	public boolean isChecked() {
		return checked;
	}
}
