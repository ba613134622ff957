/*
 * Lays out text that carries dollar-sign format codes into lines of positioned runs, then draws
 * them with the shared Buffer2 text renderer and, for image codes, with frames of a font sprite.
 * The constructor decodes the content into packed ints split into runs at separator positions. It
 * lays out each run inside the column chosen by its group, wrapping at spaces, and then shifts
 * aligned runs within their column. For each line, lines holds four ints per run, lineAligns a
 * matching pair of alignment ints per run, and texts the strings of text runs. draw picks a line
 * range, applies the anchor offset and draws images before text, optionally calling named
 * functions through RenderEngine.renderInvoke around styled runs.
 */
package extend;

import adapter.AdaEGL20;

import common.BlendState;
import common.IntStack;
import common.ObjectList;
import engine.Buffer2;
import engine.RenderEngine;
import engine.ResourceChecker;
import engine.Settings;
import engine.Sprite;
import engine.detail.Color;
import engine.detail.Variant;

public final class StyledText {

    /**
     * Shared four-slot argument list for renderInvoke, refilled by drawLine before each shadow
     * call with run id, shadow style, style index and run width. Every instance writes this same
     * list.
     */
    private static Variant invokeArgs = new Variant(new ObjectList());
    /**
     * During layoutRun, these record the pen x and the accumulated string width before each placed
     * character, indexed by buffer position, so a wrap can rewind to the last space. They hold up
     * to 512 characters per run.
     */
    private static float[] charOffsets = new float[512];
    private static float[] charWidths = new float[512];
    /**
     * Scratch copy of the colour that drawLines saves before the text pass and restores after it.
     */
    private static float[] tempColor = new float[4];

    public ResourceChecker renderTarget;
    /**
     * For each line, four ints per run: x, font slot, index into texts or the negated image code,
     * and the style word or the negated image width.
     */
    private ObjectList lines = new ObjectList();
    private ObjectList texts = new ObjectList();
    private int fontSize;
    private int fontSlot;
    private int spacing;
    private int baseline;
    private int anchor;
    private int lineSpacing;
    private Variant shadowStyle;
    private String prefixFunction;
    private String suffixFunction;
    private String fontName;
    /**
     * Last border entry, the right edge of the outermost column; draw uses it as the width for
     * horizontal anchoring.
     */
    private int lastBorder;

    static {
        // Creates the four argument slots that drawLine fills.
        for (int i = 0; i < 4; i++) {
            invokeArgs.getArray().add(new Variant());
        }
    }

    public StyledText(String content, Variant border, int lineSpacing, int anchor,
                      int fontSize, int fontSlot) {
        this(content, null, border, lineSpacing, anchor, fontSize, fontSlot, 0, 0);
    }

