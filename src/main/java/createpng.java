import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Builds lcdui Images by writing an uncompressed PNG into a byte array. The PNG uses 8-bit indexed
 * colour, a palette with per-entry alpha, and one stored deflate block per pixel row, so no
 * compressor is needed. All working state is static, so calls must not overlap.
 */
public class createpng {

    protected static DataInputStream dis;  

   /**
    *  image data
    */
     protected static short[] g_image_data = null;
    /**
     * CRC table creation flag to create a CRC table only once on first call of <code>create_image_from_memory</code> method.
     */
     protected static boolean crc_created = false;
     protected static int[] crc_table = null;
     protected static byte[] image_palette = null;
     protected static byte[] bsource = null;

    //<editor-fold defaultstate="collapsed" desc="STATIC VARIABLES">
    public static int width, height;
    public static int source_width, source_height;
    public static int pal_entries;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="CLASS METHODS">

    public static Image[] create_sprite_images(byte[] pal_data, byte[] img_data, int img_width, int img_height) {

        Image[] frames = null;

        // Palette and decompressed pixels must be in place before any frame is built, because
        // create_image_from_memory reads both from statics.
        create_png_palette(pal_data);

        bsource = decompress_data(img_data);

        // A source width of 828 selects the six-frame layout. Any other width is read as two
        // strips of img_height rows, each spanning the full source width.
        if (source_width == 828)
        //special case of 6 frame animation
        {
            frames = new Image[6];
            frames[0] = create_image_from_memory(source_width,img_width*6,img_height,0,0,pal_entries,false);
            frames[2] = create_image_from_memory(source_width,img_width*6,img_height,img_width*3,img_height,pal_entries,false);
            
            frames[3] = create_image_from_memory(source_width,img_width*6,img_height,0,0,pal_entries,true);
            frames[5] = create_image_from_memory(source_width,img_width*6,img_height,img_width*3,img_height,pal_entries,true);
        
          //move the remaining frames into the top strip of the source data
            for(int i=0;i<img_height;i++)
            {
                    for(int j=0;j<img_width*3;j++)
                    {
                        // This rewrites bsource in place. Frames 0, 2, 3 and 5 must be built
                        // before it, and frames 1 and 4 after it.
                        bsource[i*source_width+j] = bsource[i*source_width+j+img_width*6];
                        bsource[i*source_width+j+img_width*3] = bsource[(i+img_height)*source_width+j];
                    }
            }
            
           frames[1] = create_image_from_memory(source_width,img_width*6,img_height,0,0,pal_entries,false);   
           frames[4] = create_image_from_memory(source_width,img_width*6,img_height,0,0,pal_entries,true);
            
        } //end if special case of 6 loop sprites
        else {    
        //conveienet formation of sprites width equal to source width
        frames = new Image[4];
        // Frames 2 and 3 reuse the rows of frames 0 and 1, mirrored left to right.
        frames[0] = create_image_from_memory(source_width,source_width,img_height,0,0,pal_entries,false);
        frames[1] = create_image_from_memory(source_width,source_width,img_height,0,img_height,pal_entries,false);
        
        frames[2] = create_image_from_memory(source_width,source_width,img_height,0,0,pal_entries,true);
        frames[3] = create_image_from_memory(source_width,source_width,img_height,0,img_height,pal_entries,true);
        }
       //free palette and decompreesed data in memory
      image_palette = null;
      bsource = null;
        return frames;
    }//end of create_sprite_images
  
   
    /*
     * Create_png_palette
     * <P>
     * Unpack the 16 bit/entry ARGB 4444 palette data read from file to a 32 bit/entry palette
     * (R, G, B, A bytes) kept in image_palette for a newly created PNG Image object
     *
     *<DD>@param pal_data array of palette data read from binary file</DD>
     */

