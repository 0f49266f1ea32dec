package com.pelriro.deepsdk.imageProcessor.ocrlibrary;

/**
 * What ID detection read off a card.
 */
public class IdInfo {
    private String id;

    /**
     * Keeps an 18-character ID number, 17 digits then a digit or X, that
     * OcrEngine.validIdNumber accepts; anything else is ignored and returns false.
     */
    public boolean setId(String text) {
        if (text == null || !text.matches("\\d{17}[\\dX]") || !OcrEngine.validIdNumber(text)) {
            return false;
        }
        id = text;
        return true;
    }

    public String getId() {
        return id;
    }
}
