package com.quanozo.saassdk.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A subtitle sentence: the viewer's words in order.
 */
public class Sentence {

    public List<String> wordList = new ArrayList<>();

    public boolean isChineseSentence() {
        for (String word : wordList) {
            if (isChinese(word)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the text holds a Chinese character.
     */
    public static boolean isChinese(String text) {
        if (text == null) {
            return false;
        }
        // CJK Unified Ideographs
        for (char c : text.toCharArray()) {
            if (c >= '\u4e00' && c <= '\u9fff') {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "Sentence" + wordList;
    }
}
