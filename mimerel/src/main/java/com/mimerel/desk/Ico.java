/*
 * Decodes every image of an icon stream with image4j when constructed, closing the stream, and
 * hands the images out by index.
 */
package com.mimerel.desk;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.sf.image4j.codec.ico.ICODecoder;

/**
 * The images of a Windows .ico file.
 */
public class Ico {

  private final List<BufferedImage> images;

  public Ico(InputStream in) throws IOException {
    try (InputStream ico = in) {
      images = ICODecoder.read(ico);
    }
  }

  /**
   * The index follows the order of the images in the file.
   */
  public BufferedImage getImage(int index) {
    return images.get(index);
  }
}
