/*
 * Splits text into lines that fit a pixel width using per-character font widths, and draws them
 * from a chosen first line down to a height limit.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// 文本处理工具类，用于文本分割和字符宽度计算
public final class TextUtil {
  /**
   * Returns the index after the first newline, or the index of the first character that overflows
   * maxWidth, or 0 when the rest fits; a first character wider than maxWidth also gives 0.
   */
  private static int findLineBreak(String text, Font font, int maxWidth) { // 查找换行位置
    int accWidth = 0;

    for (int idx = 0; idx < text.length(); idx++) {
      char ch;
      if ((ch = text.charAt(idx)) == '\n') {
        return idx + 1;
      }

      accWidth += font.charWidth(ch);
      if (accWidth > maxWidth) {
        return idx; //超过最大宽度
      }
    }

    return 0;
  }

  public static int measureWidth(String text, Font font) { // 计算文本宽度
    int totalWidth = 0;

    for (int idx = 0; idx < text.length(); idx++) {
      totalWidth += font.charWidth(text.charAt(idx));
    }

    return totalWidth;
  }

  // 绘制自动换行文本
  public static int[]
      drawWrappedText( 
          Graphics g,
          String text,
          Font font,
          int maxWidth,
          int maxHeight,
          int topLine,
          int x,
          int y,
          int lineSpacing) { 
    int curLine = 0;
    int overflowCount = 0;

    int breakPos;
    // Lines before topLine are skipped without moving y. Once y reaches maxHeight, lines are
    // counted in overflowCount instead of drawn. The result holds the final y and that count.
    while ((breakPos = findLineBreak(text, font, maxWidth)) != 0) { 
      String lineText; 
      if (text.charAt(breakPos - 1) == '\n') {
        lineText = text.substring(0, breakPos - 1);
      } else {
        lineText = text.substring(0, breakPos);
      }

      if (curLine >= topLine && y < maxHeight) {
        g.drawString(lineText, x, y, Graphics.TOP | Graphics.LEFT);
        y = y + font.getHeight() + lineSpacing;
      }

      if (y >= maxHeight) { 
        overflowCount++;
      }

      curLine++;
      text = text.substring(breakPos, text.length());
    }

    if (curLine >= topLine && y < maxHeight) {
      g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
    return new int[] {y, overflowCount};
  }
}
