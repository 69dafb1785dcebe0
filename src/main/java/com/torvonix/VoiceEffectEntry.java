package com.torvonix;

/**
 * One item of R.array.voice_effects_array, written "key|Display Name" with an optional third field
 * "default" marking the effect selected at start. An empty key or display name makes it invalid.
 */
public class VoiceEffectEntry {

	private String key = "";
	private String displayName = "";
	private boolean isDefault = false;

	public VoiceEffectEntry(String item) {
		String[] fields = item.split("\\|");
		if (fields.length >= 2) {
			key = fields[0].trim();
			displayName = fields[1].trim();
		}
		if (fields.length >= 3) {
			isDefault = fields[2].trim().equalsIgnoreCase("default");
		}
	}

	public boolean isValid() {
		return key.length() > 0 && displayName.length() > 0;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public String getKey() {
		return key;
	}

	public String getDisplayName() {
		return displayName;
	}
}
