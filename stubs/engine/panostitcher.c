/*
 * A stand-in for the stitcher of the native panorama engine (libpanostitcher.so; the engine, a
 * renderer and stitcher, is not rebuilt here), for running the app under Robolectric here. It
 * lays the tiles' luminance side by side and writes it as one greyscale JPEG through libjpeg.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <jpeglib.h>

/* Writes count tiles of width x height luminance bytes, left to right, to path; 0 on success. */
int pano_stitch(const char *path, unsigned char *const *tiles, int count, int width, int height)
{
    struct jpeg_compress_struct cinfo;
    struct jpeg_error_mgr jerr;
    FILE *out = fopen(path, "wb");
    if (out == NULL)
        return -1;
    unsigned char *row = malloc((size_t)width * count);
    cinfo.err = jpeg_std_error(&jerr);
    jpeg_create_compress(&cinfo);
    jpeg_stdio_dest(&cinfo, out);
    cinfo.image_width = width * count;
    cinfo.image_height = height;
    cinfo.input_components = 1;
    cinfo.in_color_space = JCS_GRAYSCALE;
    jpeg_set_defaults(&cinfo);
    jpeg_set_quality(&cinfo, 90, TRUE);
    jpeg_start_compress(&cinfo, TRUE);
    for (int y = 0; y < height; y++) {
        for (int t = 0; t < count; t++)
            memcpy(row + (size_t)t * width, tiles[t] + (size_t)y * width, width);
        JSAMPROW r = row;
        jpeg_write_scanlines(&cinfo, &r, 1);
    }
    jpeg_finish_compress(&cinfo);
    jpeg_destroy_compress(&cinfo);
    free(row);
    return fclose(out);
}
