package com.almerex.secturapp.framework;

import android.util.DisplayMetrics;

import com.almerex.secturapp.enums.ImageExtractMode;

/**
 * Asks the server for an image at the size this screen shows it: modo "A" is the screen's width,
 * "B" to "E" a half to a fifth of it. Normal, the only ImageExtractMode, measures from the width.
 */
public class imageSrc {
    private DisplayMetrics metrics;

    public imageSrc(DisplayMetrics metrics, ImageExtractMode extraccion) {
        this.metrics = metrics;
    }

    public String GET_ImgDiensionABCDE(String imagen, String modo) {
        int divisor = modo.length() == 1 && "ABCDE".contains(modo) ? "ABCDE".indexOf(modo) + 1 : 1;
        int ancho = metrics.widthPixels / divisor;
        return imagen + (imagen.contains("?") ? "&" : "?") + "ancho=" + ancho;
    }
}
