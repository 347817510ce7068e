/*
 * Holds the styling of a text sticker (font name, colour, background, alignment, and bold, italic
 * and underline flags) behind plain getters and setters that start from the class defaults.
 */
package melterix.util;

import android.graphics.Color;
import android.text.Layout;

/**
 * Mutable text settings. backgroundColor starts at -1 and alignment at ALIGN_NORMAL.
 */
public class TextStyle {
  /**
   * Public and not final, so reassigning it changes the font only for styles created afterwards,
   * because fontName copies it at construction.
   */
  public static String DEFAULT_FONT = "Roboto-Regular";
  /**
   * Parsed once when the class loads and copied into textColor for each new style.
   */
  static int DEFAULT_COLOR = Color.parseColor("#FF7F00");

  boolean italic;
  boolean bold;
  boolean underline;

  String fontName = DEFAULT_FONT;
  String text = "";

  int textColor = DEFAULT_COLOR;
  int backgroundColor = -1;
  Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;

  public Layout.Alignment getAlignment() {
    return alignment;
  }

  public int getBackgroundColor() {
    return backgroundColor;
  }

  public String getFontName() {
    return fontName;
  }

  public String getText() {
    return text;
  }

  public int getTextColor() {
    return textColor;
  }

  public boolean isBold() {
    return bold;
  }

  public boolean isItalic() {
    return italic;
  }

  public boolean isUnderline() {
    return underline;
  }

  public void setAlignment(Layout.Alignment alignment) {
    this.alignment = alignment;
  }

  public void setBackgroundColor(int backgroundColor) {
    this.backgroundColor = backgroundColor;
  }

  public void setBold(boolean bold) {
    this.bold = bold;
  }

  public void setFontName(String fontName) {
    this.fontName = fontName;
  }

  public void setItalic(boolean italic) {
    this.italic = italic;
  }

  public void setText(String text) {
    // Stores the text without leading or trailing whitespace; a null argument throws
    // NullPointerException.
    this.text = text.trim();
  }

  public void setTextColor(int textColor) {
    this.textColor = textColor;
  }

  public void setUnderline(boolean underline) {
    this.underline = underline;
  }
}
