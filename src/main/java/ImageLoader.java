/*
 * Builds an indexed-colour PNG in memory from palette-index pixels and passes the bytes to
 * Image.createImage. createImage copies the fixed header and patches in the dimensions. It then
 * appends the palette, an optional transparency chunk and the image data through writeInt, closing
 * each chunk with crc32 over the range that starts at chunkStart. The pixels go into one
 * uncompressed deflate block followed by their Adler-32 sum. tempBuffer, bufferPos and chunkStart
 * are static and shared, so one createImage call must finish before another starts; readResource
 * loads a whole resource for use as pixel or palette input.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageLoader {
    public static byte[] tempBuffer;
    public static int bufferPos;
    public static int chunkStart;
    public static int bufferLength;
    /**
     * Byte-indexed table for crc32, filled once in the static block; entry s is s put through
     * eight shift-and-xor rounds with the constant used there.
     */
    public static int[] crcTable;
    /**
     * createImage copies all 29 bytes and then patches only the width and height positions.
     */
    public static byte[] header;
    /**
     * Copied verbatim after the image data; its CRC is already in the bytes, so crc32 never runs
     * over it.
     */
    public static byte[] footer;

    static {
        ImageLoader.tempBuffer = null;
        ImageLoader.bufferPos = 0;
        ImageLoader.chunkStart = 0;
        ImageLoader.bufferLength = 0;
        ImageLoader.crcTable = new int[256];
        for(int s = 0; s < 256; ++s) {
            int r = s;
            int i = 8;
            while(--i >= 0) {
                if((r & 1) != 0) {
                    r = -306674912 ^ r >>> 1;
                }
                else {
                    r >>>= 1;
                }
            }

            ImageLoader.crcTable[s] = r;
        }

        ImageLoader.header = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0};
        ImageLoader.footer = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    }

    public static Image createImage(int width,int height,int indexCount,byte[] pixels,byte[] colors,int transIndex,int orientation,int frameIndex,int colorOffset) {

        // Frames of width*height bytes lie back to back in pixels; the product is the same before
        // and after the swap.
        int pixelPos = width*height*frameIndex;
        int temp;

        // Swap width and height for rotated orientations
        if(orientation % 2 == 1) {
            temp = width;
            width = height;
            height = temp;
        }

        // Calculate the required buffer size
        bufferLength = 80 + 3 * indexCount + (width + 1) * height;
        if(transIndex > -1) {
            // 12 bytes of length, type and CRC plus transIndex+1 alpha bytes.
            bufferLength += transIndex + 13;
        }

        tempBuffer = new byte[bufferLength];

        // Copy the PNG header into the buffer
        int temp2 = 0;
        for(int headerLength = header.length; temp2 < headerLength; ++temp2) {
            tempBuffer[temp2] = header[temp2];
        }

        // Set the width and height in the header
        tempBuffer[19] = (byte)width;
        tempBuffer[23] = (byte)height;
        bufferPos = 29;
        
        // Write the IHDR chunk CRC
        writeInt(crc32(tempBuffer, 12, 17));

        // Write the PLTE (palette) chunk
        writeInt(3 * indexCount);
        // chunkStart marks the type field, so each CRC covers type plus data but not the length.
        chunkStart = bufferPos;
        writeInt(1347179589L);
        temp2 = 0;
        for(int paletteSize = 3 * indexCount; temp2 < paletteSize; ++temp2) {
            // colors must hold at least 3*(colorOffset+indexCount) bytes.
            tempBuffer[bufferPos++] = colors[temp2 + 3 * colorOffset];
        }

        // Write the PLTE chunk CRC
        writeInt(crc32(tempBuffer, chunkStart, bufferPos - chunkStart));

        // Write the tRNS (transparency) chunk
        int dataLength = width + 1;
        if(transIndex > -1) {
            writeInt(transIndex + 1);
            chunkStart = bufferPos;
            writeInt(1951551059L);
            // Entries before transIndex are fully opaque (255) and entry transIndex is fully
            // transparent (0); later entries are omitted and so stay opaque.
            for(temp2 = 0; temp2 < transIndex; ++temp2) {
                tempBuffer[bufferPos++] = -1;
            }

            tempBuffer[bufferPos++] = 0;

            // Write the tRNS chunk CRC
            writeInt(crc32(tempBuffer, chunkStart, bufferPos - chunkStart));
        }

        // Write the IDAT (image data) chunk
        dataLength *= height;
        // 2 zlib header bytes + 5 block header bytes + dataLength + 4 Adler-32 bytes.
        writeInt(dataLength + 11);
        chunkStart = bufferPos;
        writeInt(1229209940L);

        // Write zlib header bytes 
        tempBuffer[bufferPos++] = 120;
        tempBuffer[bufferPos++] = -38;
        // A single stored deflate block: a header byte, the 16-bit length low byte first, then its
        // one's complement, so (width+1)*height must not exceed 65535.
        tempBuffer[bufferPos++] = 1;
        tempBuffer[bufferPos++] = (byte)(dataLength & 255);
        tempBuffer[bufferPos++] = (byte)(255 & dataLength >>> 8);
        // Each complement byte takes the byte two positions back, which is the length byte of the
        // same significance.
        tempBuffer[bufferPos] = (byte)~tempBuffer[bufferPos - 2];
        ++bufferPos;
        tempBuffer[bufferPos] = (byte)~tempBuffer[bufferPos - 2];
        ++bufferPos;
        // The checksum later runs from here over dataLength bytes, so it includes each row's
        // filter byte.
        int dataStart = bufferPos;
        int index = pixelPos;

        // Write the pixel data based on orientation
        switch(orientation) {
        case 0:
            for(temp2 = 0; temp2 < height; ++temp2) {
                tempBuffer[bufferPos++] = 0;

                for(temp = 0; temp < width; ++temp) {
                    tempBuffer[bufferPos++] = pixels[index++];
                }
            }
            break;
        case 1:
            // Output row r, column c reads source row width-1-c, column r.
            index = pixelPos + (width - 1) * height;

            for(temp2 = 0; temp2 < height; ++temp2) {
                temp = index + temp2;
                tempBuffer[bufferPos++] = 0;

                for(int col = 0; col < width; ++col) {
                    tempBuffer[bufferPos++] = pixels[temp];
                    temp -= height;
                }
            }
            break;
        case 2:
            for(temp2 = 0; temp2 < height; ++temp2) {
                temp = (height - temp2) * width - 1 + pixelPos;
                tempBuffer[bufferPos++] = 0;

                for(index = 0; index < width; ++index) {
                    tempBuffer[bufferPos++] = pixels[temp--];
                }
            }
            break;
        case 3:
            // Output row r, column c reads source row c, column height-1-r.
            index = height + pixelPos - 1;

            for(temp2 = 0; temp2 < height; ++temp2) {
                temp = index - temp2;
                tempBuffer[bufferPos++] = 0;

                for(int col = 0; col < width; ++col) {
                    tempBuffer[bufferPos++] = pixels[temp];
                    temp += height;
                }
            }
            break;
        case 4:
            for(temp2 = 0; temp2 < height; ++temp2) {
                temp = (temp2 + 1) * width - 1 + pixelPos;
                tempBuffer[bufferPos++] = 0;

                for(index = 0; index < width; ++index) {
                    tempBuffer[bufferPos++] = pixels[temp--];
                }
            }
            break;
        case 5:
            // Output row r, column c reads source row width-1-c, column height-1-r, starting at
            // the frame's last byte.
            index = width * height - 1 + pixelPos;

            for(temp2 = 0; temp2 < height; ++temp2) {
                temp = index - temp2;
                tempBuffer[bufferPos++] = 0;

                for(int col = 0; col < width; ++col) {
                    tempBuffer[bufferPos++] = pixels[temp];
                    temp -= height;
                }
            }
            break;
        case 6:
            for(temp2 = 0; temp2 < height; ++temp2) {
                index = (height - temp2 - 1) * width + pixelPos;
                tempBuffer[bufferPos++] = 0;

                for(temp = 0; temp < width; ++temp) {
                    tempBuffer[bufferPos++] = pixels[index++];
                }
            }
            break;
        case 7:
            index = pixelPos;

            for(temp2 = 0; temp2 < height; ++temp2) {
                temp = index + temp2;
                tempBuffer[bufferPos++] = 0;

                for(int col = 0; col < width; ++col) {
                    tempBuffer[bufferPos++] = pixels[temp];
                    temp += height;
                }
            }
            break;
        }

        // Calculate the Adler-32 checksum for the pixel data
        int sum1 = 1;
        int sum2 = 0;

        for(temp = 0; temp < dataLength; ++temp) {
            int value = tempBuffer[dataStart + temp] & 255;
            sum1 = sum1 + value;
            sum2 += sum1;
            // Reducing both sums after every byte keeps them below 65521, so the int cannot
            // overflow.
            sum1 %= 65521;
            sum2 %= 65521;
        }

        // Write the Adler-32 checksum
        writeInt(sum2 << 16 | sum1);

        // Write the CRC for the IDAT chunk
        writeInt(crc32(tempBuffer, chunkStart, bufferPos - chunkStart));

        // Write the PNG footer
        temp2 = 0;
        for(index = footer.length; temp2< index; ++temp2) {
            tempBuffer[bufferPos++] = footer[temp2];
        }

        // Create the image from the buffer
        Image image = Image.createImage(tempBuffer, 0, bufferPos);
        tempBuffer = null;
        return image;
    }

    /**
     * Writes the low 32 bits big-endian and advances bufferPos by 4; the long parameter takes
     * unsigned crc32 results directly.
     */
    private static void writeInt(long value) {
        tempBuffer[bufferPos++] = (byte)(255L & value >>> 24);
        tempBuffer[bufferPos++] = (byte)(255L & value >>> 16);
        tempBuffer[bufferPos++] = (byte)(255L & value >>> 8);
        tempBuffer[bufferPos++] = (byte)(255L & value);
    }

    /**
     * Register starts all ones; each byte indexes crcTable with the low 8 bits of crc xor byte,
     * and the result is complemented and masked to an unsigned 32-bit value.
     */
    private static long crc32(byte[] data, int offset, int length) {
        int crc = -1;

        while(--length >= 0) {
            crc = crcTable[(crc ^ data[offset++]) & 255] ^ crc >>> 8;
        }

        return ~crc & 0xffffffffL;
    }
/**
 * Reads the resource twice, first byte by byte to count its length, then into an array of exactly
 * that size with readFully; an IOException yields null.
 */
public static byte[] readResource(String  path){
        try{
            // First pass counts the bytes, second pass reads them
            InputStream tempStream = path.getClass().getResourceAsStream(path);
            int streamSize = 0;
            while (tempStream.read() != -1) {
                streamSize++;
            }
            tempStream.close();
            InputStream dataStream = path.getClass().getResourceAsStream(path);
            byte[] byteArray = new byte[streamSize];
            new DataInputStream(dataStream).readFully(byteArray);
            dataStream.close();
            return byteArray;
        }catch (IOException ioException){
            return null;
        }
    }
}