    public StyledText(String content, String fontName, Variant border, int lineSpacing, int anchor,
                      int fontSize, int fontSlot, int spacing, int baseline) {
        // Configured first so that charWidth and measure during layout use this text's size, font
        // slot, spacing and baseline.
        Buffer2.getInstance().configure(fontSize, fontSlot, spacing, baseline);
        this.fontName = fontName;

        int runImageFlag = 0;
        int[] borderWidths;
        // Border type 5 is an array of column edges; any other value is one width, giving a single
        // column from 0 to it. Example: edges [0, 100, 250] make group 1 span 0 to 100 and group 2
        // span 100 to 250.
        if (border.getType() == 5) {
            ObjectList bArray = border.getArray();
            borderWidths = new int[bArray.size()];
            for (int i = 0; i < bArray.size(); i++) {
                borderWidths[i] = ((Variant) bArray.get(i)).getInt();
            }
        } else {
            borderWidths = new int[]{0, border.getInt()};
        }

        this.lineSpacing = lineSpacing;
        this.anchor = anchor;
        this.fontSize = fontSize;
        this.fontSlot = fontSlot;
        this.spacing = spacing;
        this.baseline = baseline;

        lastBorder = borderWidths[borderWidths.length - 1];

        // Image codes are accepted only up to the sprite's frame count, so without a font sprite
        // every image code is dropped.
        int frameCount = this.fontName != null
                ? Sprite.load(this.fontName).getFrameCount() : 0;

        // Phase 1: decode format codes into a list of separator positions
        IntStack codes = new IntStack(content.length());
        // Holds code indices where runs begin and end, with -1 marking each newline.
        IntStack separators = new IntStack();
        separators.push(0);
        ObjectList lineAligns = new ObjectList();

        // The run values describe the run being built; group, align, style and font hold what the
        // latest codes set and apply to the next character.
        int runFont = fontSlot;
        int runGroup = 0;
        int align = 0;
        int runStyle = 0;
        int group = 0;
        int style = 0;
        int font = fontSlot;

        for (int i = 0; i < content.length(); i++) {
            char ch = content.charAt(i);
            int imageFlag = 0;

            if (ch == '$') {
                ch = content.charAt(++i);
                switch (ch) {
                    case 'N':
                    case 'n':
                        appendRun(codes, separators);
                        // The newline marker comes after the closed run, so the layout pass moves
                        // down one line at this point.
                        separators.push(-1);
                        align = 0;
                        continue;
                    case 'T':
                    case 't':
                        // Groups are stored one higher than written, so 0 means no column; a new
                        // group also resets alignment.
                        group = BlendState.parseRange(content, i + 1, i + 3) + 1;
                        i += 2;
                        align = 0;
                        continue;
                    case 'C':
                    case 'c':
                        font = BlendState.parseRange(content, i + 1, i + 3);
                        i += 2;
                        continue;
                    case 'A':
                    case 'a':
                        // Only the first alignment code since the last newline or group change
                        // takes effect.
                        if (align == 0) {
                            align = BlendState.parseRange(content, i + 1, i + 3);
                        }
                        i += 2;
                        continue;
                    case 'I':
                    case 'i':
                        // The image number plus one goes into the character field, so a stored
                        // value of 0 never names an image.
                        ch = (char) (BlendState.parseRange(content, i + 1, i + 3) + 1);
                        if (ch > 0 && ch <= frameCount) {
                            imageFlag = 1;
                            i += 2;
                        } else {
                            i += 2;
                            continue;
                        }
                        break;
                    case 'E':
                    case 'e':
                        // Styles are stored one higher as well, and repeating the running style
                        // turns it off, so E codes toggle.
                        style = BlendState.parseRange(content, i + 1, i + 3) + 1;
                        i += 2;
                        if (style == runStyle) {
                            style = 0;
                        }
                        continue;
                    default:
                        continue;
                }
            }

            // char | image flag | group | alignment | extra style | font
            int packed = (ch << 16) | (imageFlag << 15) | (group << 11) | (align << 8) | (style << 6) | font;

            // Example: 'A' (65) in group 1 with align 2, style 0 and font 3 packs to 65<<16 |
            // 1<<11 | 2<<8 | 3 = 4262403. A change of image flag, group, font or style closes the
            // run, but a change of alignment alone does not.
            if (runImageFlag != imageFlag || runGroup != group || runFont != font || runStyle != style) {
                appendRun(codes, separators);
                // -1 never equals imageFlag, so the code after an image always starts a new run
                // and every image is a run of length one.
                runImageFlag = imageFlag > 0 ? -1 : 0;
                runStyle = style;
                runFont = font;
                runGroup = group;
            }
            codes.push(packed);
        }
        // Closes the final run so that the last separator equals codes.size().
        appendRun(codes, separators);

        // Phase 2: layout pass
        int[] state = new int[2];
        // line and groupOffset are the current line and the x within the column; groupStart is the
        // line where the current group began.
        int line = 0;
        int prevGroup = 0;
        int groupStart = 0;
        int groupOffset = 0;

        // Each adjacent separator pair is one run. A pair ending in -1 is skipped and a -1 start
        // advances the line, because appendRun repeats the previous end after each newline to
        // serve as the next run's start.
        for (int g = 0; g < separators.size() - 1; g++) {
            if (separators.get(g + 1) == -1) {
                continue;
            }

            if (separators.get(g) < 0) {
                line++;
                groupOffset = 0;
                continue;
            }

            int startPos = g;
            while (separators.get(startPos) < 0) {
                startPos++;
            }
            int startIdx = separators.get(startPos);
            int endPos = g + 1;
            while (separators.get(endPos) < 0) {
                endPos++;
            }
            int endIdx = separators.get(endPos);
            // The column comes from the group of the run's first code, and group 0 spans the whole
            // border range.
            int curGroup = groupOf(codes.get(separators.get(g)));

            int lo;
            int hi;
            if (curGroup > 0) {
                lo = borderWidths[curGroup - 1];
                hi = borderWidths[curGroup];
            } else {
                lo = borderWidths[0];
                hi = borderWidths[borderWidths.length - 1];
            }

            // Moving to a higher group goes back to the line where the previous group began, so
            // columns sit side by side; moving to a lower group starts below all existing lines.
            if (prevGroup != curGroup) {
                if (prevGroup < curGroup) {
                    line = groupStart;
                } else {
                    line = lines.size();
                }
                prevGroup = curGroup;
                groupStart = line;
                groupOffset = 0;
            }

            // state carries line and x into layoutRun and back out, since wrapping can move the
            // run onto later lines.
            state[0] = line;
            state[1] = groupOffset;
            layoutRun(codes, lineAligns, state, startIdx, endIdx, lo, hi);
            groupOffset = state[1];
            line = state[0];
        }

        // Phase 3: apply alignment
        for (int li = 0; li < lines.size(); li++) {
            // Consecutive runs with the same column edges form one block, which is aligned by its
            // first run's mode. Example: edge words A, A, B lead to alignLine over pair indices 0
            // to 4 and then 4 to 6.
            IntStack runs = (IntStack) lineAligns.get(li);
            int runStart = 0;
            int k;
            for (k = 2; k < runs.size() - 1; k += 2) {
                if (runs.get(k + 1) != runs.get(runStart + 1)) {
                    alignLine(runs, li, runStart, k);
                    runStart = k;
                }
            }
            // Aligns the final block, which the loop above never closes.
            if (runStart != k) {
                alignLine(runs, li, runStart, k);
            }
        }
    }

