package com.pelriro.deepsdk.imageProcessor.ocrlibrary;

import androidx.annotation.Keep;

import java.util.List;

/**
 * Built by the OCR library: one text block a line of text found.
 */
@Keep
public class OcrResult {
    private final List<TextBlock> textBlocks;

    public OcrResult(List<TextBlock> textBlocks) {
        this.textBlocks = textBlocks;
    }

    public List<TextBlock> getTextBlocks() {
        return textBlocks;
    }

    @Keep
    public static class TextBlock {
        private final String text;

        public TextBlock(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
