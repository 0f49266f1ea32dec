/*
 * Collects a caller-chosen list of barcode format codes through a fluent Builder and wraps it in
 * an object whose only output is getSupportTypes. Each builder method appends one constant in call
 * order, and ALL replaces whatever was chosen with the single code 0. build hands the builder's
 * own list to the new object, so the list is shared rather than copied.
 */
package com.pelriro.deepsdk.imageProcessor.scan.barcodeScan;

import java.util.ArrayList;
import java.util.List;

public class BarcodeFormat {
    /**
     * Format codes other than UNKNOWN and ALL_FORMATS are distinct powers of two, from 1 up to
     * 4096, so each occupies its own bit. The builder still stores them as separate list entries
     * rather than as an OR-ed mask.
     */
    public static final int FORMAT_UNKNOWN = -1;
    public static final int FORMAT_ALL_FORMATS = 0;

    public static final int FORMAT_CODE_128 = 1;
    public static final int FORMAT_CODE_39 = 2;
    public static final int FORMAT_CODE_93 = 4;
    public static final int FORMAT_CODABAR = 8;
    public static final int FORMAT_DATA_MATRIX = 16;
    public static final int FORMAT_EAN_13 = 32;
    public static final int FORMAT_EAN_8 = 64;
    public static final int FORMAT_ITF = 128;
    public static final int FORMAT_QR_CODE = 256;
    public static final int FORMAT_UPC_A = 512;
    public static final int FORMAT_UPC_E = 1024;
    public static final int FORMAT_PDF417 = 2048;
    public static final int FORMAT_AZTEC = 4096;

    /**
     * Holds the exact list the builder filled, in insertion order and with duplicates included;
     * getSupportTypes returns this same list instance.
     */
    private List<Integer> supportTypes;

    private BarcodeFormat(List<Integer> supportTypes) {
        this.supportTypes = supportTypes;
    }

    public List<Integer> getSupportTypes() {
        return supportTypes;
    }

    public static class Builder {
        /**
         * Starts empty, so build() with no format calls yields an empty list, and calling one
         * method twice adds its code twice.
         */
        private List<Integer> formats = new ArrayList<>();

        public Builder CODE_128() {
            formats.add(FORMAT_CODE_128);
            return this;
        }

        public Builder CODE_39() {
            formats.add(FORMAT_CODE_39);
            return this;
        }

        public Builder CODE_93() {
            formats.add(FORMAT_CODE_93);
            return this;
        }

        public Builder CODABAR() {
            formats.add(FORMAT_CODABAR);
            return this;
        }

        public Builder DATA_MATRIX() {
            formats.add(FORMAT_DATA_MATRIX);
            return this;
        }

        public Builder EAN_13() {
            formats.add(FORMAT_EAN_13);
            return this;
        }

        public Builder EAN_8() {
            formats.add(FORMAT_EAN_8);
            return this;
        }

        public Builder ITF() {
            formats.add(FORMAT_ITF);
            return this;
        }

        public Builder QR_CODE() {
            formats.add(FORMAT_QR_CODE);
            return this;
        }

        public Builder UPC_A() {
            formats.add(FORMAT_UPC_A);
            return this;
        }

        public Builder UPC_E() {
            formats.add(FORMAT_UPC_E);
            return this;
        }

        public Builder PDF417() {
            formats.add(FORMAT_PDF417);
            return this;
        }

        public Builder AZTEC() {
            formats.add(FORMAT_AZTEC);
            return this;
        }

        /**
         * Drops earlier choices so the list becomes [0]. Any format method called afterwards
         * appends behind the 0, e.g. ALL().QR_CODE() gives [0, 256].
         */
        public Builder ALL() {
            formats.clear();
            formats.add(FORMAT_ALL_FORMATS);
            return this;
        }

        /**
         * No copy is made, so further calls on this builder after build() change the list seen by
         * the returned BarcodeFormat.
         */
        public BarcodeFormat build() {
            return new BarcodeFormat(formats);
        }

    }
}