    private int charOf(int c) {
        return c >>> 16;
    }

    /**
     * Returns the index of the last space above position 0. Returns -1 when there is none, or when
     * scanning back from the end meets a character code of 384 or more first; such text then
     * breaks at the overflowing character.
     */
    private int lastSpaceIndex(StringBuffer text) {
        for (int i = text.length() - 1; i > 0; i--) {
            char ch = text.charAt(i);
            if (ch >= 384) {
                return -1;
            }
            if (ch == 32) {
                return i;
            }
        }
        return -1;
    }

    private void drawLines(AdaEGL20 egl, int startLine, int endLine) {
        int lineStep;
        // Lines step up in the overlay pass and down otherwise, matching the sign flip that draw
        // applies to the anchor.
        if (RenderEngine.isOverlayPass()) {
            lineStep = lineSpacing;
        } else {
            lineStep = -lineSpacing;
        }

        RenderEngine.setCurrentCommand(renderTarget);

        // Images are drawn first inside a pushed matrix, so the text pass starts again from the
        // first line.
        if (fontName != null) {
            egl.pushMatrix();
            for (int i = startLine; i < endLine; i++) {
                drawLine(egl, i, 1);
                egl.translate(0.0f, lineStep, 0.0f);
            }
            egl.popMatrix();
        }

        // The colour is copied because drawLine's shadow path writes red, green and blue into the
        // array that getColor returns; it is restored after the text pass.
        float[] savedColor = egl.getColor();
        for (int k = 0; k < 4; k++) {
            tempColor[k] = savedColor[k];
        }

        int i = startLine;
        while (i < endLine) {
            drawLine(egl, i, 0);
            egl.translate(0.0f, lineStep, 0.0f);
            i++;
        }
        egl.setColor(tempColor);
    }

    /**
     * Calls the named function with the shared invokeArgs, shifted to the run's x.
     */
    private void drawShadow(AdaEGL20 egl, String functionName, int xPos) {
        egl.pushMatrix();
        egl.translate(xPos, 0.0f, 0.0f);
        RenderEngine.renderInvoke(egl, functionName, invokeArgs);
        egl.popMatrix();
    }

