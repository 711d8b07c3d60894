// Stands in for the store's server's files: a book's cover image and its .aeb download
// (a ZIP of a junk file, the book's PDF written with PDFBox, and the index entry 568240452).
package storestub;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceCharacteristicsDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;

final class BookFile {
	static final String INDEX = "568240452", JUNK = "readme.txt";

	// A plain solid placeholder cover, its colour taken from the book id.
	static byte[] cover(String[] book) {
		BufferedImage image = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB(Integer.parseInt(book[0]) * 0.618f % 1, 0.55f, 0.85f);
		for (int y = 0; y < 160; y++) for (int x = 0; x < 120; x++) image.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	// The .aeb: <JUNK>, book_<id>.pdf and the index "<JUNK>;book_<id>.pdf".
	static byte[] aeb(String[] book) {
		String pdf = "book_" + book[0] + ".pdf";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			entry(zip, JUNK, "Book file of the store's stand-in.".getBytes(StandardCharsets.UTF_8));
			entry(zip, pdf, pdf(book));
			entry(zip, INDEX, (JUNK + ";" + pdf).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	private static void entry(ZipOutputStream zip, String name, byte[] data) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}

	// Three pages of the book's text; "lighthouse" only on page 2; on page 1 a link to page 3,
	// the check box field "agree", the text field "visitor" and the combo box "colour".
	static byte[] pdf(String[] book) throws IOException {
		try (PDDocument doc = new PDDocument()) {
			PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
			List<String> text = new ArrayList<>(List.of(book[4], "by " + book[5].replace(";", ", "), book[6], ""));
			StringBuilder line = new StringBuilder();
			for (String word : book[7].split(" ")) {
				if (line.length() + word.length() > 60) {
					text.add(line.toString().trim());
					line.setLength(0);
				}
				line.append(word).append(' ');
			}
			text.add(line.toString().trim());
			for (int n = 1; n <= 3; n++) {
				PDPage page = new PDPage(PDRectangle.A4);
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					cs.beginText();
					cs.setFont(font, 14);
					cs.setLeading(20);
					cs.newLineAtOffset(60, 760);
					for (String s : text) {
						cs.showText(s);
						cs.newLine();
					}
					cs.newLine();
					if (n == 2) {
						cs.showText("At dusk the old lighthouse lit its lamp over the bay.");
						cs.newLine();
					}
					cs.showText("Page " + n);
					cs.endText();
					if (n == 1) {
						cs.beginText();
						cs.newLineAtOffset(90, 204);
						cs.showText("I agree");
						cs.newLineAtOffset(-24, -100);
						cs.showText("Go to page 3");
						cs.endText();
						cs.setStrokingColor(Color.BLUE);
						cs.addRect(60, 96, 110, 24);
						cs.stroke();
					}
				}
			}
			PDPage first = doc.getPage(0);
			PDAnnotationLink link = new PDAnnotationLink();
			link.setRectangle(new PDRectangle(60, 96, 110, 24));
			PDPageFitDestination dest = new PDPageFitDestination();
			dest.setPage(doc.getPage(2));
			PDActionGoTo goTo = new PDActionGoTo();
			goTo.setDestination(dest);
			link.setAction(goTo);
			first.getAnnotations().add(link);

			PDAcroForm form = new PDAcroForm(doc);
			doc.getDocumentCatalog().setAcroForm(form);
			PDCheckBox box = new PDCheckBox(form);
			box.setPartialName("agree");
			PDAnnotationWidget widget = box.getWidgets().get(0);
			widget.setRectangle(new PDRectangle(60, 200, 18, 18));
			widget.setPage(first);
			COSDictionary normal = new COSDictionary();
			normal.setItem(COSName.getPDFName("On"), box(doc, true));
			normal.setItem(COSName.Off, box(doc, false));
			PDAppearanceDictionary appearance = new PDAppearanceDictionary();
			appearance.setNormalAppearance(new PDAppearanceEntry(normal));
			widget.setAppearance(appearance);
			widget.setAppearanceState("Off");
			box.getCOSObject().setItem(COSName.V, COSName.Off);
			first.getAnnotations().add(widget);
			form.getFields().add(box);

			PDResources resources = new PDResources();
			resources.put(COSName.getPDFName("Helv"), font);
			form.setDefaultResources(resources);
			form.setDefaultAppearance("/Helv 12 Tf 0 g");
			PDTextField visitor = new PDTextField(form);
			visitor.setPartialName("visitor");
			field(form, first, visitor, 200);
			visitor.setValue("Ada");
			PDComboBox colour = new PDComboBox(form);
			colour.setPartialName("colour");
			colour.setOptions(List.of("Red", "Green", "Blue"));
			field(form, first, colour, 150);
			colour.setValue("Green");

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return out.toByteArray();
		}
	}

	// A field's widget on the page, framed, at x 300 to 460 from y; setValue draws its appearance.
	private static void field(PDAcroForm form, PDPage page, PDTerminalField field, float y) throws IOException {
		PDAnnotationWidget widget = field.getWidgets().get(0);
		widget.setRectangle(new PDRectangle(300, y, 160, 22));
		widget.setPage(page);
		PDAppearanceCharacteristicsDictionary frame = new PDAppearanceCharacteristicsDictionary(new COSDictionary());
		frame.setBorderColour(new PDColor(new float[] { 0, 0, 0 }, PDDeviceRGB.INSTANCE));
		widget.setAppearanceCharacteristics(frame);
		page.getAnnotations().add(widget);
		form.getFields().add(field);
	}

	private static PDAppearanceStream box(PDDocument doc, boolean on) throws IOException {
		PDAppearanceStream stream = new PDAppearanceStream(doc);
		stream.setBBox(new PDRectangle(18, 18));
		try (PDPageContentStream cs = new PDPageContentStream(doc, stream)) {
			cs.addRect(1, 1, 16, 16);
			cs.stroke();
			if (on) {
				cs.addRect(4, 4, 10, 10);
				cs.fill();
			}
		}
		return stream;
	}
}
