package com.radaee.pdf;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.*;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.form.*;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

/**
 * Stand-in for the native PDF library's page, handing the work to PDFBox: PDFRenderer draws it,
 * PDFTextStripper gives its characters, PDModel its annotations and form fields. Reflow (a plain
 * layout of the page text) is done here. Page coordinates are points from the crop box's lower
 * left corner, y up; every PDFBox call holds the Document's lock.
 */
public class Page
{
	private static final int[] MARKUP = { 0xFFFFFF00, 0xFF0000FF, 0xFFFF0000, 0xFF00A000 };
	private final Document doc;
	private final int no;
	private volatile boolean finished = true, cancel;
	private String text;	// the page's characters, ' ' between words and lines
	private float[] rects;	// per char: left, bottom, right, top
	private int[] paras;	// paragraph starts, then text.length()
	private float[] flow;	// reflow, per char: left, top, right, bottom
	private Font font;
	private int ascent;

	Page(Document doc, int no)
	{
		this.doc = doc;
		this.no = no;
	}

	private interface Job<T>
	{
		T run(PDPage pg) throws IOException;
	}

	/** Runs job under the document's lock; none when it fails or gives null. */
	private <T> T run(T none, Job<T> job)
	{
		synchronized (doc)
		{
			try
			{
				PDPage pg = doc.page(no);
				T r = pg == null ? null : job.run(pg);
				return r == null ? none : r;
			}
			catch (IOException | RuntimeException e)
			{
				return none;
			}
		}
	}

	/** Ends the page's render job; nothing native is held, so the page stays usable. */
	public void a()
	{
		finished = true;
		cancel = false;
	}

	/** Prepares a render: the dib turns white, the render is pending. */
	public void a(int dib)
	{
		Global.Dib d = Global.dib(dib);
		if (d != null) Arrays.fill(d.px, 0xFFFFFFFF);
		finished = false;
		cancel = false;
	}