    /**
     * Shifts every run in pair range [startIdx, endIdx) by one amount. Mode 1 centres, and mode 2
     * right-aligns, the span from the first run's x to the last run's right end within its column.
     * Example: a column from 100 to 250 with runs at x 100 and 160 and a last width of 40 gives a
     * span of 100, so centring shifts by 25 and right alignment by 50.
     */
    private void alignLine(IntStack runs, int lineIdx, int startIdx, int endIdx) {
        int columnEdges = runs.get(startIdx + 1);
        int alignMode = runs.get(startIdx);
        if (alignMode == 0) {
            return;
        }

        // Column edges were packed as left << 16 | right.
        int columnRight = columnEdges & 0xFFFF;
        int columnLeft = columnEdges >>> 16;
        // Pair index k in lineAligns matches quadruple index 2k in lines. endIdx is exclusive, so
        // lastIdx points at the last run's x.
        int lastIdx = (endIdx / 2) * 4 - 4;
        int firstIdx = (startIdx / 2) * 4;

        IntStack lineData = (IntStack) lines.get(lineIdx);
        int leftEdge = lineData.get(firstIdx);
        int rightEdge = lineData.get(lastIdx);

        int textRef = lineData.get(lastIdx + 2);
        // Text runs are measured from their string; an image stores its width negated, so negating
        // again gives the width.
        int textWidth = textRef >= 0
                ? Math.round(Buffer2.getInstance().measure((String) texts.get(textRef)))
                : -lineData.get(lastIdx + 3);

        int totalWidth = rightEdge - leftEdge + textWidth;
        int freeSpace = columnRight - columnLeft;
        int shift = 0;

        switch (alignMode) {
            case 1:
                shift = (freeSpace - totalWidth) / 2;
                break;
            case 2:
                shift = freeSpace - totalWidth;
                break;
        }

        int idx = firstIdx;
        while (idx <= lastIdx) {
            lineData.set(idx, lineData.get(idx) + shift);
            idx += 4;
        }
    }