    public static void create_png_palette(byte[] pal_data) {

        // The first two bytes give the entry count, high byte first. Each entry then takes two
        // bytes from offset 2 on.
        pal_entries = ((pal_data[0] & 0xFF) << 8) + (pal_data[1] & 0xFF);

        image_palette = new byte[pal_entries * 4];

    //
    // Format of the ARGB 4444 palette is as folows
    // --------------------------------------------
    // HIGH BYTE  A7 A6 A5 A4]R7 R6 R5 R4
    // LOW BYTE   G7 G6 G5 G4]B7 B6 B5 B4
    //
        for (int i = 0; i < pal_entries; i++) {
            // Each 4-bit channel moves to the top of its byte, so the low four bits are always 0.
            // For example, a nibble of 0xF becomes 0xF0.
            int A = (pal_data[i * 2 + 2] & 0xF0);
            int R = (pal_data[i * 2 + 2] & 0x0F) << 4;
            int G = (pal_data[i * 2 + 3] & 0xF0);
            int B = (pal_data[i * 2 + 3] & 0x0F) << 4;
 
        // Entries are stored as R, G, B, A, four bytes each. The PLTE and tRNS writers read them
        // by these offsets.
        image_palette[i * 4 + 0] = (byte) R;
        image_palette[i * 4 + 1] = (byte) G;
        image_palette[i * 4 + 2] = (byte) B;
        image_palette[i * 4 + 3] = (byte) A;
        }
    }

        
    /*
     * Decompress image data
     * <P>
     * Decompress the packed image data read from binary file to usual image data array with one element per pixel
     *
     *<DD>@param img_data array of images data read from binary file</DD>
     *<DD>@return array of image data with one byte palette index for one pixel</DD>
     */

    public static byte[] decompress_data(byte [] img_data) {

        // The header holds width and height as 16-bit values, then the packed length as a 32-bit
        // value, all high byte first. Packed data starts at offset 8.
        source_width = ((img_data[0] & 0xFF) << 8) + (img_data[1] & 0xFF);
        source_height = ((img_data[2] & 0xFF) << 8) + (img_data[3] & 0xFF);
        int packed_data_len = ((img_data[4] & 0xFF)<<24) + ((img_data[5] & 0xFF)<<16) +((img_data[6] & 0xFF)<<8) + (img_data[7] & 0xFF);
        
        byte [] decompressed = new byte[source_width*source_height];

        int src_index = 8;
        int dest_index = 0;
        
        int dest_length = source_width*source_height;
        
        // Decoding stops at whichever ends first, the packed data or the output.
        while((src_index < packed_data_len + 8) && (dest_index < dest_length))
        {
            int b = img_data[src_index++];

            // A control byte from 0 to 127 is a run: the next byte is repeated that many times.
            // For example, 5 then 9 gives five pixels of 9, and 0 still consumes its colour byte.
            if (b >= 0)
            {
                byte color = img_data[src_index++];
                for(int i=0;i<b;i++)
                {
                    decompressed[dest_index++] = color;
                }
            }
            else
            {
                // A control byte from -128 to -1 is a literal of b + 129 bytes, from 1 to 128. For
                // example, -126 copies the next 3 bytes.
                b=(b+129);
                for (int i=0;i<b;i++)
                {
                    decompressed[dest_index++] = img_data[src_index++];
                }
            }
        }//end while decompressing
        return decompressed;

    }//end decompress_data


/*   build the CRC-32 lookup table
*/


 public static void image_create_crc()
 {
        int crc;
        // This is the reflected CRC-32 table with polynomial 0xEDB88320, which PNG chunk CRCs use.
        crc_table = new int[256];
        for (int n = 0; n < 256; n++) {
            crc = n;
            for (int k = 0; k < 8; k++)
                {
                if ((crc & 1)==1)
                    crc = 0xEDB88320 ^ (crc >>> 1);
                else
                    crc = crc >>> 1;
                }
            crc_table[n] = crc;
        }
     crc_created = true;
 } //end image_create_crc

