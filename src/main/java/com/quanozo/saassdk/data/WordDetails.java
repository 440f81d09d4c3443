package com.quanozo.saassdk.data;

/**
 * A word as EllaReaderApi.translate gets it from the web service.
 */
public class WordDetails {

    public String word;
    public String initial;
    public String phonetic;
    public String ukPhonetic;
    public String usPhonetic;
    public String ukSpeech;
    public String usSpeech;
    public String chSpeech;
    public String explains;
    public String wordDesc;
}