    /**
     * Places codes [runStart, runEnd) on line state[0] starting at x state[1], adding quadruples
     * to lines and pairs to lineAligns. If the run overflows its column, the rest goes to the next
     * line by recursion, leaving state at the last line used and the x after the run.
     */
    private void layoutRun(IntStack codes, ObjectList lineAligns, int[] state,
                           int runStart, int runEnd, int borderLo, int borderHi) {
        // Creates every line up to the target, so a jump of several lines also creates the lines
        // in between.
        while (state[0] >= lines.size()) {
            lines.add(new IntStack());
            lineAligns.add(new IntStack());
        }

        IntStack currentLine = (IntStack) lines.get(state[0]);
        IntStack lineEntry = (IntStack) lineAligns.get(state[0]);
        int imageFlag = imageFlagOf(codes.get(runStart));

        // An image is always a run of one code, and it wraps as a whole when it would pass the
        // column edge and is not first on the line.
        if (runEnd - runStart == 1 && imageFlag > 0) {
            int charIdx = charOf(codes.get(runStart));
            int charW = Sprite.load(fontName).getFrameAdvance(charIdx - 1);
            int currentX = state[1];

            if (borderLo + currentX + charW > borderHi && currentX > 0) {
                state[0]++;
                state[1] = 0;
                layoutRun(codes, lineAligns, state, runStart, runEnd, borderLo, borderHi);
            } else {
                lineEntry.push(alignOf(codes.get(runStart)));
                lineEntry.push((borderLo << 16) | borderHi);
                currentLine.push(currentX + borderLo);
                currentLine.push(0);
                // The negated fields mark the run as an image: the image number plus one, and the
                // advance width.
                currentLine.push(-charOf(codes.get(runStart)));
                currentLine.push(-charW);
                state[1] += charW;
            }
            return;
        }

        StringBuffer buf = new StringBuffer();
        int font = fontOf(codes.get(runStart));
        float penX = state[1];
        float curStrWidth = 0.0f;
        Buffer2 textBuffer = Buffer2.getInstance();
        int idx = runStart;
        int ci = 0;

        while (idx < runEnd) {
            int ch = charOf(codes.get(idx));

            // A space at the start of a run is dropped, including at the start of a continuation
            // after a wrap.
            if (ch == 32 && idx == runStart) {
                idx++;
                continue;
            }

            // Like an image, a character wraps only when it is not first on the line, so one
            // wider than the column is still placed.
            float charWidth = textBuffer.charWidth(ch);
            if (borderLo + penX + charWidth > borderHi && penX > 0) {
                // On overflow the buffer is cut back to its last space, pen and width are rewound
                // to their values before that space, and idx resumes after it. With no usable
                // space, the run breaks at the overflowing character.
                int spIdx = lastSpaceIndex(buf);
                if (spIdx > 0) {
                    buf.delete(spIdx, buf.length());
                    penX = charOffsets[spIdx];
                    curStrWidth = charWidths[spIdx];
                    idx = runStart + spIdx + 1;
                }
                break;
            }

            charOffsets[ci] = penX;
            charWidths[ci] = curStrWidth;
            ci++;
            buf.append((char) ch);
            penX += charWidth;
            curStrWidth += charWidth;
            idx++;
        }

        lineEntry.push(alignOf(codes.get(runStart)));
        lineEntry.push((borderLo << 16) | borderHi);
        currentLine.push(borderLo + state[1]);
        currentLine.push(font);
        currentLine.push(texts.size());

        // A styled run packs style << 16 together with its string width for drawLine's shadow
        // arguments. Example: style 2 and width 57 give 131129.
        int styleWord = styleOf(codes.get(runStart));
        if (styleWord > 0) {
            styleWord <<= 16;
            styleWord |= (int) curStrWidth;
        }
        currentLine.push(styleWord);
        texts.add(buf.toString());

        // Leftover codes continue on the next line starting at x 0.
        if (idx < runEnd) {
            state[0]++;
            state[1] = 0;
            layoutRun(codes, lineAligns, state, idx, runEnd, borderLo, borderHi);
        } else {
            state[1] = (int) penX;
        }
    }

    /**
     * Ends the current run at codes.size(). After a newline marker the previous end is pushed
     * again, so the next run has a start index. Before any code only a newline pushes an end.
     */
    private void appendRun(IntStack codes, IntStack separators) {
        if (codes.size() == 0 && separators.get(separators.size() - 1) != -1) {
            return;
        }

        boolean needMark = separators.size() > 1
                && separators.get(separators.size() - 2) != codes.size();
        boolean atStart = separators.get(separators.size() - 1) == -1;

        if (needMark && atStart) {
            separators.push(separators.get(separators.size() - 2));
        }
        separators.push(codes.size());
    }

    private int imageFlagOf(int c) {
        return (c >> 15) & 1;
    }