	/** Renders into dib through m; a cancel (b()) leaves the dib and c() untouched. */
	public void a(int dib, Matrix m)
	{
		Global.Dib d = Global.dib(dib);
		if (cancel) return;
		if (d == null || d.w == 0 || d.h == 0)
		{
			finished = true;
			return;
		}
		BufferedImage img = new BufferedImage(d.w, d.h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setBackground(Color.WHITE);
		g.clearRect(0, 0, d.w, d.h);
		g.translate(m.x0, m.y0 + m.sy * doc.c(no));
		run(null, pg -> {
			doc.renderer.renderPageToGraphics(no, g, m.sx, -m.sy);
			return null;
		});
		g.dispose();
		if (cancel) return;
		copy(img, d);
		finished = true;
	}

	public void b(int dib, Matrix m)
	{
		a(dib, m);
	}

	/** Asks a pending or running render to stop. */
	public void b()
	{
		cancel = true;
	}

	/** The last render finished. */
	public boolean c()
	{
		return finished;
	}

	private static void copy(BufferedImage img, Global.Dib d)
	{
		int[] px = ((DataBufferInt)img.getRaster().getDataBuffer()).getData();
		if (px.length == d.px.length) System.arraycopy(px, 0, d.px, 0, px.length);
	}

	// text

	private final class Chars extends PDFTextStripper
	{
		final StringBuilder s = new StringBuilder();
		final float h = doc.c(no);
		float[] r = new float[256];
		int[] p = { 0 };

		void add(char c, float left, float bottom, float right, float top)
		{
			int k = s.length() * 4;
			if (k + 4 > r.length) r = Arrays.copyOf(r, r.length * 2);
			r[k] = left;
			r[k + 1] = bottom;
			r[k + 2] = right;
			r[k + 3] = top;
			s.append(c);
		}

		@Override
		protected void writeString(String str, List<TextPosition> tps)
		{
			for (TextPosition tp : tps)
			{
				String u = tp.getUnicode();
				if (u == null || u.isEmpty()) continue;
				// a ligature's letters share its width
				float w = tp.getWidth() / u.length(), x = tp.getX(), y = h - tp.getY();
				for (int i = 0; i < u.length(); i++)
					add(u.charAt(i), x + i * w, y - tp.getHeight() / 4, x + i * w + w, y + tp.getHeight());
			}
		}

		@Override
		protected void writeWordSeparator()
		{
			sep();
		}

		@Override
		protected void writeLineSeparator()
		{
			sep();
		}

		@Override
		protected void writeParagraphEnd()
		{
			sep();
			if (s.length() > p[p.length - 1])
			{
				p = Arrays.copyOf(p, p.length + 1);
				p[p.length - 1] = s.length();
			}
		}

		/** A separator has no width, at the end of the char before it. */
		void sep()
		{
			int k = s.length() * 4;
			if (k > 0 && s.charAt(s.length() - 1) != ' ') add(' ', r[k - 2], r[k - 3], r[k - 2], r[k - 1]);
		}
	}

	/** Loads the page's characters (before any char, find or reflow call). */
	public void d()
	{
		if (text != null) return;
		run(null, pg -> {
			Chars c = new Chars();
			c.setStartPage(no + 1);
			c.setEndPage(no + 1);
			c.getText(doc.doc);
			c.writeParagraphEnd();
			rects = c.r;
			paras = c.p;
			text = c.s.toString();
			return null;
		});
	}

	/** The char at a PDF point, or the nearest on that line within a char height; -1 none. */
	public int a(float[] pt)
	{
		int best = -1;
		float dist = Float.MAX_VALUE;
		for (int i = 0; text != null && i < text.length(); i++)
		{
			float l = rects[i * 4], b = rects[i * 4 + 1], r = rects[i * 4 + 2], t = rects[i * 4 + 3];
			float dx = Math.max(0, Math.max(l - pt[0], pt[0] - r));
			if (pt[1] >= b && pt[1] <= t && dx < dist && dx <= t - b)
			{
				dist = dx;
				best = i;
			}
		}
		return best;
	}

	/** Snaps idx to its word's first (dir < 0) or last (dir > 0) char. */
	public int b(int idx, int dir)
	{
		if (text == null || idx < 0 || idx >= text.length()) return idx;
		int step = dir < 0 ? -1 : 1;
		while (!space(idx) && !space(idx + step)) idx += step;
		return idx;
	}

	private boolean space(int i)
	{
		return i < 0 || i >= text.length() || Character.isWhitespace(text.charAt(i));
	}

	/** The char's rect [left, bottom, right, top]. */
	public void a(int idx, float[] rect)
	{
		if (text != null && idx >= 0 && idx < text.length()) System.arraycopy(rects, idx * 4, rect, 0, 4);
	}

	/** Text of chars [from, to). */
	public String a(int from, int to)
	{
		if (text == null) return null;
		from = Math.max(0, Math.min(from, text.length()));
		return text.substring(from, Math.max(from, Math.min(to, text.length())));
	}

	/** Opens a find: a handle over the hits' first chars, 0 when there are none. */
	public int a(String key, boolean matchCase, boolean wholeWord)
	{
		if (text == null || key == null || key.isEmpty()) return 0;
		int[] hits = new int[0];
		int n = key.length();
		for (int i = 0; i + n <= text.length(); i++)
		{
			if (!text.regionMatches(!matchCase, i, key, 0, n)) continue;
			if (wholeWord && (i > 0 && Character.isLetterOrDigit(text.charAt(i - 1))
					|| i + n < text.length() && Character.isLetterOrDigit(text.charAt(i + n)))) continue;
			hits = Arrays.copyOf(hits, hits.length + 1);
			hits[hits.length - 1] = i;
			i += n - 1;
		}
		return hits.length == 0 ? 0 : Global.put(hits);
	}

	public int b(int hFind)
	{
		Object o = Global.get(hFind);
		return o instanceof int[] ? ((int[])o).length : 0;
	}

	public int c(int hFind, int i)
	{
		Object o = Global.get(hFind);
		return o instanceof int[] && i >= 0 && i < ((int[])o).length ? ((int[])o)[i] : -1;
	}

	public void c(int hFind)
	{
		Global.free(hFind);
	}

	// reflow

	/** Lays the page text out in width w at 12 * zoom px; returns the height. */
	public float b(int w, float zoom)
	{
		d();
		if (text == null) return 0;
		font = new Font(Font.SERIF, Font.PLAIN, 1).deriveFont(12 * zoom);
		FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
		ascent = fm.getAscent();
		float lh = fm.getHeight(), x = 0, y = 0;
		flow = new float[text.length() * 4];
		for (int p = 0; p + 1 < paras.length; p++)
		{
			for (int i = paras[p]; i < paras[p + 1]; i++)
			{
				float cw = fm.charWidth(text.charAt(i)), ww = 0;
				if (!space(i) && (i == paras[p] || space(i - 1)))
					for (int k = i; k < paras[p + 1] && !space(k); k++)
						ww += fm.charWidth(text.charAt(k));
				if (x > 0 && x + Math.max(cw, ww) > w)
				{
					x = 0;
					y += lh;
				}
				flow[i * 4] = x;
				flow[i * 4 + 1] = y;
				flow[i * 4 + 2] = x += cw;
				flow[i * 4 + 3] = y + lh;
			}
			x = 0;
			y += lh * 1.5f;
		}
		return y;
	}

	/** Draws the laid out text, black on white, at x, y in the dib. */
	public void a(int dib, float x, float y)
	{
		Global.Dib d = Global.dib(dib);
		if (d == null || flow == null || d.w == 0 || d.h == 0) return;
		BufferedImage img = new BufferedImage(d.w, d.h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setBackground(Color.WHITE);
		g.clearRect(0, 0, d.w, d.h);
		g.setColor(Color.BLACK);
		g.setFont(font);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		for (int i = 0; i < text.length(); i++)
			g.drawString(text.substring(i, i + 1), x + flow[i * 4], y + flow[i * 4 + 1] + ascent);
		g.dispose();
		copy(img, d);
	}

	/** Paragraph count. */
	public int e()
	{
		d();
		return paras == null ? 0 : paras.length - 1;
	}

	/** Chars in paragraph para. */
	public int x(int para)
	{
		return paras[para + 1] - paras[para];
	}

	/** Reflow rect [left, top, right, bottom] of a char, px. */
	public void a(int para, int ch, float[] rect)
	{
		if (flow != null) System.arraycopy(flow, (paras[para] + ch) * 4, rect, 0, 4);
	}

	/** Text from one reflow position to another, both included. */
	public String a(int p1, int c1, int p2, int c2)
	{
		return paras == null ? null : a(paras[p1] + c1, paras[p2] + c2 + 1);
	}

	// annotations

	private static PDAnnotation annot(PDPage pg, int h) throws IOException
	{
		List<PDAnnotation> l = pg.getAnnotations();
		return h > 0 && h <= l.size() ? l.get(h - 1) : null;
	}

	private boolean add(PDPage pg, PDAnnotation an) throws IOException
	{
		an.setPage(pg);
		an.constructAppearances(doc.doc);
		List<PDAnnotation> l = pg.getAnnotations();
		l.add(an);
		pg.setAnnotations(l);
		return true;
	}

	private static void style(PDAnnotationMarkup an, int color, float width)
	{
		float[] rgb = { (color >> 16 & 255) / 255f, (color >> 8 & 255) / 255f, (color & 255) / 255f };
		an.setColor(new PDColor(rgb, PDDeviceRGB.INSTANCE));
		an.setConstantOpacity((color >>> 24) / 255f);
		PDBorderStyleDictionary bs = new PDBorderStyleDictionary();
		bs.setWidth(width);
		an.setBorderStyle(bs);
	}

	/** The annotation at a PDF point, topmost first; 0 none. */
	public int a(float x, float y)
	{
		return run(0, pg -> {
			List<PDAnnotation> l = pg.getAnnotations();
			PDRectangle cb = pg.getCropBox();
			for (int i = l.size() - 1; i >= 0; i--)
			{
				PDRectangle r = l.get(i).getRectangle();
				if (r != null && !"Popup".equals(l.get(i).getSubtype())
						&& r.contains(x + cb.getLowerLeftX(), y + cb.getLowerLeftY())) return i + 1;
			}
			return 0;
		});
	}

	public void b(int annot, float[] rect)
	{
		d(annot, rect);
	}

	/** The annotation's rect [left, bottom, right, top]; false when there is none. */
	public boolean d(int annot, float[] rect)
	{
		return run(false, pg -> {
			PDRectangle r = annot(pg, annot).getRectangle(), cb = pg.getCropBox();
			rect[0] = r.getLowerLeftX() - cb.getLowerLeftX();
			rect[1] = r.getLowerLeftY() - cb.getLowerLeftY();
			rect[2] = r.getUpperRightX() - cb.getLowerLeftX();
			rect[3] = r.getUpperRightY() - cb.getLowerLeftY();
			return true;
		});
	}

	public boolean c(int annot, float[] rect)
	{
		return run(false, pg -> {
			PDRectangle cb = pg.getCropBox();
			annot(pg, annot).setRectangle(new PDRectangle(rect[0] + cb.getLowerLeftX(), rect[1] + cb.getLowerLeftY(),
					rect[2] - rect[0], rect[3] - rect[1]));
			return true;
		});
	}

	/** Deletes the annotation; the handles after it shift down by one. */
	public boolean w(int annot)
	{
		return run(false, pg -> {
			List<PDAnnotation> l = pg.getAnnotations();
			if (annot <= 0 || annot > l.size()) return false;
			l.remove(annot - 1);
			pg.setAnnotations(l);
			return true;
		});
	}

	/** Adds a rectangle annotation; rect [left, top, right, bottom] and width in dib px. */
	public boolean a(Matrix m, float[] rect, float width, int color)
	{
		float[] r = new float[4];
		Global.c(m, rect, r);
		return run(false, pg -> {
			PDRectangle cb = pg.getCropBox();
			PDAnnotationSquare sq = new PDAnnotationSquare();
			sq.setRectangle(new PDRectangle(r[0] + cb.getLowerLeftX(), r[1] + cb.getLowerLeftY(), r[2] - r[0], r[3] - r[1]));
			style(sq, color, width / Math.abs(m.sx));
			return add(pg, sq);
		});
	}

	/** Adds an ink annotation in Global.d; a stroke point plus (dx, dy) is a dib px. */
	public boolean a(Matrix m, Ink ink, float dx, float dy)
	{
		if (ink == null || ink.strokes.isEmpty()) return false;
		float w = ink.width / Math.abs(m.sx);
		return run(false, pg -> {
			PDRectangle cb = pg.getCropBox();
			float[][] list = new float[ink.strokes.size()][];
			float[] dev = new float[2], pt = new float[2];
			float[] box = { Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
			for (int s = 0; s < list.length; s++)
			{
				float[] src = ink.strokes.get(s);
				list[s] = new float[src.length];
				for (int i = 0; i < src.length; i += 2)
				{
					dev[0] = src[i] + dx;
					dev[1] = src[i + 1] + dy;
					Global.a(m, dev, pt);
					list[s][i] = pt[0] += cb.getLowerLeftX();
					list[s][i + 1] = pt[1] += cb.getLowerLeftY();
					box[0] = Math.min(box[0], pt[0]);
					box[1] = Math.min(box[1], pt[1]);
					box[2] = Math.max(box[2], pt[0]);
					box[3] = Math.max(box[3], pt[1]);
				}
			}
			PDAnnotationInk an = new PDAnnotationInk();
			an.setInkList(list);
			an.setRectangle(new PDRectangle(box[0] - w, box[1] - w, box[2] - box[0] + 2 * w, box[3] - box[1] + 2 * w));
			style(an, Global.d, w);
			return add(pg, an);
		});
	}

	/** Adds a text markup over chars [from, to]: 0 highlight, 1 underline, 2 strikeout, 3 squiggly. */
	public boolean a(int from, int to, int type)
	{
		if (text == null || from < 0 || to >= text.length() || from > to || type < 0 || type > 3) return false;
		return run(false, pg -> {
			PDRectangle cb = pg.getCropBox();
			float ox = cb.getLowerLeftX(), oy = cb.getLowerLeftY();
			float[] q = new float[(to - from + 1) * 8], line = null;
			float[] box = { Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
			int n = 0;
			for (int i = from; i <= to + 1; i++)
			{
				float[] c = i <= to ? Arrays.copyOfRange(rects, i * 4, i * 4 + 4) : null;
				if (line != null && c != null && line[1] == c[1] && line[3] == c[3])
				{
					line[0] = Math.min(line[0], c[0]);
					line[2] = Math.max(line[2], c[2]);
					continue;
				}
				if (line != null)
				{
					// upper left, upper right, lower left, lower right
					float[] quad = { line[0], line[3], line[2], line[3], line[0], line[1], line[2], line[1] };
					for (int k = 0; k < 8; k++)
						q[n++] = quad[k] + (k % 2 == 0 ? ox : oy);
					box[0] = Math.min(box[0], line[0] + ox);
					box[1] = Math.min(box[1], line[1] + oy);
					box[2] = Math.max(box[2], line[2] + ox);
					box[3] = Math.max(box[3], line[3] + oy);
				}
				line = c;
			}
			PDAnnotationTextMarkup mk = type == 0 ? new PDAnnotationHighlight() : type == 1 ? new PDAnnotationUnderline()
					: type == 2 ? new PDAnnotationStrikeout() : new PDAnnotationSquiggly();
			mk.setQuadPoints(Arrays.copyOf(q, n));
			mk.setRectangle(new PDRectangle(box[0], box[1], box[2] - box[0], box[3] - box[1]));
			style(mk, MARKUP[type], 1);
			return add(pg, mk);
		});
	}

	/** Page (0-based) a link goes to, -1 none. */
	public int d(int annot)
	{
		return run(-1, pg -> {
			if (!(annot(pg, annot) instanceof PDAnnotationLink)) return -1;
			PDAnnotationLink k = (PDAnnotationLink)annot(pg, annot);
			PDDestination d = k.getDestination();
			if (d == null && k.getAction() instanceof PDActionGoTo) d = ((PDActionGoTo)k.getAction()).getDestination();
			if (d instanceof PDNamedDestination)
				d = doc.doc.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination)d);
			return d instanceof PDPageDestination ? ((PDPageDestination)d).retrievePageNumber() : -1;
		});
	}

	/** URI a link opens, or null. */
	public String g(int annot)
	{
		return run(null, pg -> {
			PDAnnotation an = annot(pg, annot);
			PDAction a = an instanceof PDAnnotationLink ? ((PDAnnotationLink)an).getAction() : null;
			return a instanceof PDActionURI ? ((PDActionURI)a).getURI() : null;
		});
	}

	// the library's other actions (embedded items, reset, submit) have no PDFBox counterpart here: none

	public String h(int annot)
	{
		return null;
	}

	public String i(int annot)
	{
		return null;
	}

	public String j(int annot)
	{
		return null;
	}

	public String k(int annot)
	{
		return null;
	}

	public boolean d(int annot, String path)
	{
		return false;
	}

	public boolean a(int annot, int[] rect, String path)
	{
		return false;
	}

	public boolean e(int annot, String path)
	{
		return false;
	}

	public boolean c(int annot, String path)
	{
		return false;
	}

	public boolean s(int annot)
	{
		return false;
	}

	public boolean t(int annot)
	{
		return false;
	}

	public String u(int annot)
	{
		return null;
	}

	public String v(int annot)
	{
		return null;
	}

	/** Popup text (contents), or null. */
	public String e(int annot)
	{
		return run(null, pg -> annot(pg, annot).getContents());
	}

	/** Subject, or null. */
	public String f(int annot)
	{
		return run(null, pg -> annot(pg, annot) instanceof PDAnnotationMarkup ? ((PDAnnotationMarkup)annot(pg, annot)).getSubject() : null);
	}

	/** Sets the value of the text field the annotation is a widget of (its appearance too); false when it is none. */
	public boolean a(int annot, String text)
	{
		return run(false, pg -> {
			if (!(field(pg, annot) instanceof PDTextField)) return false;
			((PDTextField)field(pg, annot)).setValue(text);
			return true;
		});
	}

	/** Selects the item shown as text in the combo box the annotation is a widget of; false when it is none or has no such item. */
	public boolean b(int annot, String text)
	{
		return run(false, pg -> {
			PDTerminalField f = field(pg, annot);
			int i = f instanceof PDComboBox ? ((PDComboBox)f).getOptionsDisplayValues().indexOf(text) : -1;
			if (i < 0) return false;
			((PDComboBox)f).setValue(((PDComboBox)f).getOptionsExportValues().get(i));
			return true;
		});
	}

	// form fields

	private PDTerminalField field(PDPage pg, int annot) throws IOException
	{
		PDAnnotation an = annot(pg, annot);
		PDAcroForm form = doc.doc.getDocumentCatalog().getAcroForm(null);
		if (!(an instanceof PDAnnotationWidget) || form == null) return null;
		for (PDField f : form.getFieldTree())
			if (f instanceof PDTerminalField)
				for (PDAnnotationWidget wg : ((PDTerminalField)f).getWidgets())
					if (wg.getCOSObject() == an.getCOSObject()) return (PDTerminalField)f;
		return null;
	}

	/** 0/1 check box off/on, 2/3 radio button off/on, -1 neither. */
	public int q(int annot)
	{
		return run(-1, pg -> {
			PDTerminalField f = field(pg, annot);
			if (f instanceof PDCheckBox) return ((PDCheckBox)f).isChecked() ? 1 : 0;
			COSName as = annot(pg, annot).getAppearanceState();
			return f instanceof PDRadioButton ? (as == null || COSName.Off.equals(as) ? 2 : 3) : -1;
		});
	}

	/** Checks or unchecks a check box. */
	public boolean a(int annot, boolean check)
	{
		return run(false, pg -> {
			PDTerminalField f = field(pg, annot);
			if (!(f instanceof PDCheckBox)) return false;
			if (check) ((PDCheckBox)f).check();
			else ((PDCheckBox)f).unCheck();
			return true;
		});
	}

	/** Selects this radio button. */
	public boolean r(int annot)
	{
		return run(false, pg -> {
			PDTerminalField f = field(pg, annot);
			if (!(f instanceof PDRadioButton)) return false;
			for (COSName on : annot(pg, annot).getAppearance().getNormalAppearance().getSubDictionary().keySet())
				if (!COSName.Off.equals(on)) ((PDRadioButton)f).setValue(on.getName());
			return true;
		});
	}

	/** 1 for a text field, 0 otherwise. */
	public int l(int annot)
	{
		return run(0, pg -> field(pg, annot) instanceof PDTextField ? 1 : 0);
	}

	/** A text field's value. */
	public String n(int annot)
	{
		return run(null, pg -> field(pg, annot) instanceof PDTextField ? ((PDTextField)field(pg, annot)).getValue() : null);
	}

	/** A text field's font size from its default appearance, 12 when it has none. */
	public float m(int annot)
	{
		return run(12f, pg -> {
			String[] da = ((PDTextField)field(pg, annot)).getDefaultAppearance().trim().split("\\s+");
			for (int i = 1; i < da.length; i++)
				if (da[i].equals("Tf") && Float.parseFloat(da[i - 1]) > 0) return Float.parseFloat(da[i - 1]);
			return null;
		});
	}

	/** A combo box's option count, -1 when not a combo box. */
	public int o(int annot)
	{
		return run(-1, pg -> field(pg, annot) instanceof PDComboBox ? ((PDComboBox)field(pg, annot)).getOptionsDisplayValues().size() : -1);
	}

	/** The selected option of a combo box, -1 none. */
	public int p(int annot)
	{
		return run(-1, pg -> {
			PDComboBox cb = (PDComboBox)field(pg, annot);
			return cb.getValue().isEmpty() ? -1 : cb.getOptionsExportValues().indexOf(cb.getValue().get(0));
		});
	}

	/** Option item of a combo box. */
	public String d(int annot, int item)
	{
		return run(null, pg -> ((PDComboBox)field(pg, annot)).getOptionsDisplayValues().get(item));
	}
}