       /**
     * Image creation method in a memory stream.
     * <P>
     *
     * Creates an indexed color PNG image in memory from the decompressed source data and the current palette
     * (with partial transparency taken from the palette alpha) and returns it as a J2ME <code>Image</code> object.
     * @see      javax.microedition.lcdui.Image#createImage(byte[], int ,int)
     * @return        the created Image, or null if the image could not be created
     */

    public static Image create_image_from_memory(int source_width, int width, int height, int st_x, int st_y, int num_entries, boolean flip) {

        Image image = null;

        boolean indexed = true;    // force to create png with palette
        boolean plt_alpha = true;  // each palette entry has A color
        int IHDR_colortype = 3;        // indexed color
        int IHDR_bitdepth = 8;         // 8 bpp
        int IHDR_compression = 0;
        int IHDR_filter = 0;
        int IHDR_interlace = 0;

        // The table is built on the first call only and kept for every later image.
        if (!crc_created) image_create_crc();                     //calculate the CRC table if was not calculated before

        // the header height is the number of rows written
        int total_height = height;

        // Each row takes width + 6 bytes: a 5-byte stored block header, one filter byte and the
        // pixels. Palette entries take 4 bytes each, 3 in PLTE and 1 in tRNS. For example, width
        // 16, total height 16 and 16 entries give 92 + 64 + 22 * 16 = 508.
        int img_len = 92 + (num_entries*4) + (width + 6) * total_height;     // size of data as estimation with header

        byte[] img = new byte[img_len];

        try {
            
       /***************************************
        * here is the writing of a PNG to input stream with Chunk (component portions serialization)
        *                       IHDR first chunk (header info)
        *                       PLTE palette
        *                       tRNS palette alpha
        *                       IDAT compressed image data
        *                       IEND
        ***************************************/

            int pp = 0;
            int crc = 0;
            int adler = 0;
// adler-32 checksum
            int s1 = 1;
            int s2 = 0;
// write PNG signature, 8 bytes
            img[pp++] = (byte) 0x89;
            img[pp++] = (byte) 0x50;
            img[pp++] = (byte) 0x4E;
            img[pp++] = (byte) 0x47;
            img[pp++] = (byte) 0x0D;
            img[pp++] = (byte) 0x0A;
            img[pp++] = (byte) 0x1A;
            img[pp++] = (byte) 0x0A;

            /**
             * IHDR chunk structure:
             * length              dw   0000000D
             * tag                 dw   49484452
             * width               dw
             * height              dw
             * bit depth           db   08h
             * picture type        db   03h (indexed color)
             * compression method  db   00h (deflate)
             * filter method       db   00h
             * interlace           db   00h
             * CRC value           dw   xxxxxxxx
             */

            // IHDR chunk length
            img[pp++] = (byte) 0x00;
            img[pp++] = (byte) 0x00;
            img[pp++] = (byte) 0x00;
            img[pp++] = (byte) 0x0D;

            // IHDR chunk tag
            img[pp++] = (byte) 'I';
            img[pp++] = (byte) 'H';
            img[pp++] = (byte) 'D';
            img[pp++] = (byte) 'R';

            // IHDR image width
            img[pp++] = (byte) (width >> 24);
            img[pp++] = (byte) (width >> 16);
            img[pp++] = (byte) (width >> 8);
            img[pp++] = (byte) width;

            // IHDR image height
            img[pp++] = (byte) (total_height >> 24);
            img[pp++] = (byte) (total_height >> 16);
            img[pp++] = (byte) (total_height >> 8);
            img[pp++] = (byte) total_height;

            // IHDR bit depth
            img[pp++] = (byte) IHDR_bitdepth;

            // IHDR color type
            img[pp++] = (byte) IHDR_colortype;

            // IHDR compression method
            img[pp++] = (byte) IHDR_compression;

            // IHDR filter method
            img[pp++] = (byte) IHDR_filter;

            // IHDR interlace method
            img[pp++] = (byte) IHDR_interlace;

            // IHDR chunk crc value (over tag and data)
            crc = 0xFFFFFFFF;

            // The CRC covers the tag and data but not the length field, so it starts at offset 12.
            for (int i = 12; i < pp; i++) {
                crc = (crc_table[(crc ^ img[i]) & 0xFF] ^ (crc >>> 8));
            }

            crc ^= 0xFFFFFFFF;

            img[pp++] = (byte) (crc >> 24);
            img[pp++] = (byte) (crc >> 16);
            img[pp++] = (byte) (crc >> 8);
            img[pp++] = (byte) crc;

            if (indexed) {
                // PLTE chunk
                /**
                 * PLTE chunk structure:
                 * length              dw   number of entries * 3
                 * tag                 dw   PLTE
                 *   0       1       2      3     ....   (these are single bytes)
                 *  red1   green1  blue1  red2  ....
                 */
                int chunk_length = num_entries * 3;
                img[pp++] = (byte) (chunk_length >> 24);
                img[pp++] = (byte) (chunk_length >> 16);
                img[pp++] = (byte) (chunk_length >> 8);
                img[pp++] = (byte) chunk_length;
                img[pp++] = (byte) 'P';
                img[pp++] = (byte) 'L';
                img[pp++] = (byte) 'T';
                img[pp++] = (byte) 'E';

                // preset CRC register
                crc = -1269336406;
                for (int i = 0; i < num_entries; i++) {
                    // red component
                    img[pp] = image_palette[i * 4 + 0];
                    crc = (crc_table[(crc ^ img[pp++]) & 0xFF] ^ (crc >>> 8));
                    // green component
                    img[pp] = image_palette[i * 4 + 1];
                    crc = (crc_table[(crc ^ img[pp++]) & 0xFF] ^ (crc >>> 8));
                    // blue component
                    img[pp] = image_palette[i * 4 + 2];
                    crc = (crc_table[(crc ^ img[pp++]) & 0xFF] ^ (crc >>> 8));
                }

                crc ^= 0xFFFFFFFF;

                img[pp++] = (byte) (crc >> 24);
                img[pp++] = (byte) (crc >> 16);
                img[pp++] = (byte) (crc >> 8);
                img[pp++] = (byte) crc;

                if (plt_alpha) {
                // tRNS chunk
                    /**
                     * tRNS chunk structure:
                     * length              dw   number of entries
                     * tag                 dw   74524E53
                     *
                     *    0       1      2       3     ....   (these are single bytes)
                     *  alpha1  alpha2 alpha3 alpha4
                     */

                    chunk_length = num_entries;
                    img[pp++] = (byte) (chunk_length >> 24);
                    img[pp++] = (byte) (chunk_length >> 16);
                    img[pp++] = (byte) (chunk_length >> 8);
                    img[pp++] = (byte) chunk_length;

                    img[pp++] = (byte) 't';
                    img[pp++] = (byte) 'R';
                    img[pp++] = (byte) 'N';
                    img[pp++] = (byte) 'S';

                    // preset CRC register
                    crc = -918122701;

                    for (int i = 0; i < num_entries; i++) {
                        img[pp] = image_palette[(i * 4 + 3)];
                        crc = (crc_table[(crc ^ img[pp++]) & 0xFF] ^ (crc >>> 8));
                    }

                    crc ^= 0xFFFFFFFF;

                    img[pp++] = (byte) (crc >> 24);
                    img[pp++] = (byte) (crc >> 16);
                    img[pp++] = (byte) (crc >> 8);
                    img[pp++] = (byte) crc;

                }
            }

            /**
             * IDAT chunk structure (segments):
             * length              dw   ???????? (unknown at the moment of writing, rewrite '?' by a actual data length after data was written)
             * tag                 dw   49444154
             * header              db   78DA
             **
             */

            int idat_length_addr = pp;
            
            // IDAT Chunk empty length (to be replaced later with actual data length)
            img[pp++] = '?';
            img[pp++] = '?';
            img[pp++] = '?';
            img[pp++] = '?';

            // IDAT chunk tag
            img[pp++] = (byte) 'I';
            img[pp++] = (byte) 'D';
            img[pp++] = (byte) 'A';
            img[pp++] = (byte) 'T';

            // 78DA stream header
            img[pp++] = (byte) 0x78;

            // IDAT chunk crc value, preset CRC register
            crc = -1994818791;
            img[pp++] = (byte) 0xDA;
            crc = (crc_table[(crc ^ img[pp - 1]) & 0xFF] ^ (crc >>> 8));

            //
            //
            // write the image, one stored deflate block per row
            int x, y;
            // Each row is one stored block holding the filter byte plus width pixels, so len =
            // width + 1. A stored block holds at most 65535 bytes.
            int len = width + 1;

            if (!flip) {
                for (y = 0; y < height; y++) {

                    // stored block header: final block flag, length and its one's complement
                    img[pp++] = (byte) ((y == (height - 1)) ? 0x01 : 0x00);
                    crc = (crc_table[(crc ^ img[pp - 1]) & 0xFF] ^ (crc >>> 8));
                    // LEN is written low byte first, followed by NLEN, its one's complement. For
                    // example, len 139 gives 8B 00 74 FF.
                    img[pp++] = (byte) (len);
                    crc = (crc_table[(crc ^ img[pp - 1]) & 0xFF] ^ (crc >>> 8));
                    img[pp++] = (byte) (len >> 8);
                    crc = (crc_table[(crc ^ img[pp - 1]) & 0xFF] ^ (crc >>> 8));
                    img[pp++] = (byte) (255 - len);
                    crc = (crc_table[(crc ^ img[pp - 1]) & 0xFF] ^ (crc >>> 8));
                    img[pp++] = (byte) (255 - (len >> 8));
                    crc = (crc_table[(crc ^ img[pp - 1]) & 0xFF] ^ (crc >>> 8));
                    // PNG filter type - no filter
                    img[pp++] = (byte) 0;
                    crc = (crc_table[(crc ^ img[pp - 1]) & 0xFF] ^ (crc >>> 8));

                    // checksum of the filter byte, which is 0 and so leaves s1 as it is
                    s2 += s1;
                    for (x = 0; x < width; x++) {
                        // Pixels come from bsource at source_width bytes per row, offset by st_x
                        // and st_y. For example, with source_width 828, st_y 10, st_x 414, y 0 and
                        // x 0, this reads index 8694.
                        img[pp++] = bsource[(y+st_y)*source_width + x + st_x];
                       
                        crc = (crc_table[(crc ^ img[pp - 1]) & 0xff] ^ (crc >>> 8));
                        // adler-32 checksum
                        s1 = (s1 + (img[pp - 1] & 0xFF));
                        s2 = (s2 + s1);
                    }
                    // adler-32 checksum
                    s1 = (s1 % 65521);
                    s2 %= 65521;
                }
            } //end if not flip
            else {
                for (y = 0; y < height; y++) {

                    // stored block header: final block flag, length and its one's complement
                    img[pp++] = (byte) ((y == (height - 1)) ? 0x01 : 0x00);
                    crc = (crc_table[(crc ^ img[pp - 1]) & 0xFF] ^ (crc >>> 8));
                    img[pp++] = (byte) (len);
                    crc = (crc_table[(crc ^ img[pp - 1]) & 0xFF] ^ (crc >>> 8));
                    img[pp++] = (byte) (len >> 8);
                    crc = (crc_table[(crc ^ img[pp - 1]) & 0xFF] ^ (crc >>> 8));
                    img[pp++] = (byte) (255 - len);
                    crc = (crc_table[(crc ^ img[pp - 1]) & 0xFF] ^ (crc >>> 8));
                    img[pp++] = (byte) (255 - (len >> 8));
                    crc = (crc_table[(crc ^ img[pp - 1]) & 0xFF] ^ (crc >>> 8));
                    // PNG filter type - no filter
                    img[pp++] = (byte) 0;
                    crc = (crc_table[(crc ^ img[pp - 1]) & 0xFF] ^ (crc >>> 8));

                    // checksum of the filter byte, which is 0 and so leaves s1 as it is
                    s2 += s1;
                    // Flipped frames read each source row right to left, which mirrors the image
                    // horizontally. Checksums run in the same written order.
                    for (x = width - 1; x >= 0; x--) {
                        img[pp++] = bsource[(y+st_y)*source_width + x + st_x];

                        crc = (crc_table[(crc ^ img[pp - 1]) & 0xff] ^ (crc >>> 8));
                        // adler-32 checksum
                        s1 = (s1 + (img[pp - 1] & 0xFF));
                        s2 = (s2 + s1);
                    }
                    // adler-32 checksum
                    s1 = (s1 % 65521);
                    s2 %= 65521;
                }
            }//end else if flip



            // The Adler-32 value puts s2 in the high 16 bits and s1 in the low 16. It is written
            // high byte first and included in the IDAT CRC.
            adler = (s2 << 16) | s1;
            img[pp++] = (byte) (adler >> 24);
            crc = (crc_table[(crc ^ img[pp - 1]) & 0xFF] ^ (crc >>> 8));
            img[pp++] = (byte) (adler >> 16);
            crc = (crc_table[(crc ^ img[pp - 1]) & 0xFF] ^ (crc >>> 8));
            img[pp++] = (byte) (adler >> 8);
            crc = (crc_table[(crc ^ img[pp - 1]) & 0xFF] ^ (crc >>> 8));
            img[pp++] = (byte) adler;
            crc = (crc_table[(crc ^ img[pp - 1]) & 0xFF] ^ (crc >>> 8));

            // The IDAT length excludes its own 4 bytes and the tag, and runs to the end of the
            // Adler-32. The CRC bytes are not written yet.
            int chunk_length = pp - idat_length_addr - 8;

            // Filling in the length leaves the CRC valid, because the length field is outside it.
            img[idat_length_addr++] = (byte) (chunk_length >> 24);
            img[idat_length_addr++] = (byte) (chunk_length >> 16);
            img[idat_length_addr++] = (byte) (chunk_length >> 8);
            img[idat_length_addr++] = (byte) chunk_length;

            // IDAT chunk crc value
            crc ^= 0xFFFFFFFF;
            img[pp++] = (byte) (crc >> 24);
            img[pp++] = (byte) (crc >> 16);
            img[pp++] = (byte) (crc >> 8);
            img[pp++] = (byte) crc;

            // IEND chunk length : 00000000
            img[pp++] = (byte) 0x00;
            img[pp++] = (byte) 0x00;
            img[pp++] = (byte) 0x00;
            img[pp++] = (byte) 0x00;

            // IEND chunk tag
            img[pp++] = (byte) 'I';
            img[pp++] = (byte) 'E';
            img[pp++] = (byte) 'N';
            img[pp++] = (byte) 'D';

            // IEND carries no data, so its CRC is the same for every image and is written as a
            // constant.
            img[pp++] = (byte) 0xAE;
            img[pp++] = (byte) 0x42;
            img[pp++] = (byte) 0x60;
            img[pp++] = (byte) 0x82;

            // create an image and return the image object
            image = Image.createImage(img, 0, pp);      
            img = null;     // garbage collector frendly
            return image;   // return a javax.microedition.lcdui.Image object

        } // endof Image Create in memory
         catch (Throwable t) {
            // Any error in image processing returns a null Image
            return null;

        }
    }
//</editor-fold>

}
