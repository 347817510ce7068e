/*
 * Serializable record of a sticker's placement in output pixels (size, centre, rotation, type and
 * URL), whose constructor has a StickerView fill all seven fields from its current matrix.
 */
package melterix.util;

import java.io.Serializable;

public class StickerData implements Serializable {
  /**
   * Starts at 1, but fillStickerData overwrites it with the view's sticker type.
   */
  private int type = 1;
  private int width, height;
  private int x, y;
  private int rotation;
  private String url;

  public StickerData(int outputWidth, int outputHeight, StickerView stickerView) {
    stickerView.fillStickerData(this, outputWidth, outputHeight);
  }

  public int getRotation() {
    return rotation;
  }

  public int getHeight() {
    return height;
  }

  public int getX() {
    return x;
  }

  public int getY() {
    return y;
  }

  public int getWidth() {
    return width;
  }

  public int getType() {
    return type;
  }

  public String getURL() {
    return url;
  }

  public void setRotation(int rotation) {
    this.rotation = rotation;
  }

  /**
   * Odd sizes round up to the next even number, so 101 becomes 102 and 100 stays; setWidth does
   * the same.
   */
  public void setHeight(int height) {
    this.height = height % 2 == 0 ? height : height + 1;
  }

  public void setX(int x) {
    this.x = x;
  }

  public void setY(int y) {
    this.y = y;
  }

  public void setWidth(int width) {
    this.width = width % 2 == 0 ? width : width + 1;
  }

  public void setType(int type) {
    this.type = type;
  }

  public void setURL(String url) {
    this.url = url;
  }
}
