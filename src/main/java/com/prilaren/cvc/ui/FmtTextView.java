/*
 * Draws multi-line text in which markers start list items and mark highlighted runs. The text is
 * split at item markers, and each piece gets an optional bullet or zero-padded number prefix.
 * Highlight markers are turned into segment offsets, and pieces wider than the view are wrapped at
 * the best-scoring break character, with the prefix width as indent. Parsing runs in handleText,
 * reached through a main-looper Handler from setFormateText or onSizeChanged once the view has a
 * width, or directly from setShowHideableItem. The resulting SLineInfo array is read by onDraw,
 * which paints each segment itself.
 */
package com.prilaren.cvc.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.prilaren.utility.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class FmtTextView extends TextView {

	/**
	 * Last text passed in, kept so that a size change or a toggle of hideable items can lay it out
	 * again.
	 */
	private String m_szTxt = null;
	/**
	 * Lines from the last parse; while it is null, onDraw draws nothing at all.
	 */
	private SLineInfo[] m_oTxtInfo = null;

	private MsgHandler m_oMsg = new MsgHandler();
	/**
	 * When false, pieces from the hideable markers are dropped during layout, and numbering then
	 * counts only the kept pieces.
	 */
	private boolean m_bShowAll = true;

	/**
	 * Needed by SLineInfo.valueOf to read the scroll bar size.
	 */
	private Context m_oContext = null;

	// Constructor
	public FmtTextView(Context oContext) {
		super(oContext);
		m_oContext = oContext;
	}

	// Constructor
	public FmtTextView(Context oContext, AttributeSet oAttr) {
		super(oContext, oAttr);
		m_oContext = oContext;
	}

	// Constructor
	public FmtTextView(Context oContext, AttributeSet oAttr, int iStyle) {
		super(oContext, oAttr, iStyle);
		m_oContext = oContext;
	}

	// Handle inputted text
	private void handleText(String pszTxt) {

		// Lays out pszTxt and sizes the view to it; this needs a non-zero width, which is why
		// callers wait until the view has one.
		int iTxtTotalHeight, iTxtLineHeight, iTxtLineNum;

		this.m_szTxt = pszTxt;

		// Get line information
		m_oTxtInfo = SLineInfo.valueOf(m_oContext, pszTxt, FmtTextView.this, !m_bShowAll);

		if (m_oTxtInfo != null && m_oTxtInfo.length > 0) {

			StringBuffer sb = new StringBuffer();
			TextPaint oPaint = getPaint();
			// The drawn text ends at the baseline of the last line plus the font's bottom extent,
			// while a TextView line is ascent plus descent high.
			iTxtTotalHeight = m_oTxtInfo[m_oTxtInfo.length - 1].m_oPoint.length > 0 ?
					m_oTxtInfo[m_oTxtInfo.length - 1].m_oPoint[0].y : 0;
			iTxtTotalHeight += oPaint.getFontMetricsInt().bottom;
			iTxtLineHeight = 0 - oPaint.getFontMetricsInt().ascent;
			iTxtLineHeight += oPaint.getFontMetricsInt().descent;
			// This is the line count rounded up, minus one, because the loop below runs while the
			// value is at least zero. For example, a height of 100 with a line height of 30 gives
			// 3 + 1 - 1 = 3, so four blank lines joined by three newlines.
			iTxtLineNum = iTxtTotalHeight / iTxtLineHeight + (iTxtTotalHeight % iTxtLineHeight != 0 ? 1 : 0) - 1;

			// Fill the view with blank lines so it gets the height of the drawn text
			while (iTxtLineNum >= 0) {

				sb.append(" ");

				if (iTxtLineNum > 0) {
					sb.append("\n");
				}

				iTxtLineNum--;
			}

			// The TextView measures itself to these blank lines, so its height matches the text
			// that onDraw paints over them.
			setText(sb);

		} else {
			Log.e("Parsing text failed: %s", pszTxt);
		}

		// postInvalidate works from any thread, and handleText is reached both from the handler
		// and from setShowHideableItem's caller.
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas oCanvas) {

		TextPaint oPaint = null;

		// Even the TextView's own content is skipped until a parse has produced a line array.
		if (m_oTxtInfo != null && (oPaint = getPaint()) != null) {

			super.onDraw(oCanvas);

			// Each line sets the paint colour per segment, so the shared paint is left with the
			// colour of the last segment drawn.
			for (int i = m_oTxtInfo.length - 1; i >= 0; i--) {
				m_oTxtInfo[i].onDraw(oCanvas, oPaint);
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		super.onSizeChanged(w, h, oldw, oldh);

		// Wrapping depends on the width, so every size change re-parses; a null text reaches the
		// handler, which only logs it.
		m_oMsg.sendMessage(m_oMsg.obtainMessage(MsgHandler.MSG_SET_FMTTXT, m_szTxt));
	}

	// Set inputted text
	public void setFormateText(CharSequence oTxt) {

		// oTxt must not be null. Before the first layout the width is zero, so parsing is left to
		// onSizeChanged, which reads m_szTxt.
		m_szTxt = oTxt.toString();

		if (getWidth() > 0) {
			// Posting rather than calling handleText moves the parse onto the main thread.
			m_oMsg.sendMessage(m_oMsg.obtainMessage(MsgHandler.MSG_SET_FMTTXT, m_szTxt));
		}
	}

	// Set whether show all items or not
	public void setShowHideableItem(boolean bShow) {

		boolean bOld = m_bShowAll;

		m_bShowAll = bShow;

		// Re-parses synchronously on the calling thread, and only when the flag actually changes
		// and a text exists at a known width.
		if (m_bShowAll != bOld && m_szTxt != null && getWidth() > 0) {
			handleText(m_szTxt);
		}
	}

	/**
	 * Bound to the main looper, so handleText, which calls setText, runs on the UI thread
	 * whichever thread sends the message.
	 */
	protected class MsgHandler extends Handler {

		public static final int MSG_SET_FMTTXT	= 1;

		protected MsgHandler() { super(Looper.getMainLooper()); }

		@Override
		public void handleMessage(Message oMsg) {

			switch (oMsg.what) {

			case MSG_SET_FMTTXT:
				if (oMsg.obj != null && oMsg.obj instanceof String) {
					handleText((String) oMsg.obj);
				} else {
					Log.w("String %s", oMsg.obj != null ? "with wrong type" : "is null");
				}
				break;

			default:
				break;
			}

		}
	}

	// For line break symbol
	protected static class SLineBrkSymb {

		/**
		 * Characters at which a wrapped line may break. m_bBrkBef true means the character starts
		 * the next line, false means it ends the current one, and m_iPrior is a priority from
		 * which getBestBreak subtracts the distance to the line end.
		 */
		private static final SLineBrkSymb[] SYMB_BRK = {
				new SLineBrkSymb('-', false, 10),
				new SLineBrkSymb('_', false, 10),
				new SLineBrkSymb('\\', false, 10),
				new SLineBrkSymb('/', false, 10),
				new SLineBrkSymb('<', true, 70),
				new SLineBrkSymb('>', false, 70),
				new SLineBrkSymb('\t', false, 70),
				new SLineBrkSymb(' ', false, 10),
				new SLineBrkSymb(',', false, 30),
				new SLineBrkSymb('.', false, 40),
				new SLineBrkSymb('!', false, 40),
				new SLineBrkSymb('?', false, 10),
				new SLineBrkSymb('@', false, 10),
				new SLineBrkSymb('#', false, 10),
				new SLineBrkSymb('$', false, 10),
				new SLineBrkSymb('%', false, 10),
				new SLineBrkSymb('^', false, 10),
				new SLineBrkSymb('&', false, 10),
				new SLineBrkSymb('*', false, 10),
				new SLineBrkSymb('(', true, 70),
				new SLineBrkSymb(')', false, 70),
				new SLineBrkSymb('=', true, 10),
				new SLineBrkSymb('+', true, 10),
				new SLineBrkSymb('|', false, 10),
				new SLineBrkSymb('{', true, 70),
				new SLineBrkSymb('}', false, 70),
				new SLineBrkSymb('[', true, 70),
				new SLineBrkSymb(']', false, 70),
				new SLineBrkSymb(':', false, 30),
				new SLineBrkSymb(';', false, 30),
				new SLineBrkSymb('"', true, 5),
				new SLineBrkSymb('\'', true, 5),
				new SLineBrkSymb('~', true, 10),
				new SLineBrkSymb('`', false, 10)
		};

		protected char m_chSym = 0;
		protected boolean m_bBrkBef = false;
		protected int m_iPrior = 0;

		protected SLineBrkSymb() {}

		protected SLineBrkSymb(char chSym, boolean bBrkBef, int iPrior) {
			this.m_chSym = chSym;
			this.m_bBrkBef = bBrkBef;
			this.m_iPrior = iPrior;
		}

		/**
		 * Returns the index in sb at which the line [iStart, iEnd) should be cut. It returns -1
		 * when the range is invalid (iEnd must be below sb.length()) or when no table character
		 * occurs. Only each symbol's last occurrence counts, scored as priority minus its distance
		 * to iEnd. For example, with iStart 0 and iEnd 10, a comma at 5 scores 30 - 5 = 25 and
		 * beats a space at 3 scoring 10 - 7 = 3, so the cut is at 6, after the comma.
		 */
		public static int getBestBreak(StringBuffer sb, int iStart, int iEnd, SLineBrkSymb oSymb) {

			String psz;
			int iPos = -1;
			int iPriorLevel = Integer.MIN_VALUE;
			int iIndex = 0;

			if (sb != null && iStart >= 0 && iEnd > iStart && iEnd < sb.length()) {

				psz = sb.length() == iEnd - iStart ? sb.toString() : sb.substring(iStart, iEnd);

				for (int i = SYMB_BRK.length - 1; i >= 0; i--) {

					int idx;

					if ((idx = psz.lastIndexOf(SYMB_BRK[i].m_chSym)) >= 0 &&
							SYMB_BRK[i].m_iPrior - (iEnd - (iStart + idx)) > iPriorLevel &&
							(!SYMB_BRK[i].m_bBrkBef || iStart + idx < iEnd)) {

						iPos = iStart + idx + (!SYMB_BRK[i].m_bBrkBef ? 1 : 0);
						iPriorLevel = SYMB_BRK[i].m_iPrior - (iEnd - iPos);
						iIndex = i;
					}
				}

			}

			// oSymb is optional; when given, it receives a copy of the chosen symbol's fields.
			if (iPos >= 0 && oSymb != null) {

				oSymb.m_chSym = SYMB_BRK[iIndex].m_chSym;
				oSymb.m_bBrkBef = SYMB_BRK[iIndex].m_bBrkBef;
				oSymb.m_iPrior = SYMB_BRK[iIndex].m_iPrior;
			}

			return iPos;
		}
	}

	// For highlight symbol
	protected static class SHighlightSymb {

		/**
		 * Markers around a highlighted run; with m_bShow false, each marker is replaced by a
		 * single space instead of being drawn.
		 */
		protected static final SHighlightSymb[] SYMB_HI_BEG = {
				new SHighlightSymb("/m", false),
				new SHighlightSymb("\\m", false)
		};
		protected static final SHighlightSymb[] SYMB_HI_END = {
				new SHighlightSymb("/m", false),
				new SHighlightSymb("\\m", false)
		};

		protected String m_szSym = null;
		protected boolean m_bShow = false;

		protected SHighlightSymb(String szSym, boolean bShow) {
			this.m_szSym = szSym;
			this.m_bShow = bShow;
		}
	}

	// For item format
	protected static class SItemFmt {

		public static final int TYPE_NORM		= 0;	// Normal string
		public static final int TYPE_SYMB		= 1;	// Normal symbol
		public static final int TYPE_SYMBHIDE	= 2;	// Normal hideable symbol
		public static final int TYPE_NUM		= 3;	// Normal number
		public static final int TYPE_NUMHIDE	= 4;	// Normal hideable number

		// Normal format items
		private static final SItemFmt ITM_NORM_BEG			= new SItemFmt(null, null, TYPE_NORM, true);
		/**
		 * Each entry pairs a marker in the input (m_lpszSrc) with the prefix put before the text
		 * that follows it (m_lpszFmt). A null prefix means no prefix and no indent. The number
		 * formats take the running item counter, so item 3 starts with "03." and two spaces. This
		 * entry's marker is a newline character.
		 */
		private static final SItemFmt ITM_NORM				= new SItemFmt("\n", null, TYPE_NORM, true);
		private static final SItemFmt ITM_NORM_SYMB_1		= new SItemFmt("\\s", "-  ", TYPE_SYMB, false);
		private static final SItemFmt ITM_NORM_SYMB_2		= new SItemFmt("/s", "-  ", TYPE_SYMB, false);
		private static final SItemFmt ITM_NORM_SYMBHIDE_1	= new SItemFmt("\\hs", "-  ", TYPE_SYMBHIDE, false);
		private static final SItemFmt ITM_NORM_SYMBHIDE_2	= new SItemFmt("/hs", "-  ", TYPE_SYMBHIDE, false);
		private static final SItemFmt ITM_NORM_NUM_1			= new SItemFmt("\\d", "%02d.  ", TYPE_NUM, false);
		private static final SItemFmt ITM_NORM_NUM_2			= new SItemFmt("/d", "%02d.  ", TYPE_NUM, false);
		private static final SItemFmt ITM_NORM_NUMHIDE_1		= new SItemFmt("\\hd", "%02d.  ", TYPE_NUMHIDE, false);
		private static final SItemFmt ITM_NORM_NUMHIDE_2		= new SItemFmt("/hd", "%02d.  ", TYPE_NUMHIDE, false);

		// Normal break symbol
		protected static final SItemFmt[] SYMB_BRK = {
				ITM_NORM, ITM_NORM_SYMBHIDE_1, ITM_NORM_SYMBHIDE_2,
				ITM_NORM_NUMHIDE_1, ITM_NORM_NUMHIDE_2,
				ITM_NORM_SYMB_1, ITM_NORM_SYMB_2,
				ITM_NORM_NUM_1, ITM_NORM_NUM_2
		};

		protected String m_lpszSrc = null;
		protected String m_lpszFmt = null;

		protected int m_iType = TYPE_NORM;
		protected boolean m_bBrkBeg = false;

		protected SItemFmt(String lpszSrc, String lpszFmt, int iType, boolean bBrkBeg) {
			this.m_lpszSrc = lpszSrc;
			this.m_lpszFmt = lpszFmt;
			this.m_iType = iType;
			this.m_bBrkBeg = bBrkBeg;
		}

		/**
		 * Splits pszTxt at every SYMB_BRK marker, always taking the earliest match, and returns
		 * rows of {text, format of the marker before it}. For example, A\sB, a newline, then C
		 * yields {A, start}, {B, bullet}, {C, newline}. It returns null only for a null pszTxt; an
		 * empty string gives one empty row.
		 */
		private static final Object[][] breakTxtByBrkSymb(String pszTxt) {

			Object[][] rt = null;
			ArrayList<String> oListTxt = new ArrayList<String>(32);
			ArrayList<SItemFmt> oListFmt = new ArrayList<SItemFmt>(32);
			String pszLeft = pszTxt;
			int iPos;
			SItemFmt pPrevFmt = ITM_NORM_BEG;
			SItemFmt pNextFmt = null;

			while (pszLeft != null) {

				int idx = -1;

				iPos = Integer.MAX_VALUE;

				for (int i = SYMB_BRK.length - 1; i >= 0; i--) {

					idx = pszLeft.indexOf(SYMB_BRK[i].m_lpszSrc);

					if (idx >= 0 && idx < iPos) {
						pNextFmt = SYMB_BRK[i];
						iPos = idx;
					}
				}

				// Only a leading empty piece before a first marker is dropped; consecutive later
				// markers still produce empty items.
				if (iPos != 0 || !pPrevFmt.equals(ITM_NORM_BEG)) {

					// When no marker is left, iPos is still Integer.MAX_VALUE, and Math.min makes
					// this take the whole remainder.
					oListTxt.add(pszLeft.substring(0, Math.min(iPos, pszLeft.length())));
					oListFmt.add(pPrevFmt);
				}

				if (iPos != Integer.MAX_VALUE) {

					pszLeft = pszLeft.substring(iPos + pNextFmt.m_lpszSrc.length());
					pPrevFmt = pNextFmt;

				} else {
					pszLeft = null;
				}
			}

			if (!oListTxt.isEmpty()) {

				Iterator<String> oStr = oListTxt.iterator();
				Iterator<SItemFmt> oFmt = oListFmt.iterator();

				for (rt = new Object[oListTxt.size()][2], iPos = 0;
						oStr.hasNext() && oFmt.hasNext(); iPos++) {
					rt[iPos][0] = oStr.next();
					rt[iPos][1] = oFmt.next();
				}
			}

			return rt;
		}
	}

	/**
	 * One drawn line: m_szTxt holds alternating normal and highlighted segments, and m_oPoint
	 * holds the baseline start of each.
	 */
	protected static class SLineInfo {

		/**
		 * These colours are static, so changing them affects every instance in every view.
		 */
		protected static int iColo_Norm = Color.WHITE;
		protected static int iColo_HiLight = Color.YELLOW;

		private String[] m_szTxt = null;
		private Point[] m_oPoint = null;
		private boolean m_bEndWithHiLight = false;

		protected SLineInfo(String[] szTxt, Point[] oPoint, boolean bEndWithHiLight) {

			this.m_szTxt = szTxt;
			this.m_oPoint = oPoint;
			// Segments alternate, so the last segment's state equals the first's when the count is
			// odd and is its inverse when even. The argument is the first segment's state, and the
			// field stores the last segment's.
			this.m_bEndWithHiLight =
					this.m_szTxt.length % 2 == 0 ? !bEndWithHiLight : bEndWithHiLight;
		}

		// Create an instance of line information
		protected static SLineInfo createInstance(String pszTxt, Point oStartPoint, TextPaint oPaint, int[] pHiLightPos, boolean bPrevUnclosedHiLight) {

			// pHiLightPos holds the start offset in pszTxt of each segment, beginning with 0. All
			// segments share oStartPoint.y, and each starts where the summed character widths of
			// the earlier ones end.
			String[] pszTxtAry = new String[pHiLightPos.length];
			Point[] pPointAry = new Point[pHiLightPos.length];
			float[] afCharWidth;
			int x = oStartPoint.x;

			afCharWidth = new float[pszTxt.length()];
			oPaint.getTextWidths(pszTxt, afCharWidth);

			for (int i = 0; i < pPointAry.length; i++) {

				pPointAry[i] = new Point(x, oStartPoint.y);

				// The last segment, or one whose next offset lies past the text, runs to the end
				// of pszTxt.
				if (i < pPointAry.length - 1 && pHiLightPos[i + 1] <= pszTxt.length()) {

					pszTxtAry[i] = pszTxt.substring(pHiLightPos[i], pHiLightPos[i + 1]);

				} else {

					pszTxtAry[i] = pszTxt.substring(pHiLightPos[i]);
				}

				for (int j = pszTxtAry[i].length() + pHiLightPos[i] - 1; j >= pHiLightPos[i]; j--) {
					x += afCharWidth[j];
				}
			}

			return new SLineInfo(pszTxtAry, pPointAry, bPrevUnclosedHiLight);
		}

		// Translate highlight symbol
		private static int[] translateHighlightPiece(StringBuffer sb) {

			int idx;
			int begin, end, startSearchPos, tarPos;
			int[] rt, pos;
			SHighlightSymb oFmtBegin, oFmtEnd;

			// Removes highlight markers from sb in place and returns segment offsets: 0, then, for
			// each begin/end pair, the offsets where the highlight starts and stops. For example,
			// ab/mcd/mef becomes "ab cd ef" with offsets {0, 2, 5}, so " cd" is highlighted. A
			// begin marker with no later marker stays in the text.
			if (sb == null || sb.length() <= 0) return new int[0];

			startSearchPos = 0;
			// One entry for 0 plus two per marker pair always fits, since each pair takes at least
			// four characters.
			pos = new int[sb.length()];
			idx = 0;

			while (startSearchPos >= 0) {

				oFmtBegin = null;
				begin = Integer.MAX_VALUE;

				for (int i = SHighlightSymb.SYMB_HI_BEG.length - 1; i >= 0; i--) {

					tarPos = sb.indexOf(SHighlightSymb.SYMB_HI_BEG[i].m_szSym, startSearchPos);

					if (tarPos >= 0 && tarPos < begin) {

						begin = tarPos;
						oFmtBegin = SHighlightSymb.SYMB_HI_BEG[i];
					}
				}

				oFmtEnd = null;
				end = Integer.MAX_VALUE;

				for (int i = SHighlightSymb.SYMB_HI_END.length - 1; i >= 0; i--) {

					tarPos = sb.indexOf(SHighlightSymb.SYMB_HI_BEG[i].m_szSym, begin + 1);

					if (tarPos >= 0 && tarPos < end) {

						end = tarPos;
						oFmtEnd = SHighlightSymb.SYMB_HI_END[i];
					}
				}

				// the first piece is normal text, empty when the text starts with a highlight
				if (startSearchPos == 0) {
					pos[idx++] = 0;
				}

				if (begin != Integer.MAX_VALUE && end != Integer.MAX_VALUE) {

					pos[idx++] = begin;

					if (!oFmtBegin.m_bShow) {

						sb.replace(begin, begin + oFmtBegin.m_szSym.length(), " ");
						// Replacing the two-character begin marker with one space moves the end
						// marker one place left, hence the shift by the marker length minus one.
						startSearchPos = end - (oFmtBegin.m_szSym.length() - 1);

					} else startSearchPos = end;

					pos[idx++] = startSearchPos;

					if (!oFmtEnd.m_bShow) {

						sb.replace(startSearchPos, startSearchPos + oFmtEnd.m_szSym.length(), " ");
						startSearchPos += 2;

					} else startSearchPos += oFmtEnd.m_szSym.length();

				} else {
					startSearchPos = -1;
				}
			}

			rt = new int[idx];

			System.arraycopy(pos, 0, rt, 0, idx);

			return rt;
		}

		/**
		 * Maps whole-piece offsets onto one wrapped line covering [iStartLimit, iEndLimit].
		 * Offsets inside the range are made relative to iStartLimit, and a 0 is kept in front when
		 * the first of them lies after the line start. For example, {0, 5, 9} with the range 3 to
		 * 12 gives {0, 2, 6}, and a line with no offsets inside gives {0}.
		 */
		private static int[] translateHighlightPiece(int[] pPreHiLight, int iStartLimit, int iEndLimit) {

			int[] rt;
			int idx;
			int[] pos = new int[pPreHiLight.length + 1];

			Arrays.fill(pos, 0);

			idx = 0;

			for (int i = 0; i < pPreHiLight.length; i++) {

				if (pPreHiLight[i] < iStartLimit || pPreHiLight[i] > iEndLimit) {
					continue;
				}

				if (idx == 0 && idx < pPreHiLight.length &&
						pPreHiLight[i] > iStartLimit) {

					idx += 1;
				}

				pos[idx] = pPreHiLight[i] - iStartLimit;
				idx += 1;
			}

			rt = new int[idx == 0 ? 1 : idx];

			System.arraycopy(pos, 0, rt, 0, idx == 0 ? 1 : idx);

			return rt;
		}

		/**
		 * Lays out pszTxt for the current width of oTxtView and returns its lines in order, or
		 * null when an argument is null or splitting fails. Each piece starts on a new line below
		 * the previous piece, with a gap of the font descent. Hideable pieces are skipped before
		 * the item counter advances.
		 */
		public static SLineInfo[] valueOf(Context ctx, String pszTxt, TextView oTxtView, boolean bHideItms) {

			SLineInfo[] rt = null;
			Object[][] aoPieces;
			ArrayList<SLineInfo> oListLine;

			if (pszTxt != null && oTxtView != null) {

				if ((aoPieces = SItemFmt.breakTxtByBrkSymb(pszTxt)) == null) {

					Log.e("Broke inputted string failed");

				} else {

					int iPieceCount;
					int iLineH;
					int iLinespacing;
					int iDesc;
					int iLen;
					StringBuffer sb;
					TextPaint oPaint;
					int iItmNum = 1;
					int iStartY;
					int iTxtWidth;
					float[] afCharWidth;
					int[] pHiLightPos;
					Rect oTxtBnd;
					Point oPoint;
					int iStartX;
					int iIndent;

					// get pointer of text list
					oListLine = new ArrayList<SLineInfo>(32);

					// get text view paint
					oPaint = oTxtView.getPaint();

					// get parsed string item number
					iPieceCount = aoPieces.length;

					// get actual width of view on screen
					iTxtWidth = oTxtView.getWidth() - oTxtView.getPaddingLeft() - oTxtView.getPaddingRight();

					// leave room for the scroll bar
					iTxtWidth -= ViewConfiguration.get(ctx).getScaledScrollBarSize();

					// get start X point of text view
					iStartX = oTxtView.getPaddingLeft();

					// get start Y point of text view
					iStartY = oTxtView.getPaddingTop();

					// get line height depending on top and bottom
					iLineH = 0 - oPaint.getFontMetricsInt().top + oPaint.getFontMetricsInt().bottom;

					// get descend height
					iDesc = oPaint.getFontMetricsInt().descent;

					// get line spacing size
					iLinespacing = iDesc;

					// begin parsing item
					for (int i = 0; i < iPieceCount; i++) {

						sb = new StringBuffer((String) aoPieces[i][0]);
						SItemFmt oFmt = (SItemFmt) aoPieces[i][1];
						oTxtBnd = new Rect();

						if (bHideItms &&
								(oFmt.m_iType == SItemFmt.TYPE_SYMBHIDE ||
										oFmt.m_iType == SItemFmt.TYPE_NUMHIDE)) {
							continue;
						}

						// The counter starts at 1 and advances only for numbered items, so bullets
						// between them do not break the sequence.
						String pszFmt = oFmt.m_iType == SItemFmt.TYPE_NUM || oFmt.m_iType == SItemFmt.TYPE_NUMHIDE ?
								String.format(oFmt.m_lpszFmt, iItmNum) : oFmt.m_lpszFmt;

						iItmNum += (oFmt.m_iType == SItemFmt.TYPE_NUM || oFmt.m_iType == SItemFmt.TYPE_NUMHIDE) ? 1 : 0;

						if (pszFmt != null) {

							int iItmBegin = 0;
							int iItmEnd = pszFmt.length();

							iIndent = 0;

							// width of the item prefix, used as indent of wrapped lines
							for (afCharWidth = new float[pszFmt.length()],
									oPaint.getTextWidths(pszFmt, afCharWidth);
									iItmEnd - 1 >= iItmBegin; iItmEnd--) {

								iIndent += afCharWidth[iItmEnd - 1];
							}

							// The prefix is inserted before highlight markers are translated, so
							// segment offsets already include it.
							sb.insert(iItmBegin, pszFmt);

						} else {

							iIndent = 0;
						}

						pHiLightPos = translateHighlightPiece(sb);

						iLen = sb.length();

						pszTxt = sb.toString();

						oPaint.getTextBounds(pszTxt, 0, iLen, oTxtBnd);

						// Wrapping is triggered by the inked bounds, while the loop below sums
						// advance widths.
						if (oTxtBnd.width() > iTxtWidth) {

							afCharWidth = new float[iLen];

							oPaint.getTextWidths(pszTxt, afCharWidth);

							boolean bUnclosedHiLight = false;
							int iLineBeg = 0;
							float fLineWidth = 0;

							// fLineWidth is the advance width of the current line so far, without
							// the indent that continuation lines add.
							for (int iChar = 0; iChar < iLen; iChar++) {

								float fIndent = iLineBeg == 0 ? 0 : iIndent;
								float fWidth = fLineWidth + afCharWidth[iChar] + fIndent;

								if (!(fWidth >= iTxtWidth) && iChar != iLen - 1) {

									fLineWidth += afCharWidth[iChar];
									continue;
								}

								int iLineEnd;
								String szTxtPiece;

								if (fWidth >= iTxtWidth) {

									// break before the character which overflows
									iLineEnd = iChar - (fWidth > iTxtWidth ? 1 : 0);
									fLineWidth = 0;

									// The search window starts one past iLineBeg, so each wrapped
									// line keeps at least one character.
									int iBreak = SLineBrkSymb.getBestBreak(sb, iLineBeg + 1, iLineEnd, null);

									if (iBreak < 0) {

										// no break character: break at the overflow point
										szTxtPiece = sb.substring(iLineBeg, iLineEnd);

										// Widths of the characters moved to the next line become
										// that line's starting width.
										for (int i1 = iLineEnd; i1 <= iChar; i1++) fLineWidth += afCharWidth[i1];

									} else {

										szTxtPiece = sb.substring(iLineBeg, iBreak);

										for (int i1 = iBreak + 1; i1 <= iChar; i1++) fLineWidth += afCharWidth[i1];

										iLineEnd = iBreak;
									}

								} else {

									// last character
									szTxtPiece = sb.substring(iLineBeg);
									fLineWidth = 0;
									iLineEnd = iLen;
								}

								// Negative left and top bounds are subtracted, so glyphs reaching
								// left of or above the origin stay inside the padding, and y
								// becomes a baseline.
								oPoint = new Point(
										(iLineBeg == 0 ? 0 : iIndent) + iStartX - (oTxtBnd.left < 0 ? oTxtBnd.left : 0),
										iStartY - (oTxtBnd.top < 0 ? oTxtBnd.top : 0)
								);

								SLineInfo oLine = createInstance(
										szTxtPiece,
										oPoint,
										oPaint,
										translateHighlightPiece(pHiLightPos, iLineBeg, iLineEnd),
										bUnclosedHiLight
								);

								oListLine.add(oLine);

								// The piece gap is added only after the line reached at the last
								// character.
								iStartY += iLineH + (iChar == iLen - 1 ? iLinespacing : 0);

								// A highlight still open at the end of this line colours the start
								// of the next one.
								bUnclosedHiLight = oLine.withUnclosedHighlight();

								// last character broken earlier: continue from the break
								if (iChar == iLen - 1 && iLineEnd >= 0 && iLineEnd < iChar) {
									// The tail after an earlier break is then laid out on further
									// lines rather than being dropped.
									iChar = iLineEnd;
								}

								iLineBeg = iLineEnd;
							}

						} else {

							// The whole piece fits on one line, whose first segment starts
							// unhighlighted.
							SLineInfo oLine = createInstance(
									sb.toString(),
									oPoint = new Point(
											iStartX - (oTxtBnd.left < 0 ? oTxtBnd.left : 0),
											iStartY - (oTxtBnd.top < 0 ? oTxtBnd.top : 0)
									),
									oPaint,
									pHiLightPos,
									false
							);

							oListLine.add(oLine);

							iStartY += iLineH + iLinespacing;
						}

					}

					rt = oListLine.toArray(new SLineInfo[oListLine.size()]);

				}

			} else {

				Log.e("Invalid parameter: %s is null", pszTxt != null ? "String" : "TextView");
			}

			return rt;
		}

		protected void onDraw(Canvas oCanvas, Paint oPaint) {

			if (oCanvas == null || oPaint == null ||
					m_szTxt == null || m_oPoint == null) return;

			// Segments are painted from last to first, starting from the last segment's stored
			// state and toggling after each, so the colours match the constructor's alternation.
			boolean bHiLight = m_bEndWithHiLight;

			for (int i = m_szTxt.length - 1; i >= 0; i--) {

				// A null segment still toggles the state, which keeps the later colours aligned.
				if (m_szTxt[i] != null) {

					oPaint.setColor(bHiLight ? iColo_HiLight : iColo_Norm);
					oCanvas.drawText(m_szTxt[i], m_oPoint[i].x, m_oPoint[i].y, oPaint);
				}

				if (!bHiLight) {
					bHiLight = true;
				} else bHiLight = false;
			}
		}

		/**
		 * Tells valueOf whether the next wrapped line must start highlighted.
		 */
		protected boolean withUnclosedHighlight() {
			return m_bEndWithHiLight;
		}
	}

}