    /**
     * pass 1 draws only images; pass 0 draws only text.
     */
    private void drawLine(AdaEGL20 egl, int lineIdx, int pass) {
        IntStack lineRuns = (IntStack) lines.get(lineIdx);
        String currentName = fontName;
        Sprite sprite = currentName != null ? Sprite.load(currentName) : null;
        Buffer2 textBuffer = Buffer2.getInstance();

        // Each run takes four ints; a non-negative text index marks a text run and a negative one
        // marks an image.
        for (int i = 0; i < lineRuns.size(); i += 4) {
            int runId = lineRuns.get(i + 2);
            int info = lineRuns.get(i + 3);
            // Only styled text runs have a positive info word, and shadows also need setShadow to
            // have supplied a prefix or suffix function.
            boolean useShadow = info > 0 && (prefixFunction != null || suffixFunction != null);

            if (useShadow) {
                ((Variant) invokeArgs.getArray().get(0)).setNumber(lineIdx * 100 + i);
                ((Variant) invokeArgs.getArray().get(1)).assign(shadowStyle);
                ((Variant) invokeArgs.getArray().get(2)).setNumber((info >> 16) - 1);
                ((Variant) invokeArgs.getArray().get(3)).setNumber(info & 0xFFFF);
            }

            if (runId >= 0) {
                if (pass == 1) {
                    continue;
                }
                String txt = (String) texts.get(runId);
                int pixX = lineRuns.get(i);
                int fontIdx = lineRuns.get(i + 1);
                textBuffer.configure(-1, fontIdx, -1, -1);

                // The font slot's colour replaces red, green and blue and keeps alpha; drawLines
                // restores the saved colour after the pass.
                if (useShadow) {
                    Color slotColor = Settings.getSlot(fontIdx);
                    float[] color = egl.getColor();
                    color[0] = slotColor.red;
                    color[1] = slotColor.green;
                    color[2] = slotColor.blue;
                    egl.setColor(color);
                }

                if (info > 0 && prefixFunction != null) {
                    drawShadow(egl, prefixFunction, pixX);
                }

                textBuffer.drawString(egl, txt, pixX, 0.0f, 0);

                if (info > 0 && suffixFunction != null) {
                    drawShadow(egl, suffixFunction, pixX);
                }
            } else if (pass != 0) {
                // info holds the negated width, so subtracting half of it moves x to the image
                // centre; a width of 20 at x 100 draws at 110. halfSize changes sign with the
                // pass's y direction.
                int pixX = lineRuns.get(i) - (info >> 1);
                int halfSize = fontSize >> 1;
                if (!RenderEngine.isOverlayPass()) {
                    halfSize = -halfSize;
                }
                // The frame index -runId - 1 is the image number written in the code.
                sprite.drawFrameAt(egl, -runId - 1, pixX, halfSize);
            }
        }
    }

    /**
     * These extractors mirror the packing in the constructor: 4 bits of group at bit 11, 3 bits of
     * align at bit 8, 2 bits of style at bit 6 and 6 bits of font at bit 0.
     */
    private int groupOf(int c) {
        return (c >> 11) & 15;
    }

    private int alignOf(int c) {
        return (c >> 8) & 7;
    }

    private int styleOf(int c) {
        return (c >> 6) & 3;
    }

    private int fontOf(int c) {
        return c & 63;
    }

    public int getLineCount() {
        return lines.size();
    }

    public void draw(AdaEGL20 egl, int offset, int count, int x, int y) {
        Buffer2.getInstance().configure(fontSize, fontSlot, spacing, baseline);

        int end = lines.size();
        int limit = offset + count;
        if (limit > end) {
            limit = end;
        }
        if (count >= 0) {
            end = limit;
        }

        // The anchor offset takes lastBorder as the width and the number of drawn lines times
        // lineSpacing as the height, and its y sign follows the pass direction.
        int adjX = (int) (x + Sprite.getAnchorOffsetX(anchor, lastBorder));

        int adjY;
        if (RenderEngine.isOverlayPass()) {
            adjY = (int) (y + Sprite.getAnchorOffsetY(anchor, lineSpacing * (end - offset)));
        } else {
            adjY = (int) (y - Sprite.getAnchorOffsetY(anchor, lineSpacing * (end - offset)));
        }

        // The matrix is pushed only when there is an offset to apply.
        boolean needTranslate = adjX != 0 || adjY != 0;

        if (needTranslate) {
            egl.pushMatrix();
            egl.translate(adjX, adjY, 0.0f);
        }

        drawLines(egl, offset, end);

        if (needTranslate) {
            egl.popMatrix();
        }
    }

    /**
     * The shadow style becomes the second argument for both functions, and either name may be null
     * to skip that call.
     */
    public void setShadow(Variant shadow, String prefix, String suffix) {
        shadowStyle = new Variant(shadow);
        prefixFunction = prefix;
        suffixFunction = suffix;
    }

    /**
     * Queues this text for drawing and keeps target as the command that drawLines makes current,
     * or null while rendering is nested.
     */
    public void bindTo(ResourceChecker target, int x, int y, int z, int overlay) {
        RenderEngine.queueStyledTextDraw(this, x, y, z, overlay);
        renderTarget = RenderEngine.isNestedRender() ? null : target;
    }
}
