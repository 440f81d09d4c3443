package com.quanozo.saassdk.utils;

import com.quanozo.saassdk.data.Sentence;

import java.util.ArrayList;
import java.util.List;

public class SentenceSplitUtils {
    private static final String SENTENCE_ENDS = ".!?。！？";

    private SentenceSplitUtils() {

    }

    /**
     * A sentence ends after a word that ends in . ! ? 。 ！ or ？; the rest is the last sentence.
     * For example, "Hello", "world.", "How", "are", "you?" give [Hello, world.] and [How, are, you?].
     */
    public static List<Sentence> splitSentences(Object[] words) {
        List<Sentence> sentences = new ArrayList<>();
        Sentence sentence = new Sentence();
        for (Object w : words == null ? new Object[0] : words) {
            String word = String.valueOf(w);
            sentence.wordList.add(word);
            if (!word.isEmpty() && SENTENCE_ENDS.indexOf(word.charAt(word.length() - 1)) >= 0) {
                sentences.add(sentence);
                sentence = new Sentence();
            }
        }
        if (!sentence.wordList.isEmpty()) {
            sentences.add(sentence);
        }
        return sentences;
    }

    /**
     * The selected words make one sentence.
     */
    public static List<Sentence> splitSelectedSentences(Object[] words) {
        List<Sentence> sentences = new ArrayList<>();
        if (words != null && words.length > 0) {
            Sentence sentence = new Sentence();
            for (Object w : words) {
                sentence.wordList.add(String.valueOf(w));
            }
            sentences.add(sentence);
        }
        return sentences;
    }
}
