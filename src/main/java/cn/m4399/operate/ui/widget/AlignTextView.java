/*
 * Draws justified multi-line text on a canvas, parsing a small set of inline tags into
 * per-character cells. setText turns the string into the chars list through parseText and
 * refreshes the line height. onMeasure then calls layoutLines with the offered width. That call
 * measures each cell, splits chars into TextLine rows, computes an extra gap per row so full rows
 * reach the right edge, and returns the height forced on the view. onDraw walks those rows and
 * paints each cell with its own weight and color, so drawing relies on a prior measure pass.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 用于对齐长文本，支持的标签：
 * <ul>
 * <li>普通文本：不做其它处理</li>
 * <li>{@code <b></b>}：加粗的文本</li>
 * <li>{@code <font color="..."></font>}：指定颜色的文本</li>
 * <li>{@code <b><font color="..."></font></b>}：加粗并指定颜色的文本</li>
 * <li>{@code <br/>}：换行</li>
 * </ul>
 */
public class AlignTextView extends View {
    /**
     * One paint is reused for measuring and drawing. Its typeface and color are switched per cell,
     * so its state after any call reflects the last cell handled.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

    /**
     * Rows are rebuilt by layoutLines on each measure; onDraw only reads them.
     */
    private List<TextLine> lines;
    /**
     * Flat sequence of cells produced by parseText, including newline markers for br tags. The
     * rows in lines hold references into it.
     */
    private List<CharCell> chars;

    private String text = "";
    private int textColor;
    private float paddingHorizontal;
    private float paddingVertical;
    private float lineSpacing;
    private float textSize;
    private float lineHeight;

    /**
     * Pixel sizes of one sp and one dp, fixed at construction so the setters can accept sp and dp
     * values.
     */
    private final float spUnit;
    private final float dpUnit;

    public AlignTextView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        lines = new ArrayList<>();
        chars = new ArrayList<>();

