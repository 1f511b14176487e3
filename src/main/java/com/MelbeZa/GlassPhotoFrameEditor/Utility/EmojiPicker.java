package com.MelbeZa.GlassPhotoFrameEditor.Utility;

/**
 * Holds the emoji resource picked in the emoji panel until the editor adds it; -1 means none.
 */
public class EmojiPicker {
    private static EmojiPicker instance;
    private int selectedEmoji = -1;

    public static EmojiPicker getInstance() {
        if (instance == null) {
            instance = new EmojiPicker();
        }
        return instance;
    }

    public void pickEmoji(int resId) {
        selectedEmoji = resId;
    }

    public int getSelectedEmoji() {
        return selectedEmoji;
    }

    public void setSelectedEmoji(int resId) {
        selectedEmoji = resId;
    }
}
