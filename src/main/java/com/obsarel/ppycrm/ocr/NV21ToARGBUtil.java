/*
 * Converts an NV21 frame to opaque ARGB pixels. The frame is a full Y plane followed by
 * interleaved V and U bytes, and each loop step writes a 2x2 block that shares one V,U pair. Width
 * and height must be even.
 */
package com.obsarel.ppycrm.ocr;

public class NV21ToARGBUtil {
    public  int[] convertYUV420_NV21toARGB8888(byte [] data, int width, int height) {
        int size = width*height;
        int u, v, y1, y2, y3, y4;

        // Y分量
        int i=0, k=0;

        // CbCr分量，每个2*2 Y分量块共享一组CbCr分量
        int uvp=0;

        //像素点RGB值
        int []pixels = new int[size];

        //YUV分量
        int a, b;

        while (i < size) {
            y1 = data[i++]&0xff;
            y2 = data[i++]&0xff;
            y3 = data[width+i-2]&0xff;
            y4 = data[width+i-1]&0xff;

            v = data[size+uvp++]&0xff;
            u = data[size+uvp++]&0xff;

            k=i-2;
            // 减掉128
            a = v-128;
            b = u-128;
            pixels[k] = convertYUVtoARGB(y1, a, b);
            pixels[k+1] = convertYUVtoARGB(y2, a, b);
            pixels[k+width] = convertYUVtoARGB(y3, a, b);
            pixels[k+width+1] = convertYUVtoARGB(y4, a, b);
            // When a step finishes a row, i jumps over the next row because that row was already
            // written as the block's lower half; for width 4, i goes from 4 to 8.
            if (k!=0 && (k+2)%width==0)
                i += width;
        }
        return pixels;
    }
    private int convertYUVtoARGB(int L, int a, int b) {
        int r,g,bb;
        r = L + a*1 ;
        // Each channel is clamped to 0..255 below, and alpha is set fully opaque.
        g = L - (int)(b*0.344f + a*0.714f);
        bb = L +b*1;

        if(r>255)    r =255;
        else if(r<0) r =0;

        if(g>255)    g =255;
        else if(g<0) g =0;

        if(bb>255)    bb= 255;
        else if(bb<0) bb = 0;

        return 0xff000000 | (r<<16) | (g<<8) | (bb<<0);
    }
}