        spUnit = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());
        dpUnit = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

        init();
    }

    private void init() {
        // Defaults are 13sp text, 1dp padding on every side, line spacing of a tenth of the text
        // size, and black text.
        this.textSize = 13 * spUnit;
        this.paddingHorizontal = this.paddingVertical = 1 * dpUnit;
        this.lineSpacing = this.textSize * 0.1f;
        this.textColor = Color.BLACK;
        this.text = "";

        parseText();
        updateFontMetrics();

        this.paint.setColor(this.textColor);
        this.paint.setTextSize(this.textSize);
    }

    /**
     * 正式使用时，必须设置文本内容。
     *
     * @param text 文本内容或带标签的文本内容。
     */
    public void setText(String text) {
        if (text == null) {
            return;
        }
        this.text = text;

        parseText();
        updateFontMetrics();
        requestLayout();
    }

    public void setTextColor(@ColorInt int color) {
        textColor = color;

        paint.setColor(textColor);
    }

    public void setPaddingHorizontal(float padding) {
        // The value is given in dp and stored in pixels. It takes effect at the next measure or
        // draw.
        paddingHorizontal = padding * dpUnit;
    }

    public void setPaddingVertical(float padding) {
        paddingVertical = padding * dpUnit;
    }

    public void setTextSize(float size) {
        // Given in sp and stored in pixels. lineHeight is derived from textSize only in
        // updateFontMetrics.
        textSize = size * spUnit;

        paint.setTextSize(textSize);
    }

    public void setLineSpacing(float spacing) {
        lineSpacing = spacing * dpUnit;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wantWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Only the width size is used to lay out lines. The height spec is replaced by the text's
        // own height with EXACTLY, so the view's height always matches its laid-out lines.
        int wantHeight = (int) layoutLines(wantWidth);

        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(wantHeight, MeasureSpec.EXACTLY));
    }

    /**
     * Query text metrics, such as font height.
     */
    private void updateFontMetrics() {
        paint.setTextSize(textSize);

        // Metrics are read with the bold typeface, so every row uses that face's height whatever
        // the weight of its cells.
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        Paint.FontMetrics metrics = paint.getFontMetrics();

        lineHeight = metrics.bottom - metrics.top;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);

        // The first baseline sits one text size below the top padding. Each further row moves down
        // by lineHeight plus lineSpacing.
        float y = paddingVertical + textSize;
        for (int i = 0; i < lines.size(); ++i) {
            drawLine(canvas, lines.get(i), y);

            y += lineHeight + lineSpacing;
        }
    }

    private void drawLine(@NonNull Canvas canvas, @NonNull TextLine line, float y) {
        // Draw line cell by cell from left to right.
        int cells = line.cells.length;
        float offset = paddingHorizontal;

        // Cells are placed left to right. After each one, x advances by the cell's measured width
        // plus the row's spacing, so n cells are separated by n-1 widened gaps.
        for (int i = 0; i < cells; i++) {
            CharCell cell = line.cells[i];

            Typeface typeface = cell.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
            paint.setTypeface(typeface);
            paint.setColor(cell.color);

            // Draw char
            canvas.drawText(cell.text, offset, y, paint);

            // Offset x
            offset += cell.width + line.spacing;
        }
    }

    /**
     * 解析字符标签，并组织为 {@link this#chars} 中的对象
     */
    private void parseText() {
        // Cells from the previous text are dropped, so each parse starts from an empty list.
        chars.clear();

        /* {@code <font color="#fe65c4">a</font>} */
        String fontExp = "<font\\s+?color=[\"\'](\\S+?)[\"\']\\s*?>(\\S+?)</font\\s*?>|";
        /* {@code <b><font color="#fe65c4">a</font></b>} */
        String boldExp = "<b\\s*?>\\s*?<font\\s+?color=[\"\'](\\S+?)[\"\']\\s*?>(\\S+?)</font\\s*?>\\s*?</b\\s*?>|";
        // Plain bold allows empty content, which the loop below skips. Colored spans need one or
        // more non-whitespace characters, so a tag whose content contains a space matches no
        // alternative and its markup stays as ordinary characters.
        String plainBoldExp = "<b\\s*?>(\\S*?)</b\\s*?>|";
        String brExp = "<br\\s*?/\\s*?>";

        // At each position the alternatives are tried in order. Groups 1-2 belong to a colored
        // span, 3-4 to a bold colored span and 5 to plain bold, while a br matches with no groups.
        Pattern span = Pattern.compile(fontExp + boldExp + plainBoldExp + brExp);
        Matcher matcher = span.matcher(text);

        // 保存标签在原文中的位置和内容
        List<MarkupTag> tags = new ArrayList<>();
        while (matcher.find()) {
            MarkupTag tag = new MarkupTag();
            tag.raw = matcher.group(0);

            if (matcher.group(1) != null) {
                // With color
                tag.color = Color.parseColor(matcher.group(1));
                tag.content = matcher.group(2);
            } else if (matcher.group(3) != null) {
                // With color and bold
                tag.color = Color.parseColor(matcher.group(3));
                tag.content = matcher.group(4);
                tag.bold = true;
            } else if (matcher.group(5) != null) {
                // With bold
                tag.content = matcher.group(5);
                tag.bold = true;
                // Plain bold cells take textColor as it stands at parse time. A later setTextColor
                // does not recolor cells already parsed, because drawLine applies each cell's own
                // color.
                tag.color = textColor;
            } else {
                // break!
                tag.content = "enter";
            }

            // A br is given placeholder content so the empty-content check below does not skip it.
            // That placeholder is never drawn.
            tags.add(tag);
        }

        // 提取普通字符，并记录标签中的字符在原文中的位置，并组织为 CharCell
        int offset = 0;
        // Tags are visited in match order, and each search starts at the end of the previous tag,
        // so indexOf finds the occurrence the matcher found; the characters in between become
        // plain cells. Example: "ab<b>c</b>d" gives plain a and b, a bold c, and then d from the
        // tail loop.
        for (MarkupTag tag : tags) {
            // Scan plain letters before the tag
            int pos = text.indexOf(tag.raw, offset);
            for (int index = offset; index < pos; index++) {
                // make a plain char
                CharCell plain = new CharCell(textColor);
                plain.text = String.valueOf(text.charAt(index));

                chars.add(plain);
            }

            /* There is a markup tag follows */
            if (tag.content.isEmpty()) {
                // An empty bold tag yields no cells; its markup is skipped entirely.
                offset = pos + tag.raw.length();
                continue;
            }

            if (tag.raw.startsWith("<br")) {
                // br 换行
                CharCell breakLine = new CharCell(textColor);
                breakLine.text = "";
                // The marker cell has no text and is never measured; layoutLines ends the row at
                // it.
                breakLine.newline = true;
                chars.add(breakLine);
            } else {
                // Scan letters in this tag
                char[] array = tag.content.toCharArray();
                // make tagged char
                for (char c : array) {
                    String character = String.valueOf(c);
                    CharCell tagged = new CharCell(textColor);

                    tagged.text = character;
                    tagged.color = tag.color;
                    tagged.bold = tag.bold;

                    chars.add(tagged);
                }
            }

            offset = pos + tag.raw.length();
        }

        // 加上原文结尾部分
        for (int index = offset; index < text.length(); index++) {
            // make a plain char
            CharCell tail = new CharCell(textColor);
            tail.text = String.valueOf(text.charAt(index));

            chars.add(tail);
        }
    }

    /**
     * 计算换几行 & 行布局（包括对齐）
     * <p>
     * 每行逐个字符去测量，检测是否需要换行（宽度是否足够），在同一行根据行终点差和字符间隔数匀开
     *
     * @param maxWidth 最终行宽，实际受内部边距限制
     * @return 文本占用的高度
     */
    private float layoutLines(float maxWidth) {
        lines.clear();

        // 可用宽度
        int offset = 0;
        // The usable width excludes the horizontal padding on both sides.
        float available = maxWidth - this.paddingHorizontal * 2;

        // breaks counts row ends before the last row. So there are breaks + 1 rows, and the height
        // is rows times lineHeight, plus breaks times lineSpacing, plus both vertical paddings.
        // Three rows give 3 lineHeight + 2 lineSpacing + 2 paddingVertical. Empty text still
        // yields one empty row.
        int breaks = 0;
        float line = 0f;
        for (int i = 0; i < chars.size(); i++) {
            CharCell cell = chars.get(i);
            // A br closes the current row with zero spacing, leaving that row ragged. The marker
            // itself belongs to neither row.
            if (cell.newline) {
                // 换行标记：结束当前行
                lines.add(createLine(offset, i, 0f));

                // 换行标记本身不进入下一行
                breaks++;
                line = 0f;
                offset = i + 1;
            } else {
                // 逐个字符测量宽度
                paint.setTypeface(cell.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                // Width is measured with the cell's own typeface and stored on the cell for
                // drawLine.
                cell.width = paint.measureText(cell.text);

                // 此字符能否添加到当前行？不能则换行
                if (line + cell.width > available) {
                    // 完成当前行
                    // 插入间距
                    float spacing = (available - (line + cell.width) + cell.width) / (i - offset - 1);
                    // The row just closed holds i - offset cells, and the spacing formula reduces
                    // to (available - line) / (cells - 1), the leftover width shared among the
                    // gaps. Example: available 100, five cells totalling 94 and a next cell of
                    // width 10 give 6 / 4 = 1.5 per gap.
                    lines.add(createLine(offset, i, spacing));

                    // 换行
                    breaks++;
                    // The overflowing cell opens the new row, so its width seeds the running
                    // total.
                    line = cell.width;
                    offset = i;
                } else {
                    line += cell.width;
                }
            }
        }
        // 插入最后一行（无需间距）
        lines.add(createLine(offset, chars.size(), 0f));

        // 所有行高+所有行距+上下内边距
        return (breaks + 1) * lineHeight + this.lineSpacing * breaks + this.paddingVertical * 2;
    }

    @NonNull
    private TextLine createLine(int offset, int end, float spacing) {
        TextLine line = new TextLine();
        // Copies references to chars from offset up to but excluding end into a fresh array, so a
        // br at index end is never part of the row.
        line.cells = new CharCell[end - offset];
        line.spacing = spacing;
        for (int j = offset; j < end; j++) {
            line.cells[j - offset] = chars.get(j);
        }
        return line;
    }

    /**
     * 单行
     */
    private static class TextLine {
        // 行内字符
        CharCell[] cells;
        // 字符之间的间距
        float spacing;
    }

    /**
     * 每个字符的数据
     */
    private static class CharCell {
        // 内容
        String text;
        int color;
        boolean bold;
        // 换行标记
        boolean newline;

        // 测量的字符宽度
        float width;

        CharCell(int color) {
            this.color = color;
        }
    }

    /**
     * One regex match: the raw matched markup, its inner text, and the style applied to that text.
     */
    private static class MarkupTag {
        // 带标签的原始内容
        String raw;
        // 实际的内容，不带标签
        String content;
        int color;
        boolean bold;
    }
}
